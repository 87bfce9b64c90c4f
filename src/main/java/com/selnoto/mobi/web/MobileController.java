/*
 * Serves a mobile web front end for a workflow task system: it signs users in against a token
 * service, lists their tasks, and turns a task's form into JSON and back. Sign-in stores the
 * returned token in the HTTP session. The data handlers read it from there, either to build a
 * task-management client for that call or to pass it to the shared token and task-process clients.
 * Form handlers derive a base URL from the task's form URL, fetch a layout or schema stored beside
 * it, and convert posted JSON into an XML document for init, save or complete. Most failures come
 * back as an "error" entry in the returned map rather than as an HTTP error.
 */
package com.selnoto.mobi.web;

import com.selnoto.mobi.form.Login;
import com.selnoto.mobi.util.AppCanvasParser;
import com.selnoto.mobi.util.MobileUtil;
import com.selnoto.mobi.util.TaskView;
import com.selnoto.mobi.util.TaskViewCollector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.codehaus.jackson.map.ObjectMapper;
import org.selnoto.tempo.security.Property;
import org.selnoto.tempo.security.ws.TokenClient;
import org.selnoto.tempo.workflow.auth.AuthException;
import org.selnoto.tempo.workflow.task.PATask;
import org.selnoto.tempo.workflow.task.PIPATask;
import org.selnoto.tempo.workflow.task.Task;
import org.selnoto.tempo.workflow.task.traits.ITaskWithState;
import org.selnoto.tempo.workflow.task.xml.XmlTooling;
import org.selnoto.tempo.workflow.tmp.TMPClient;
import org.selnoto.tempo.workflow.tmp.model.ClaimTaskRequest;
import org.selnoto.tempo.workflow.tmp.model.ClaimTaskResponse;
import org.selnoto.tempo.workflow.tmp.model.CompleteTaskRequest;
import org.selnoto.tempo.workflow.tmp.model.Response;
import org.selnoto.tempo.workflow.tmp.model.RevokeTaskRequest;
import org.selnoto.tempo.workflow.tmp.model.RevokeTaskResponse;
import org.selnoto.tempo.workflow.tmp.model.TaskMetaDataType;
import org.selnoto.tempo.workflow.tms.ITaskManagementService;
import org.selnoto.tempo.workflow.tms.UnavailableTaskException;
import org.selnoto.tempo.workflow.tms.client.TMSFactory;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;
import org.w3c.dom.Document;

@Controller
public class MobileController implements InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(MobileController.class);

    private ITaskManagementService _tms;
    /**
     * Shared token client, replaced whenever initializeClients runs; used to authenticate and to
     * read properties of a session token.
     */
    private TokenClient _token;
    /**
     * Shared task-process client, replaced together with _token; handles claim, revoke and
     * complete requests.
     */
    private TMPClient _tmp;

    @Value("${token.endpoint}")
    private String _tokenEndpoint;
    @Value("${tms.endpoint}")
    private String _tmsEndpoint;
    @Value("${tmp.endpoint}")
    private String _tmpEndpoint;
    /**
     * Kept as text and handed unchanged to TaskViewCollector together with the requested page.
     */
    @Value("${taskPerPage}")
    private String _taskPerPage;
    /**
     * Host and port that getFormUrl puts in front of a form URL which does not already start with
     * the request's protocol.
     */
    @Value("${form.host}")
    private String _formHost;
    @Value("${form.port}")
    private int _formPort;

    /**
     * Both the login path and the empty path render the login view; the POST overload below, on
     * the same path, handles the credentials.
     */
    @RequestMapping({"/login", ""})
    public ModelAndView login() {
        return new ModelAndView("mobi-login");
    }

    @RequestMapping(value = "/login", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, String> login(Login login, BindingResult result,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        LOG.debug("Executing login method");
        HashMap<String, String> model = new HashMap<String, String>();
        String token = null;
        // Rebuilds the shared token and task-process clients from the configured endpoints before
        // authenticating, so the sign-in uses fresh clients.
        initializeClients();
        try {
            token = _token.authenticateUser(login.getUsername(), login.getPassword());
            // getSession() creates a session if none exists; the "token" attribute set here is
            // what every other data handler reads.
            HttpSession session = request.getSession();
            session.setAttribute("token", token);
        } catch (Exception e) {
            LOG.error("Error occured: ", e);
            // String.valueOf turns a null message into "null", so contains cannot throw; only
            // messages containing the phrase get the credential error, all others get the generic
            // one.
            if (String.valueOf(e.getMessage()).contains("Authentication failed")) {
                model.put("error", "Invalid username and password");
            } else {
                model.put("error",
                        "Something wrong has happened. Please contact admin for details. Error: "
                                + e.getMessage());
            }
        }
        // Success returns an empty map, so the caller can tell a failure only by the presence of
        // the "error" key.
        return model;
    }

    @RequestMapping("/logout")
    public String logout(HttpServletRequest request, HttpServletResponse response) {
        // Passing false means logging out without a session does not create one just to destroy
        // it.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute("token");
            session.invalidate();
        }
        // A relative redirect, resolved against the current path, so it reaches the login mapping
        // of this controller.
        return "redirect:login";
    }

    @RequestMapping("/task")
    public ModelAndView getTaskPage() {
        return new ModelAndView("mobi-task");
    }

    @RequestMapping(value = "/getTaskList", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> getTaskList(@RequestParam(value = "page", required = true) String page,
            HttpServletRequest request, HttpServletResponse response) {
        TaskView tasks[] = null;
        // Pre-sized to two nulls, so if the collector throws, obj[1] still exists and
        // totalAvailableTasks is sent as null instead of failing with an index error.
        Object obj[] = new Object[2];

        String token = (String) request.getSession().getAttribute("token");
        HashMap<String, Object> model = new HashMap<String, Object>();
        try {
            LOG.debug("Endpoint for tms client: " + _tmsEndpoint);
            // A new remote service is built per request and bound to the caller's session token.
            ITaskManagementService tms = new TMSFactory().configureRemote().getService(_tmsEndpoint, token);
            // Element 0 holds the TaskView array for the page and element 1 the total count sent
            // as totalAvailableTasks.
            obj = TaskViewCollector.startThread(tms, page, _taskPerPage);
            tasks = (TaskView[]) obj[0];
        } catch (Exception e) {
            LOG.error("Error occured: ", e);
            model.put("error",
                    "Something wrong has happened. Please contact admin for details. Error: "
                            + e.getMessage());
        }
        LOG.debug("Returning " + (tasks == null ? 0 : tasks.length));
        // On failure tasklist is null and is sent next to the error message.
        model.put("tasklist", tasks);
        model.put("totalAvailableTasks", obj[1]);
        return model;
    }

    @RequestMapping(value = "/renderForm", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> renderForm(
            @RequestParam(value = "taskId", required = true) String taskId,
            HttpServletRequest request, HttpServletResponse response) throws AuthException,
            UnavailableTaskException {
        // getTask runs outside the try, so its AuthException or UnavailableTaskException
        // propagates to Spring instead of becoming an "error" entry.
        Task task = getTaskService(request).getTask(taskId);
        HashMap<String, Object> model = new HashMap<String, Object>();
        BufferedReader reader = null;
        LOG.debug("Rendering form for task: " + task.toString());
        try {
            HashMap<String, String> element = MobileUtil.getInputElement(task);
            AppCanvasParser parser = new AppCanvasParser(element);
            String formUrl = getFormUrl(task.getFormURLAsString(), request);
            
            // Only forms served through the ServerLaunch.html launch page are handled; any other
            // form URL gets the unsupported-format error without any fetch.
            if (formUrl.contains("/SelnotoInternal/ServerLaunch.html")) {
                // The layout path is cut at the last occurrence of the launch path: a form URL
                // ending in /x/ServerLaunch.html under the internal folder becomes base /x plus
                // /components/appCanvas.xml.
                URL form = new URL(formUrl.substring(0,
                        formUrl.lastIndexOf("/SelnotoInternal/ServerLaunch.html"))
                        + "/components/appCanvas.xml");
                reader = new BufferedReader(new InputStreamReader(form.openStream()));

                // getSections is read from the same parser after parse has consumed the layout.
                model.put("formElements", parser.parse(reader));
                model.put("sections", parser.getSections());

                // PIPATask is tested first and reports getProcessState; any other task is cast to
                // ITaskWithState, and one that does not implement it throws ClassCastException,
                // reported by the generic catch.
                if (task instanceof PIPATask) {
                    model.put("tasktype", "pipa");
                    model.put("taskstate", ((PIPATask) task).getProcessState());
                } else if (task instanceof PATask) {
                    model.put("tasktype", "pa");
                    model.put("taskstate", ((ITaskWithState) task).getState());
                } else {
                    model.put("tasktype", "notify");
                    model.put("taskstate", ((ITaskWithState) task).getState());
                }

            } else {
                model.put("error",
                        "Unsupported form format for mobile. We support only TIBCO gi forms for now on mobile.");
            }
        } catch (JDOMException e) {
            LOG.error("Error occured: ", e);
            model.put("error",
                    "Something wrong has happened. Please contact admin for details. Error: This form is not supported on mobile view, please use a normal view.");
        } catch (Exception e) {
            LOG.error("Error occured: ", e);
            model.put("error",
                    "Something wrong has happened. Please contact admin for details. Error: "
                            + e.getMessage());
        } finally {
            // Close failures are only logged, so they never replace the model already built.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.error("Error occured: ", e);

                }
            }
        }

        return model;
    }

    @RequestMapping(value = "/initProcess", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, String> initProcess(
            @RequestParam(value = "taskId", required = true) String taskId,
            @RequestParam(value = "formData", required = true) String formData,
            HttpServletRequest request, HttpServletResponse response) throws AuthException,
            UnavailableTaskException {
        ITaskManagementService tms = getTaskService(request);
        Task task = tms.getTask(taskId);
        // Computed before the try, so a failing getTask or form URL propagates instead of being
        // reported in the map.
        String formUrl = getFormUrl(task.getFormURLAsString(), request);
        HashMap<String, String> responseData = new HashMap<String, String>();
        BufferedReader reader = null;
        LOG.debug("Task: " + task.toString());
        try {
            ObjectMapper mapper = new ObjectMapper();

            // Jackson maps the posted JSON object to a HashMap; malformed or non-object JSON
            // throws and is reported as an error.
            HashMap<String, Object> result = (HashMap<String, Object>) mapper.readValue(formData,
                    HashMap.class);
            // Unlike renderForm there is no check for the launch path; if it is absent lastIndexOf
            // returns -1 and substring throws StringIndexOutOfBoundsException, which the catch
            // reports. Otherwise the schema FormModel.xsd is read from the same internal folder as
            // the launch page.
            reader = new BufferedReader(new InputStreamReader(new URL(formUrl.substring(0,
                    formUrl.lastIndexOf("/SelnotoInternal/ServerLaunch.html"))
                    + "/SelnotoInternal/FormModel.xsd").openStream()));

            // the first line of the schema is skipped before parsing
            reader.readLine();
            // Only the schema's root element is used, to supply the targetNamespace for the
            // generated XML.
            Element parent = createSaxBuilder().build(reader).getRootElement();

            Document doc = MobileUtil.createInputXml(result,
                    parent.getAttributeValue("targetNamespace"));
            // The init response document is flattened into responseData by populateMapFromNode, so
            // the caller receives its values as string pairs.
            Document responseDoc = tms.init(taskId, doc);
            MobileUtil.populateMapFromNode(responseData, responseDoc.getChildNodes());
        } catch (Exception e) {
            LOG.error("Error occured: ", e);
            responseData.put("error",
                    "Something wrong has happened. Please contact admin for details. Error: "
                            + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.error("Error occured: ", e);
                }
            }
        }
        // Holds either the init response values or a single "error" entry.
        return responseData;
    }

    @RequestMapping(value = "/saveProcess", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, String> saveProcess(
            @RequestParam(value = "taskId", required = true) String taskId,
            @RequestParam(value = "formData", required = true) String formData,
            HttpServletRequest request, HttpServletResponse response) throws AuthException,
            UnavailableTaskException {
        ITaskManagementService tms = getTaskService(request);
        // Same schema and conversion steps as initProcess, but the document is stored with
        // setOutput and nothing from the service is returned.
        Task task = tms.getTask(taskId);
        String formUrl = getFormUrl(task.getFormURLAsString(), request);
        HashMap<String, String> responseData = new HashMap<String, String>();
        BufferedReader reader = null;
        LOG.debug("Task: " + task.toString());
        try {
            ObjectMapper mapper = new ObjectMapper();

            HashMap<String, Object> result = (HashMap<String, Object>) mapper.readValue(formData,
                    HashMap.class);
            reader = new BufferedReader(new InputStreamReader(new URL(formUrl.substring(0,
                    formUrl.lastIndexOf("/SelnotoInternal/ServerLaunch.html"))
                    + "/SelnotoInternal/FormModel.xsd").openStream()));

            // the first line of the schema is skipped before parsing
            reader.readLine();
            Element parent = createSaxBuilder().build(reader).getRootElement();

            Document doc = MobileUtil.createInputXml(result,
                    parent.getAttributeValue("targetNamespace"));
            // On success responseData stays empty; only a failure adds "error".
            tms.setOutput(taskId, doc);
        } catch (Exception e) {
            LOG.error("Error occured: ", e);
            responseData.put("error",
                    "Something wrong has happened. Please contact admin for details. Error: "
                            + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.error("Error occured: ", e);
                }
            }
        }
        return responseData;
    }

    @RequestMapping(value = "/claimProcess", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> claimProcess(
            @RequestParam(value = "taskId", required = true) String taskId,
            HttpServletRequest request, HttpServletResponse response) throws AuthException,
            UnavailableTaskException {
        // The session token both authorizes the claim and, through its "user" property, names the
        // claimer.
        String token = (String) request.getSession().getAttribute("token");
        String user = null;
        HashMap<String, Object> responseData = new HashMap<String, Object>();
        LOG.debug("TaskId: " + taskId);
        try {
            Property[] props = _token.getTokenProperties(token);
            user = MobileUtil.extractProperty("user", props);
            ClaimTaskRequest ctreq = new ClaimTaskRequest();
            ctreq.setParticipantToken(token);
            ctreq.setClaimerUser(user);
            ctreq.setTaskId(taskId);
            // The response object is put in the map as is and serialized to JSON by Spring.
            ClaimTaskResponse ctres = _tmp.claimTask(ctreq);
            responseData.put("response", ctres);
        } catch (Exception e) {
            LOG.error("Error occured: ", e);
            responseData.put("error",
                    "Something wrong has happened. Please contact admin for details. Error: "
                            + e.getMessage());
        }
        return responseData;
    }
    
    @RequestMapping(value = "/revokeProcess", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> revokeProcess(
            @RequestParam(value = "taskId", required = true) String taskId,
            HttpServletRequest request, HttpServletResponse response) throws AuthException,
            UnavailableTaskException {
        // Revoking needs only the session token and task id, not the user name.
        String token = (String) request.getSession().getAttribute("token");
        HashMap<String, Object> responseData = new HashMap<String, Object>();        
        LOG.debug("TaskId: " + taskId);
        try {
            RevokeTaskRequest rtreq = new RevokeTaskRequest();
            rtreq.setParticipantToken(token);
            rtreq.setTaskId(taskId);
            RevokeTaskResponse rtres = _tmp.revokeTask(rtreq);
            responseData.put("response", rtres);
        } catch (Exception e) {
            LOG.error("Error occured: ", e);
            responseData.put("error",
                    "Something wrong has happened. Please contact admin for details. Error: "
                            + e.getMessage());
        }
        return responseData;
    }

    @RequestMapping(value = "/completeProcess", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> completeProcess(
            @RequestParam(value = "taskId", required = true) String taskId,
            @RequestParam(value = "formData", required = true) String formData,
            HttpServletRequest request, HttpServletResponse resp) throws AuthException,
            UnavailableTaskException {
        // getTask runs before the try, so task lookup failures propagate; token and user lookups
        // inside the try are reported in the map.
        Task task = getTaskService(request).getTask(taskId);
        String token = (String) request.getSession().getAttribute("token");
        String formUrl = getFormUrl(task.getFormURLAsString(), request);
        String user = null;
        HashMap<String, Object> responseData = new HashMap<String, Object>();

        LOG.debug("Task: " + task.toString());
        BufferedReader reader = null;
        try {
            Property[] props = _token.getTokenProperties(token);
            user = MobileUtil.extractProperty("user", props);

            ObjectMapper mapper = new ObjectMapper();

            HashMap<String, Object> result = (HashMap<String, Object>) mapper.readValue(formData,
                    HashMap.class);
            reader = new BufferedReader(new InputStreamReader(new URL(formUrl.substring(0,
                    formUrl.lastIndexOf("/SelnotoInternal/ServerLaunch.html"))
                    + "/SelnotoInternal/FormModel.xsd").openStream()));

            // the first line of the schema is skipped before parsing
            reader.readLine();
            Element parent = createSaxBuilder().build(reader).getRootElement();

            Document doc = MobileUtil.createInputXml(result, parent.getAttributeValue("targetNamespace"));

            TaskMetaDataType tmd = new TaskMetaDataType();
            // The cast to PATask means any other task type throws ClassCastException here, which
            // the catch reports as an error.
            MobileUtil.getTaskMetaData(tmd, (PATask) task);
            
            CompleteTaskRequest ctreq = new CompleteTaskRequest();
            ctreq.setParticipantToken(token);
            ctreq.setTaskMetaData(tmd);
            ctreq.setUser(user);
            // The output is sent as serialized XML text rather than as a DOM document.
            ctreq.setTaskOutput(XmlTooling.serializeDocument(doc));

            Response res = _tmp.completeTask(ctreq);
            responseData.put("response", res);
        } catch (Exception e) {
            LOG.error("Error occured: ", e);
            responseData.put("error",
                    "Something wrong has happened. Please contact admin for details. Error: "
                            + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.error("Error occured: ", e);
                }
            }
        }
        return responseData;
    }

    @RequestMapping(value = "/dismissProcess", method = RequestMethod.POST)
    @ResponseBody
    public String dismissProcess(@RequestParam(value = "taskId", required = true) String taskId)
            throws AuthException, UnavailableTaskException {
        // The success message is returned unless an exception replaces it with the error text.
        String response = "Task successfully dismissed";
        LOG.debug("TaskId: " + taskId);
        try {
            // The request comes from Spring's thread-bound holder because this method does not
            // take it as a parameter; this works only on the thread serving the request.
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                    .currentRequestAttributes()).getRequest();
            // Dismissal completes the task through the task-management service, not through the
            // task-process client used by completeProcess.
            getTaskService(request).complete(taskId);
        } catch (Exception e) {
            LOG.error("Error occured: ", e);
            response = "Something wrong has happened. Please contact admin for details. Error: "
                    + e.getMessage();
        }
        return response;
    }

    // The shared clients exist from the start, not only once someone has signed in
    @Override
    public void afterPropertiesSet() {
        // Spring calls this after the @Value fields are injected, so the endpoints are set when
        // the clients are built.
        initializeClients();
    }

    private void initializeClients() {
        LOG.debug("Endpoint for token client: " + _tokenEndpoint);
        LOG.debug("Endpoint for tmp client: " + _tmpEndpoint);
        // Each call replaces both shared fields with new clients built from the configured
        // endpoints.
        _token = new TokenClient(_tokenEndpoint);
        _tmp = new TMPClient(_tmpEndpoint);
    }

    private ITaskManagementService getTaskService(HttpServletRequest request) {
        // Returns a new remote service per call; without a signed-in session the token is null and
        // is passed on as is.
        String token = (String) request.getSession().getAttribute("token");
        return new TMSFactory().configureRemote().getService(_tmsEndpoint, token);
    }

    // Parser for the form schema that does not resolve external entities
    private static SAXBuilder createSaxBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }

    // A relative form URL is fetched from the configured forms server, never from the request's host
    private String getFormUrl(String formUrl, HttpServletRequest request) {
        String protocol = MobileUtil.getProtocol(request);
        LOG.debug("Form URL: " + formUrl + " Protocol: " + protocol);

        if (!formUrl.startsWith(protocol)) {
            formUrl = protocol + _formHost + ":" + _formPort + formUrl;
        }

        return formUrl;
    }

}
