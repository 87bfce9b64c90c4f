// Stand-in for the workflow server's client library: a request to complete a task with its output.
package org.selnoto.tempo.workflow.tmp.model;

public class CompleteTaskRequest {

    private String _participantToken;
    private TaskMetaDataType _taskMetaData;
    private String _user;
    private String _taskOutput;

    public String getParticipantToken() {
        return _participantToken;
    }

    public void setParticipantToken(String participantToken) {
        _participantToken = participantToken;
    }

    public TaskMetaDataType getTaskMetaData() {
        return _taskMetaData;
    }

    public void setTaskMetaData(TaskMetaDataType taskMetaData) {
        _taskMetaData = taskMetaData;
    }

    public void setUser(String user) {
        _user = user;
    }

    public String getTaskOutput() {
        return _taskOutput;
    }

    public void setTaskOutput(String taskOutput) {
        _taskOutput = taskOutput;
    }
}
