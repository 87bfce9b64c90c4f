// Stand-in for the workflow server's client library: the task manager, over the in-memory store.
package org.selnoto.tempo.workflow.tmp;

import org.selnoto.tempo.workflow.auth.AuthException;
import org.selnoto.tempo.workflow.task.TaskStore;
import org.selnoto.tempo.workflow.task.xml.XmlTooling;
import org.selnoto.tempo.workflow.tmp.model.ClaimTaskRequest;
import org.selnoto.tempo.workflow.tmp.model.ClaimTaskResponse;
import org.selnoto.tempo.workflow.tmp.model.CompleteTaskRequest;
import org.selnoto.tempo.workflow.tmp.model.Response;
import org.selnoto.tempo.workflow.tmp.model.RevokeTaskRequest;
import org.selnoto.tempo.workflow.tmp.model.RevokeTaskResponse;
import org.selnoto.tempo.workflow.tms.UnavailableTaskException;

/**
 * Each call acts directly on the shared in-memory store instead of the server; completion parses
 * its output string first, so malformed XML fails before any state changes.
 */
public class TMPClient {

    /** The endpoint is not used: the store is in this JVM. */
    public TMPClient(String endpoint) {
    }

    public ClaimTaskResponse claimTask(ClaimTaskRequest request) throws AuthException, UnavailableTaskException {
        return new ClaimTaskResponse(request.getTaskId(), TaskStore.get().claim(request.getParticipantToken(),
                request.getTaskId(), request.getClaimerUser()));
    }

    public RevokeTaskResponse revokeTask(RevokeTaskRequest request) throws AuthException, UnavailableTaskException {
        return new RevokeTaskResponse(request.getTaskId(),
                TaskStore.get().revoke(request.getParticipantToken(), request.getTaskId()));
    }

    public Response completeTask(CompleteTaskRequest request) throws AuthException, UnavailableTaskException {
        String taskId = request.getTaskMetaData().getTaskId();
        return new Response(taskId, TaskStore.get().complete(request.getParticipantToken(), taskId,
                XmlTooling.deserializeDocument(request.getTaskOutput())));
    }
}
