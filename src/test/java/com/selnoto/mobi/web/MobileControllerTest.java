/*
 * Drives the controller endpoints through MockMvc over the real mobile servlet configuration. A
 * small HTTP server, started once per class, serves the sample forms from the stubs folder. Before
 * each test a fresh session signs in, so every call carries the token kept in that session.
 * Helpers attach the session, parse JSON replies, list the task ids on the first page and pick one
 * element's value from a rendered form.
 */
package com.selnoto.mobi.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.selnoto.tempo.workflow.task.PATask;
import org.selnoto.tempo.workflow.task.TaskState;
import org.selnoto.tempo.workflow.tmp.model.Response;
import org.selnoto.tempo.workflow.tms.client.TMSFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The jobs through the real servlet context, with the sample form served over HTTP from stubs/forms.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/mobile-servlet.xml")
public class MobileControllerTest {

    /**
     * Started once for the whole class and shared by every test; it answers under /forms from
     * files under stubs.
     */
    private static HttpServer forms;

    @Autowired
    private WebApplicationContext context;
    private MockMvc mvc;
    /**
     * Replaced in signIn before each test; tests that need a signed-out caller swap in a new empty
     * session.
     */
    private MockHttpSession session;

    @BeforeClass
    public static void serveForms() throws Exception {
        // Port 0 lets the system pick a free port, which is then published as the form.port system
        // property.
        forms = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        forms.createContext("/forms", exchange -> {
            // A request for /forms/x reads stubs/forms/x relative to the working directory, so the
            // tests must run from the project root.
            Path file = Paths.get("stubs" + exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file gives 404 with length -1, meaning no body follows; the write
            // below then sends zero bytes.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        forms.start();
        System.setProperty("form.port", String.valueOf(forms.getAddress().getPort()));
    }

    @AfterClass
    public static void stopForms() {
        // Stops at once, allowing no delay for exchanges still in progress.
        forms.stop(0);
    }

    @Before
    public void signIn() throws Exception {
        // A new MockMvc and session for each test keep login state from carrying over between
        // tests.
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        session = new MockHttpSession();
        // A successful login answers with an empty JSON object and stores the token in the
        // session, as signInKeepsTheTokenAndRefusesAWrongPassword checks.
        assertEquals("{}", call(post("/login").param("username", "alice").param("password", "wonderland")));
    }

    // The request as the signed-in user, at localhost:80: the forms come from the configured server
    private String call(MockHttpServletRequestBuilder request) throws Exception {
        // Attaching the session here is what makes every request sent through json and taskIds
        // carry the token.
        return mvc.perform(request.session(session)).andReturn().getResponse().getContentAsString();
    }

    private JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
        return new ObjectMapper().readTree(call(request));
    }

    private String taskIds() throws Exception {
        // Only page 0 is read, so a test that looks for a task here relies on it fitting on the
        // first page.
        return json(post("/getTaskList").param("page", "0")).get("tasklist").findValuesAsText("id").toString();
    }

    private static String value(JsonNode form, String id) {
        for (JsonNode element : form.get("formElements")) {
            if (id.equals(element.path("id").asText())) {
                // Returns the first element whose id matches; a missing id fails the test with
                // that id named instead of a null pointer.
                return element.get("value").asText();
            }
        }
        throw new AssertionError("no element " + id);
    }

    @Test
    public void signInScreenAtLoginAndRoot() throws Exception {
        // Neither screen needs a session.
        mvc.perform(get("/login")).andExpect(forwardedUrl("/WEB-INF/jsp/mobi-login.jsp"));
        mvc.perform(get("/")).andExpect(forwardedUrl("/WEB-INF/jsp/mobi-login.jsp"));
    }

    @Test
    public void signInKeepsTheTokenAndRefusesAWrongPassword() throws Exception {
        assertNotNull(session.getAttribute("token"));
        // A new session, so the failed login cannot reuse the token that signIn stored.
        session = new MockHttpSession();
        assertEquals("{\"error\":\"Invalid username and password\"}",
                call(post("/login").param("username", "alice").param("password", "wrong")));
        assertNull(session.getAttribute("token"));
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        // The redirect target is the relative name login, and the session is invalidated.
        mvc.perform(get("/logout").session(session)).andExpect(redirectedUrl("login"));
        assertTrue(session.isInvalid());
    }

    @Test
    public void taskScreen() throws Exception {
        mvc.perform(get("/task")).andExpect(forwardedUrl("/WEB-INF/jsp/mobi-task.jsp"));
    }

    @Test
    public void taskListHoldsOpenTasksOfEachKind() throws Exception {
        JsonNode list = json(post("/getTaskList").param("page", "0"));
        String ids = list.get("tasklist").findValuesAsText("id").toString();
        // A task of each kind must appear, and leave-100 must not.
        assertTrue(ids, ids.contains("leave-start") && ids.contains("leave-102") && ids.contains("note-202"));
        assertFalse(ids, ids.contains("leave-100"));
        // On page 0 the total equals the page size, so all the open tasks fit on the first page
        // here.
        assertEquals(list.get("tasklist").size(), list.get("totalAvailableTasks").asInt());
        assertTrue(list.get("tasklist").findValuesAsText("type")
                .containsAll(Arrays.asList("pipa", "pa", "notification")));
    }

    @Test
    public void taskListWithoutSigningInIsEmpty() throws Exception {
        // Without a token the list comes back empty with a total of 0 rather than as an error.
        session = new MockHttpSession();
        JsonNode list = json(post("/getTaskList").param("page", "0"));
        assertEquals(0, list.get("tasklist").size());
        assertEquals(0, list.get("totalAvailableTasks").asInt());
    }

    @Test
    public void renderFormShowsTheTaskInput() throws Exception {
        JsonNode form = json(post("/renderForm").param("taskId", "leave-101"));
        assertEquals("pa", form.get("tasktype").asText());
        assertEquals("READY", form.get("taskstate").asText());
        // sections lists the form's section names in order.
        assertEquals("[\"employee\",\"leave\"]", form.get("sections").toString());
        assertEquals("Bob Miller", value(form, "name"));
        // A repeated input value renders as one comma-joined string.
        assertEquals("manager,team", value(form, "notify"));
        assertEquals("pipa", json(post("/renderForm").param("taskId", "leave-start")).get("tasktype").asText());
        // A notification reports tasktype notify here, unlike the type notification used in the
        // task list.
        assertEquals("notify", json(post("/renderForm").param("taskId", "note-201")).get("tasktype").asText());
    }

    @Test
    public void renderFormRefusesAFormThatIsNotAGiForm() throws Exception {
        // note-202 carries a form the mobile renderer does not accept, so the reply holds an error
        // instead of elements.
        String error = json(post("/renderForm").param("taskId", "note-202")).get("error").asText();
        assertTrue(error, error.startsWith("Unsupported form format for mobile."));
    }

    @Test
    public void initProcessStartsATaskWithTheFormData() throws Exception {
        // formData is a JSON object keyed section:field, and a JSON array becomes a repeated
        // element.
        JsonNode reply = json(post("/initProcess").param("taskId", "leave-start")
                .param("formData", "{\"employee:name\":\"Gina Ray\",\"leave:notify\":[\"hr\",\"team\"]}"));
        // The reply carries the id of the new task, which must then appear on the first page.
        String started = reply.get("taskId").asText();
        assertTrue(taskIds().contains(started));
        JsonNode form = json(post("/renderForm").param("taskId", started));
        assertEquals("Gina Ray", value(form, "name"));
        // The array hr, team reads back as team,hr because repeated elements are joined
        // later-first, as MobileUtilTest also shows.
        assertEquals("team,hr", value(form, "notify"));
        // Reads the task straight from the task service with the session's token to check the
        // namespace of the input document's root.
        PATask task = (PATask) new TMSFactory().configureRemote()
                .getService(null, (String) session.getAttribute("token")).getTask(started);
        assertEquals("http://example.com/forms/leave", task.getInput().getDocumentElement().getNamespaceURI());
    }

    @Test
    public void saveProcessKeepsTheFormDataAsOutput() throws Exception {
        // A successful save answers with an empty JSON object.
        assertEquals("{}", call(post("/saveProcess").param("taskId", "leave-103")
                .param("formData", "{\"employee:name\":\"Erin Cole-Smith\",\"leave:paid\":\"true\"}")));
        JsonNode form = json(post("/renderForm").param("taskId", "leave-103"));
        assertEquals("Erin Cole-Smith", value(form, "name"));
        assertEquals("true", value(form, "paid"));
        // employeeId, absent from the saved data, renders as an empty string.
        assertEquals("", value(form, "employeeId"));
    }

    @Test
    public void claimProcessClaimsTheTask() throws Exception {
        JsonNode reply = json(post("/claimProcess").param("taskId", "leave-103"));
        // The new state sits under response in the JSON reply, and renderForm then reports it as
        // taskstate.
        assertEquals("CLAIMED", reply.get("response").get("state").asText());
        assertEquals("CLAIMED", json(post("/renderForm").param("taskId", "leave-103")).get("taskstate").asText());
    }

    @Test
    public void claimAndRevokeWorkBeforeAnySignInSinceStart() throws Exception {
        // A controller built through the bean factory and called directly, so it has handled no
        // login; the session still holds the token from signIn.
        MobileController started = context.getAutowireCapableBeanFactory().createBean(MobileController.class);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        // Claiming and then revoking leaves leave-101 READY again, which
        // renderFormShowsTheTaskInput expects whichever test runs first.
        assertEquals(TaskState.CLAIMED,
                ((Response) started.claimProcess("leave-101", request, null).get("response")).getState());
        assertEquals(TaskState.READY,
                ((Response) started.revokeProcess("leave-101", request, null).get("response")).getState());
    }

    @Test
    public void revokeProcessReleasesTheClaim() throws Exception {
        JsonNode reply = json(post("/revokeProcess").param("taskId", "leave-102"));
        assertEquals("READY", reply.get("response").get("state").asText());
        // A second revoke fails because the task is no longer claimed, and the failure comes back
        // as a JSON error field.
        assertTrue(json(post("/revokeProcess").param("taskId", "leave-102")).has("error"));
    }

    @Test
    public void completeProcessCompletesTheTaskWithItsOutput() throws Exception {
        // The output from formData goes with the completion, and a completed task leaves the list.
        JsonNode reply = json(post("/completeProcess").param("taskId", "leave-104")
                .param("formData", "{\"leave:textarea\":\"Approved\"}"));
        assertEquals("COMPLETED", reply.get("response").get("state").asText());
        assertFalse(taskIds().contains("leave-104"));
    }

    @Test
    public void dismissProcessCompletesTheNotification() throws Exception {
        // Dismissal answers with plain text, not JSON.
        assertEquals("Task successfully dismissed", call(post("/dismissProcess").param("taskId", "note-201")));
        assertFalse(taskIds().contains("note-201"));
    }
}
