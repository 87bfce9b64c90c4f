// Stand-in for the workflow server's client library: the states of a people task or notification.
package org.selnoto.tempo.workflow.task;

public enum TaskState {
    READY, CLAIMED, COMPLETED
}
