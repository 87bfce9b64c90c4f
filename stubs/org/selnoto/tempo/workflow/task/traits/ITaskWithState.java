// Stand-in for the workflow server's client library: a task that has a TaskState.
package org.selnoto.tempo.workflow.task.traits;

import org.selnoto.tempo.workflow.task.TaskState;

public interface ITaskWithState {

    TaskState getState();
}
