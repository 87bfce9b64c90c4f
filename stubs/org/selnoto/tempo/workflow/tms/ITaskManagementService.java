// Stand-in for the workflow server's client library: the task management service of one token.
package org.selnoto.tempo.workflow.tms;

import org.selnoto.tempo.workflow.auth.AuthException;
import org.selnoto.tempo.workflow.task.Task;
import org.w3c.dom.Document;

public interface ITaskManagementService {

    Task getTask(String taskId) throws AuthException, UnavailableTaskException;

    /** Tasks of the kind whose state the query names, newest first, skipping first, at most max. */
    Task[] getAvailableTasks(String taskType, String query, String first, String max) throws AuthException;

    long countAvailableTasks(String taskType, String subQuery) throws AuthException;

    /** Starts the process of a PIPA task; the reply names the new task. */
    Document init(String taskId, Document input) throws AuthException, UnavailableTaskException;

    void setOutput(String taskId, Document output) throws AuthException, UnavailableTaskException;

    void complete(String taskId) throws AuthException, UnavailableTaskException;
}
