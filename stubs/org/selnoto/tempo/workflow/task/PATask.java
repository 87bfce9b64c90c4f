// Stand-in for the workflow server's client library: a people task, with its input and saved output.
package org.selnoto.tempo.workflow.task;

import java.time.Instant;

import org.w3c.dom.Document;

public class PATask extends StatefulTask {

    Document _output;
    String _claimer;

    PATask(String id, String description, String formURL, Instant creationDate, TaskState state, Document input) {
        super(id, description, formURL, creationDate, state, input);
    }

    public Document getOutput() {
        return _output;
    }
}
