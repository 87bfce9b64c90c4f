// Stand-in for the workflow server's client library: the answer to a revoke request.
package org.selnoto.tempo.workflow.tmp.model;

import org.selnoto.tempo.workflow.task.TaskState;

public class RevokeTaskResponse extends Response {

    public RevokeTaskResponse(String taskId, TaskState state) {
        super(taskId, state);
    }
}
