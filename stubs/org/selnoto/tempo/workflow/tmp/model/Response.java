// Stand-in for the workflow server's client library: the task and its state after a call.
package org.selnoto.tempo.workflow.tmp.model;

import org.selnoto.tempo.workflow.task.TaskState;

public class Response {

    private final String _taskId;
    private final TaskState _state;

    public Response(String taskId, TaskState state) {
        _taskId = taskId;
        _state = state;
    }

    public String getTaskId() {
        return _taskId;
    }

    public TaskState getState() {
        return _state;
    }
}
