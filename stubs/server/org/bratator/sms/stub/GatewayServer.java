// Stand-in for the gateway server, used by tests and the start command (not part of the app).
// A server that commands phones is not rebuilt here: this one answers the app's calls from what was
// posted to it: the accounts it registered, their sessions, projects
// and secret codes, the phones it linked and the events queued for them. It can also embed the real
// Apache Qpid Broker-J on 127.0.0.1 and publish events to a phone's queue.
package org.bratator.sms.stub;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.qpid.server.SystemLauncher;
import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayServer
{
    private static final String SESSION_COOKIE = "gw_session";

    /** One POST received; action is the last path segment (login, link, send_status...). */
    public static class Post
    {
        public final String action;
        public final Map<String, String> params;

        Post(String action, Map<String, String> params)
        {
            this.action = action;
            this.params = params;
        }
    }

    private static class Project
    {
        String name, code, owner;
    }

    private static class Phone
    {
        String id, secret, name;
        Project project;
        Deque<JSONObject> events = new ArrayDeque<>();
    }

    private static class Failure extends Exception
    {
        final int status;

        Failure(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new HashMap<>(); // email -> password
    private final Map<String, String> sessions = new HashMap<>();  // session id -> email
    private final List<Project> projects = new ArrayList<>();
    private final Map<String, Phone> phones = new LinkedHashMap<>();
    private final Map<String, Deque<JSONObject>> serverQueues = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final Map<String, Object[]> media = new HashMap<>();   // path -> {content type, bytes}
    private final Map<String, Integer> mediaRequests = new HashMap<>();
    private HttpServer server;
    private int nextEventId = 1;
    private boolean paymentRequired;
    private SystemLauncher broker;
    private Path brokerDir;
    private int amqpPort;

    public static GatewayServer start() throws IOException
    {
        GatewayServer gateway = new GatewayServer();
        gateway.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.server.createContext("/", gateway::handle);
        gateway.server.start();
        return gateway;
    }

    public synchronized void stop()
    {
        if (broker != null)
        {
            stopBroker();
        }
        server.stop(0);
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An account with one project, as if registered on the web; returns the project's secret code. */
    public synchronized String addAccount(String email, String password, String projectName)
    {
        passwords.put(email, password);
        return addProject(projectName, email).code;
    }

    /** Queues an event for the phone's next reply; it is given an id if it has none. */
    public synchronized void queueEvent(String phoneId, JSONObject event) throws Exception
    {
        phones.get(phoneId).events.add(event.has("id") ? event : event.put("id", nextEventId++));
    }

    public synchronized void queueSend(String phoneId, JSONObject message) throws Exception
    {
        phones.get(phoneId).events.add(event("send", "message", message));
    }

    /** A message that fetch_queue hands out for this queue_name. */
    public synchronized void addToServerQueue(String queueName, JSONObject message)
    {
        serverQueues.computeIfAbsent(queueName, k -> new ArrayDeque<>()).add(message);
    }

    public synchronized void setPaymentRequired(boolean required)
    {
        paymentRequired = required;
    }

    public synchronized void serveMedia(String path, String contentType, byte[] data)
    {
        media.put(path, new Object[] {contentType, data});
    }

    /** How many GETs of this path arrived. */
    public synchronized int mediaRequests(String path)
    {
        return mediaRequests.getOrDefault(path, 0);
    }

    public synchronized List<Post> posts(String action)
    {
        return posts.stream().filter(post -> post.action.equals(action)).collect(Collectors.toList());
    }

    /** Starts the embedded broker, on its earlier port if it ran before; phones linked later get its address. */
    public synchronized void startBroker() throws Exception
    {
        brokerDir = Files.createTempDirectory("gw-qpid");
        if (amqpPort == 0)
        {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
            {
                amqpPort = socket.getLocalPort();
            }
        }
        Path config = brokerDir.resolve("initial-config.json");
        Files.writeString(config, ("{'name':'gateway','modelVersion':'9.1','authenticationproviders':[{'name':'plain',"
                + "'type':'Plain','secureOnlyMechanisms':[],'users':[{'name':'guest','type':'managed','password':'guest'}]}],"
                + "'ports':[{'name':'AMQP','port':'${qpid.amqp_port}','bindingAddress':'127.0.0.1','protocols':['AMQP_0_9_1'],"
                + "'authenticationProvider':'plain','virtualhostaliases':[{'name':'nameAlias','type':'nameAlias'},"
                + "{'name':'defaultAlias','type':'defaultAlias'}]}],'virtualhostnodes':[{'name':'default','type':'Memory',"
                + "'defaultVirtualHostNode':'true','virtualHostInitialConfiguration':'{\\'type\\':\\'Memory\\'}'}]}")
                .replace('\'', '"'));
        SystemLauncher launcher = new SystemLauncher();
        launcher.startup(Map.of("type", "Memory", "startupLoggedToSystemOut", false,
                "initialConfigurationLocation", config.toUri().toURL().toString(),
                "context", Map.of("qpid.amqp_port", String.valueOf(amqpPort), "qpid.work_dir", brokerDir.toString())));
        broker = launcher;
    }

    /** Stops the broker, dropping the phones' connections and queues. */
    public synchronized void stopBroker()
    {
        broker.shutdown();
        broker = null;
        try
        {
            Files.walk(brokerDir).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        catch (IOException e)
        {
            // a temp dir left behind does no harm
        }
    }

    public synchronized String amqpUri()
    {
        return broker == null ? null : "amqp://guest:guest@127.0.0.1:" + amqpPort + "/";
    }

    /** Publishes {"events":[...]} to the phone's queue; events without an id are given one. */
    public void publish(String phoneId, JSONObject... events) throws Exception
    {
        JSONArray list = new JSONArray();
        synchronized (this)
        {
            for (JSONObject event : events)
            {
                list.put(event.has("id") ? event : event.put("id", nextEventId++));
            }
        }
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(amqpUri());
        factory.setAutomaticRecoveryEnabled(false);
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel())
        {
            channel.queueDeclare(amqpQueue(phoneId), false, false, false, null);
            channel.basicPublish("", amqpQueue(phoneId), null,
                    new JSONObject().put("events", list).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String amqpQueue(String phoneId)
    {
        return "phone." + phoneId;
    }

    private String token(int bytes)
    {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    private Project addProject(String name, String owner)
    {
        Project project = new Project();
        project.name = name;
        project.code = token(12);
        project.owner = owner;
        projects.add(project);
        return project;
    }

    private JSONObject event(String type, String key, Object value) throws Exception
    {
        return new JSONObject().put("id", nextEventId++).put("type", type).put(key, value);
    }

    private JSONObject login(String email) throws Exception
    {
        String sessionId = token(16);
        sessions.put(sessionId, email);
        JSONArray list = new JSONArray();
        for (Project project : projects)
        {
            if (project.owner.equals(email))
            {
                list.put(new JSONObject().put("name", project.name).put("code", project.code));
            }
        }
        return new JSONObject().put("session_id", sessionId).put("projects", list);
    }

    private static boolean empty(String value)
    {
        return value == null || value.isEmpty();
    }

    private synchronized JSONObject answer(String path, Map<String, String> p, String sessionId) throws Exception
    {
        String action = path.substring(path.lastIndexOf('/') + 1);
        posts.add(new Post(action, p));
        String user = sessions.get(sessionId);

        if (path.equals("/app/register"))
        {
            String email = p.get("email");
            if (empty(email) || empty(p.get("password")) || passwords.containsKey(email))
            {
                throw new Failure(400, passwords.containsKey(email) ? "An account already exists for " + email
                        : "Email and password are required");
            }
            passwords.put(email, p.get("password"));
            String organization = p.get("organization");
            addProject(empty(organization) ? p.get("name") + "'s project" : organization, email);
            return login(email);
        }
        if (path.equals("/app/login"))
        {
            String password = passwords.get(p.get("username"));
            return password != null && password.equals(p.get("password")) ? login(p.get("username")) : new JSONObject();
        }
        if (path.equals("/app/forgot_password"))
        {
            if (!passwords.containsKey(p.get("email")))
            {
                throw new Failure(400, "No account found for " + p.get("email"));
            }
            return new JSONObject().put("message", "Password reset instructions were sent to " + p.get("email"));
        }
        if (path.equals("/app/session"))
        {
            return user == null ? new JSONObject()
                    : new JSONObject().put("user", new JSONObject().put("email", user)).put("session_id", sessionId);
        }
        if (path.equals("/app/link"))
        {
            return link(p, user);
        }
        if (!path.startsWith("/app/phone/"))
        {
            throw new Failure(404, "Unknown endpoint " + path);
        }
        Phone phone = phones.get(p.get("phone_id"));
        if (phone == null || !phone.secret.equals(p.get("phone_secret")))
        {
            throw new Failure(403, "Invalid phone_id or phone_secret");
        }
        if (paymentRequired)
        {
            throw new Failure(402, "Payment required for project " + phone.project.name);
        }
        JSONArray events = new JSONArray();
        Deque<JSONObject> queue = serverQueues.get(p.get("queue_name"));
        if (action.equals("fetch_queue") && queue != null && !queue.isEmpty())
        {
            events.put(event("send", "message", queue.poll()));
        }
        while (!action.equals("fetch_queue") && !phone.events.isEmpty())
        {
            events.put(phone.events.poll());
        }
        return new JSONObject().put("events", events);
    }

    // A secret code names any project. A project name names one of the session user's projects (a new
    // one is made for a name they don't have yet), or without a session any project of that name.
    private JSONObject link(Map<String, String> p, String user) throws Exception
    {
        String code = p.get("secret_code");
        String name = p.get("project_name");
        Project project = null;
        for (Project candidate : projects)
        {
            if (!empty(code) ? candidate.code.equals(code)
                    : candidate.name.equals(name) && (user == null || candidate.owner.equals(user)))
            {
                project = candidate;
            }
        }
        if (project == null && empty(code) && user != null && !empty(name))
        {
            project = addProject(name, user);
        }
        if (project == null)
        {
            throw new Failure(400, !empty(code) ? "Invalid secret code" : "Unknown project " + name);
        }
        Phone phone = new Phone();
        phone.id = "PN" + token(8);
        phone.secret = token(16);
        phone.name = "Phone " + (phones.size() + 1);
        phone.project = project;
        phones.put(phone.id, phone);

        JSONObject settings = new JSONObject().put("phone_id", phone.id).put("phone_secret", phone.secret)
                .put("project_name", project.name).put("project_url", url() + "/p/" + project.code)
                .put("phone_name", phone.name);
        if (broker != null)
        {
            settings.put("amqp_uri", amqpUri()).put("amqp_queue", amqpQueue(phone.id));
        }
        return new JSONObject().put("events", new JSONArray().put(event("settings", "settings", settings)));
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] body;
        try
        {
            if (exchange.getRequestMethod().equals("GET"))
            {
                Object[] file;
                synchronized (this)
                {
                    mediaRequests.merge(path, 1, Integer::sum);
                    file = media.get(path);
                }
                if (file == null)
                {
                    throw new Failure(404, "Not found: " + path);
                }
                type = (String) file[0];
                body = (byte[]) file[1];
            }
            else
            {
                String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                int at = contentType.indexOf("charset=");
                Charset charset = at < 0 ? StandardCharsets.UTF_8 : Charset.forName(contentType.substring(at + 8).split(";")[0].trim());
                Map<String, String> params = new LinkedHashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), charset).split("&"))
                {
                    // a name without "=" is a parameter sent with a null value
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty())
                    {
                        params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                                eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), charset));
                    }
                }
                String sessionId = null;
                for (String cookie : String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).split(";"))
                {
                    if (cookie.trim().startsWith(SESSION_COOKIE + "="))
                    {
                        sessionId = cookie.trim().substring(SESSION_COOKIE.length() + 1);
                    }
                }
                JSONObject reply = answer(path, params, sessionId);
                // a login or registration starts a session, kept by the client as a cookie
                if (reply.has("session_id"))
                {
                    exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + reply.get("session_id") + "; Path=/");
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        catch (Exception e)
        {
            status = e instanceof Failure ? ((Failure) e).status : 500;
            body = new JSONObject(Map.of("error", String.valueOf(e.getMessage()))).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
