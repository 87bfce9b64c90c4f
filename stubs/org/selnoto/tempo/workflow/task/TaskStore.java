// Stand-in for the workflow server: one in-memory store of users, tokens and tasks, shared by the token,
// task management and task manager clients of this JVM, and loaded once from tempo-store.xml.
package org.selnoto.tempo.workflow.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.selnoto.tempo.workflow.auth.AuthException;
import org.selnoto.tempo.workflow.task.xml.XmlTooling;
import org.selnoto.tempo.workflow.tms.UnavailableTaskException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Unlike the workflow server that the client library reaches at an endpoint, this store runs
 * inside the JVM. Its users and tasks load once from the classpath resource when the class
 * initializes. Issued tokens, claims, outputs and started processes live only in its maps until
 * the JVM exits. Callers get the stored task objects themselves, so a later claim or completion
 * shows up on a task fetched earlier. Queries are not parsed: a task matches when its class's
 * simple name equals the kind and its state, written like TaskState.READY, is one of the query's
 * words. Results always come newest first.
 */
public final class TaskStore {

    private static final TaskStore STORE = new TaskStore("/tempo-store.xml");

    private final Map<String, String> _passwords = new HashMap<>();
    private final Map<String, String> _tokenUsers = new HashMap<>();
    private final Map<String, Task> _tasks = new HashMap<>();

    public static TaskStore get() {
        return STORE;
    }

    private TaskStore(String resource) {
        Document data;
        try (InputStream in = TaskStore.class.getResourceAsStream(resource)) {
            data = XmlTooling.deserializeDocument(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NodeList users = data.getElementsByTagName("user");
        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            _passwords.put(user.getAttribute("name"), user.getAttribute("password"));
        }
        NodeList tasks = data.getElementsByTagName("task");
        for (int i = 0; i < tasks.getLength(); i++) {
            Element task = (Element) tasks.item(i);
            String id = task.getAttribute("id");
            String description = task.getAttribute("description");
            String form = task.getAttribute("form");
            Instant created = Instant.parse(task.getAttribute("created"));
            String state = task.getAttribute("state");
            String kind = task.getAttribute("kind");
            if (kind.equals("PIPATask")) {
                add(new PIPATask(id, description, form, created, PIPATaskState.valueOf(state)));
            } else if (kind.equals("PATask")) {
                add(new PATask(id, description, form, created, TaskState.valueOf(state), input(task)));
            } else if (kind.equals("Notification")) {
                add(new Notification(id, description, form, created, TaskState.valueOf(state), input(task)));
            } else {
                throw new IllegalArgumentException("Unknown kind of task: " + kind);
            }
        }
    }

    private void add(Task task) {
        _tasks.put(task._id, task);
    }

    // The input document is the first element inside the task's <input>
    private static Document input(Element task) {
        Element input = (Element) task.getElementsByTagName("input").item(0);
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(document.importNode(input.getElementsByTagName("*").item(0), true));
            return document;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String authenticate(String user, String password) throws AuthException {
        if (password == null || !password.equals(_passwords.get(user))) {
            throw new AuthException("Authentication failed for user " + user);
        }
        String token = UUID.randomUUID().toString();
        _tokenUsers.put(token, user);
        return token;
    }

    public synchronized String user(String token) throws AuthException {
        String user = _tokenUsers.get(token);
        if (user == null) {
            throw new AuthException("The token was not issued by the token service");
        }
        return user;
    }

    public synchronized Task task(String token, String taskId) throws AuthException, UnavailableTaskException {
        user(token);
        Task task = _tasks.get(taskId);
        if (task == null) {
            throw new UnavailableTaskException("No task " + taskId);
        }
        return task;
    }

    // The task, when it is a T in one of the states
    private <T extends StatefulTask> T task(String token, String taskId, Class<T> kind, TaskState... states)
            throws AuthException, UnavailableTaskException {
        Task task = task(token, taskId);
        if (!kind.isInstance(task) || !Arrays.asList(states).contains(kind.cast(task)._state)) {
            throw new UnavailableTaskException(task + " is not a " + kind.getSimpleName() + " in state "
                    + Arrays.toString(states));
        }
        return kind.cast(task);
    }

    /** Tasks of the kind whose state the query names, such as TaskState.READY, newest first. */
    public synchronized List<Task> available(String token, String kind, String query) throws AuthException {
        user(token);
        List<String> words = Arrays.asList(query.split("[\\s()]+"));
        List<Task> found = new ArrayList<>();
        for (Task task : _tasks.values()) {
            String state = task instanceof PIPATask ? "PIPATaskState." + ((PIPATask) task)._processState
                    : "TaskState." + ((StatefulTask) task)._state;
            if (task.getClass().getSimpleName().equals(kind) && words.contains(state)) {
                found.add(task);
            }
        }
        found.sort(Comparator.comparing((Task task) -> task._creationDate).reversed());
        return found;
    }

    /** Starts a process: a new ready people task with the form of the PIPA task and the input. */
    public synchronized Document init(String token, String taskId, Document input)
            throws AuthException, UnavailableTaskException {
        Task pipa = task(token, taskId);
        if (!(pipa instanceof PIPATask)) {
            throw new UnavailableTaskException(pipa + " does not start a process");
        }
        PATask started = new PATask(UUID.randomUUID().toString(), pipa._description, pipa._formURL, Instant.now(),
                TaskState.READY, input);
        add(started);
        return XmlTooling.deserializeDocument("<initResponse><taskId>" + started._id + "</taskId></initResponse>");
    }

    public synchronized void setOutput(String token, String taskId, Document output)
            throws AuthException, UnavailableTaskException {
        task(token, taskId, PATask.class, TaskState.values())._output = output;
    }

    public synchronized void complete(String token, String taskId) throws AuthException, UnavailableTaskException {
        task(token, taskId, StatefulTask.class, TaskState.READY, TaskState.CLAIMED)._state = TaskState.COMPLETED;
    }

    public synchronized TaskState claim(String token, String taskId, String claimer)
            throws AuthException, UnavailableTaskException {
        PATask task = task(token, taskId, PATask.class, TaskState.READY);
        task._claimer = claimer;
        return task._state = TaskState.CLAIMED;
    }

    public synchronized TaskState revoke(String token, String taskId) throws AuthException, UnavailableTaskException {
        PATask task = task(token, taskId, PATask.class, TaskState.CLAIMED);
        task._claimer = null;
        return task._state = TaskState.READY;
    }

    public synchronized TaskState complete(String token, String taskId, Document output)
            throws AuthException, UnavailableTaskException {
        PATask task = task(token, taskId, PATask.class, TaskState.READY, TaskState.CLAIMED);
        task._output = output;
        return task._state = TaskState.COMPLETED;
    }
}
