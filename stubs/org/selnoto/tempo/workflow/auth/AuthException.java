// Stand-in for the workflow server's client library: a token that the server does not know.
package org.selnoto.tempo.workflow.auth;

public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }
}
