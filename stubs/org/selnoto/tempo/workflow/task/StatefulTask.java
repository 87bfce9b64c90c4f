// Stand-in for the workflow server's client library: what people tasks and notifications share.
package org.selnoto.tempo.workflow.task;

import java.time.Instant;

import org.selnoto.tempo.workflow.task.traits.ITaskWithState;
import org.w3c.dom.Document;

abstract class StatefulTask extends Task implements ITaskWithState {

    TaskState _state;
    final Document _input;

    StatefulTask(String id, String description, String formURL, Instant creationDate, TaskState state,
            Document input) {
        super(id, description, formURL, creationDate);
        _state = state;
        _input = input;
    }

    public Document getInput() {
        return _input;
    }

    public TaskState getState() {
        return _state;
    }
}
