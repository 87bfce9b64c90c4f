// Stand-in for the workflow server's client library: which task a request is for.
package org.selnoto.tempo.workflow.tmp.model;

public class TaskMetaDataType {

    private String _taskId;

    public String getTaskId() {
        return _taskId;
    }

    public void setTaskId(String taskId) {
        _taskId = taskId;
    }
}
