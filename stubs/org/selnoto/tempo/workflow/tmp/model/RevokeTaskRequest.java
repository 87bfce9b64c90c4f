// Stand-in for the workflow server's client library: a request to release the claim on a task.
package org.selnoto.tempo.workflow.tmp.model;

public class RevokeTaskRequest {

    private String _participantToken;
    private String _taskId;

    public String getParticipantToken() {
        return _participantToken;
    }

    public void setParticipantToken(String participantToken) {
        _participantToken = participantToken;
    }

    public String getTaskId() {
        return _taskId;
    }

    public void setTaskId(String taskId) {
        _taskId = taskId;
    }
}
