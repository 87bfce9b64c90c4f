// Stand-in for the workflow server's client library: the answer to a claim request.
package org.selnoto.tempo.workflow.tmp.model;

import org.selnoto.tempo.workflow.task.TaskState;

public class ClaimTaskResponse extends Response {

    public ClaimTaskResponse(String taskId, TaskState state) {
        super(taskId, state);
    }
}
