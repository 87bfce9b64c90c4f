// Stand-in for the workflow server's client library: a request to claim a task for a user.
package org.selnoto.tempo.workflow.tmp.model;

public class ClaimTaskRequest {

    private String _participantToken;
    private String _claimerUser;
    private String _taskId;

    public String getParticipantToken() {
        return _participantToken;
    }

    public void setParticipantToken(String participantToken) {
        _participantToken = participantToken;
    }

    public String getClaimerUser() {
        return _claimerUser;
    }

    public void setClaimerUser(String claimerUser) {
        _claimerUser = claimerUser;
    }

    public String getTaskId() {
        return _taskId;
    }

    public void setTaskId(String taskId) {
        _taskId = taskId;
    }
}
