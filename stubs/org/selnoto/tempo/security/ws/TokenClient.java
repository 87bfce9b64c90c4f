// Stand-in for the workflow server's client library: the token service, over the in-memory store.
package org.selnoto.tempo.security.ws;

import org.selnoto.tempo.security.Property;
import org.selnoto.tempo.workflow.auth.AuthException;
import org.selnoto.tempo.workflow.task.TaskStore;

public class TokenClient {

    /** The endpoint is not used: the store is in this JVM. */
    public TokenClient(String endpoint) {
    }

    public String authenticateUser(String user, String password) throws AuthException {
        return TaskStore.get().authenticate(user, password);
    }

    public Property[] getTokenProperties(String token) throws AuthException {
        return new Property[] { new Property("user", TaskStore.get().user(token)) };
    }
}
