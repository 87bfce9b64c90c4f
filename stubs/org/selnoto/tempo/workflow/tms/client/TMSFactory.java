// Stand-in for the workflow server's client library: gives a task management service over the in-memory store.
package org.selnoto.tempo.workflow.tms.client;

import java.util.List;

import org.selnoto.tempo.workflow.auth.AuthException;
import org.selnoto.tempo.workflow.task.Task;
import org.selnoto.tempo.workflow.task.TaskStore;
import org.selnoto.tempo.workflow.tms.ITaskManagementService;
import org.selnoto.tempo.workflow.tms.UnavailableTaskException;
import org.w3c.dom.Document;

/**
 * Unlike a remote service, every service made here shares the one in-memory store and hands back
 * its live task objects; first and max must parse as ints, else NumberFormatException.
 */
public class TMSFactory {

    public TMSFactory configureRemote() {
        return this;
    }

    /** The endpoint is not used: the store is in this JVM. */
    public ITaskManagementService getService(String endpoint, final String token) {
        final TaskStore store = TaskStore.get();
        return new ITaskManagementService() {

            public Task getTask(String taskId) throws AuthException, UnavailableTaskException {
                return store.task(token, taskId);
            }

            public Task[] getAvailableTasks(String taskType, String query, String first, String max)
                    throws AuthException {
                List<Task> tasks = store.available(token, taskType, query);
                int from = Math.min(Integer.parseInt(first), tasks.size());
                int to = Math.min(from + Integer.parseInt(max), tasks.size());
                return tasks.subList(from, to).toArray(new Task[0]);
            }

            public long countAvailableTasks(String taskType, String subQuery) throws AuthException {
                return store.available(token, taskType, subQuery).size();
            }

            public Document init(String taskId, Document input) throws AuthException, UnavailableTaskException {
                return store.init(token, taskId, input);
            }

            public void setOutput(String taskId, Document output) throws AuthException, UnavailableTaskException {
                store.setOutput(token, taskId, output);
            }

            public void complete(String taskId) throws AuthException, UnavailableTaskException {
                store.complete(token, taskId);
            }
        };
    }
}
