// Stand-in for the workflow server's client library: a task, as the in-memory store holds it.
package org.selnoto.tempo.workflow.task;

import java.time.Instant;

public abstract class Task {

    final String _id;
    final String _description;
    final String _formURL;
    final Instant _creationDate;

    Task(String id, String description, String formURL, Instant creationDate) {
        _id = id;
        _description = description;
        _formURL = formURL;
        _creationDate = creationDate;
    }

    public String getID() {
        return _id;
    }

    public String getDescription() {
        return _description;
    }

    public String getFormURLAsString() {
        return _formURL;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + _id + " (" + _description + ")";
    }
}
