// Stand-in for the workflow server's client library: a task that starts a process.
package org.selnoto.tempo.workflow.task;

import java.time.Instant;

public class PIPATask extends Task {

    final PIPATaskState _processState;

    PIPATask(String id, String description, String formURL, Instant creationDate, PIPATaskState processState) {
        super(id, description, formURL, creationDate);
        _processState = processState;
    }

    public PIPATaskState getProcessState() {
        return _processState;
    }
}
