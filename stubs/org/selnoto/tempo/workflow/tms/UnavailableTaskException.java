// Stand-in for the workflow server's client library: a task that is unknown or not in a state for the call.
package org.selnoto.tempo.workflow.tms;

public class UnavailableTaskException extends Exception {

    public UnavailableTaskException(String message) {
        super(message);
    }
}
