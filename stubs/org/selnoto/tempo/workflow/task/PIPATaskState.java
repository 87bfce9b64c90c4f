// Stand-in for the workflow server's client library: the state of a process-start task.
package org.selnoto.tempo.workflow.task;

public enum PIPATaskState {
    READY
}
