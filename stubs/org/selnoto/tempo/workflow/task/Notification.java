// Stand-in for the workflow server's client library: a notification, with its input.
package org.selnoto.tempo.workflow.task;

import java.time.Instant;

import org.w3c.dom.Document;

public class Notification extends StatefulTask {

    Notification(String id, String description, String formURL, Instant creationDate, TaskState state,
            Document input) {
        super(id, description, formURL, creationDate, state, input);
    }
}
