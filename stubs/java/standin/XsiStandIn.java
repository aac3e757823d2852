// Stands in for the app's telephony application server (XSI-Actions REST and the XSI-Events channel,
// host xsi-pp.provider-a.example) and the provider's presence service BlueCloud (host
// bluecloud.provider-a.example): one HTTPS server on 127.0.0.1 working on the state seeded from
// stubs/seed.xml. It commands no phone and places no real call: calls, settings and presence live only in
// its own state. Every XSI and BlueCloud request needs Basic auth with a seeded user's password.
//
// Run:   java standin.XsiStandIn <seed.xml> <port> <keystore.p12> <storepass>
//        prints "standin ready on <port>" once it accepts connections, then runs until killed.
//
// Control requests (no auth), for tests that play the other parties and check the state:
//   POST /standin/reset                              reload the seed, close the event channels, clear calls
//   POST /standin/dropChannel                        close every event-channel connection (a server restart)
//   POST /standin/call?user=<userId>&from=<number>   an incoming call to the user from that number; it rings,
//                                                    the user's phone answers 0.3 s later; answers the callId
//   POST /standin/release?user=<userId>              the other party hangs up every call of the user
//   POST /standin/jobPrivatePresence?user=<userId>&enabled=<true|false>
//                                                    an administrator switches the JobPrivatePresence feature
//                                                    of the user's BlueCloud contact (a MEX PUT needs it)
//   POST /standin/dnd?user=<userId>&active=<bool>    the user turns Do Not Disturb on or off at his phone
//   GET  /standin/state                              JSON: users with a password (password,
//                                                    passwordExpiresDays, hookStatus, settings documents as
//                                                    BadgerFish by path, pushRegistrations, voicemails, callLogs),
//                                                    calls, callCenters with agents, channels with
//                                                    subscriptions, blueCloud contacts with presence and zone
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.w3c.dom.Element;

public final class XsiStandIn {

    static final class Request {
        String method, path, query = "", body = "";
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> params = new HashMap<>();
        final List<String> segments = new ArrayList<>();
        /** the user name of the Basic auth header, and its user when the password matched */
        String login;
        XsiState.User user;

        boolean is(String m) {
            return method.equals(m);
        }

        boolean wantsJson() {
            return headers.getOrDefault("accept", "").contains("json");
        }

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    static final class Response {
        final int status;
        final String type, body;

        Response(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response xml(int status, String body) {
            return new Response(status, "application/xml;charset=UTF-8", body);
        }

        static Response json(int status, String body) {
            return new Response(status, "application/json;charset=UTF-8", body);
        }

        static Response text(int status, String body) {
            return new Response(status, "text/plain;charset=UTF-8", body);
        }
    }

    static Response ok() {
        return new Response(200, null, "");
    }

    static Response error(int status, String summary, int code) {
        return Response.xml(status, XsiState.DECL + "<ErrorInfo xmlns=\"" + XsiState.NS + "\">" + XsiState.el("summary", summary)
                + XsiState.el("summaryEnglish", summary) + XsiState.el("errorCode", code) + "</ErrorInfo>");
    }

    /** Only the code: on a 401 without a summary the app shows its own invalid-username-or-password text. */
    static Response unauthorized() {
        return Response.xml(401, XsiState.DECL + "<ErrorInfo xmlns=\"" + XsiState.NS + "\"><!-- invalid username or password -->"
                + XsiState.el("errorCode", 100004) + "</ErrorInfo>");
    }

    final XsiState st;
    final XsiActions actions;
    final XsiBlueCloud blueCloud;

    XsiStandIn(XsiState st) {
        this.st = st;
        this.actions = new XsiActions(st);
        this.blueCloud = new XsiBlueCloud(st);
    }

    public static void main(String[] args) throws Exception {
        XsiState st = new XsiState(Path.of(args[0]));
        st.load();
        int port = Integer.parseInt(args[1]);
        char[] storePass = args[3].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[2]))) {
            keys.load(in, storePass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, storePass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        XsiStandIn standIn = new XsiStandIn(st);
        System.out.println("standin ready on " + port);
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            Thread t = new Thread(() -> standIn.serve(socket), "connection");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Serves the requests of one kept-alive connection; an event channel takes the connection over. */
    void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Request r;
            while ((r = read(in)) != null) {
                if (r.is("POST") && r.path.endsWith("/com.broadsoft.xsi-events/v2.0/channel")) {
                    XsiChannel.serve(st, r, socket, in, out);
                    return;
                }
                write(out, handle(r));
                if ("close".equalsIgnoreCase(r.headers.get("connection"))) {
                    return;
                }
            }
        } catch (IOException e) {
            // connection gone
        }
    }

    Response handle(Request r) {
        try {
            List<String> s = r.segments;
            if (s.size() == 2 && s.get(0).equals("standin")) {
                return control(r, s.get(1));
            }
            synchronized (st) {
                authenticate(st, r);
                if (s.size() >= 2 && s.get(0).equals("api") && s.get(1).equals("v1")) {
                    return blueCloud.handle(r, s.subList(2, s.size()));
                }
                if (s.size() >= 2 && s.get(0).equals("com.broadsoft.xsi-actions") && s.get(1).equals("v2.0")) {
                    return actions.handle(r, s.subList(2, s.size()));
                }
                if (s.size() >= 2 && s.get(0).equals("com.broadsoft.xsi-events") && s.get(1).equals("v2.0")) {
                    return XsiChannel.handle(st, r, s.subList(2, s.size()));
                }
            }
            return error(404, "Not found", 4008);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return error(500, "Internal error: " + e, 4000);
        }
    }

    private Response control(Request r, String what) {
        if (what.equals("state") && r.is("GET")) {
            synchronized (st) {
                return Response.json(200, state());
            }
        }
        if (!r.is("POST")) {
            return Response.text(405, "use POST\n");
        }
        synchronized (st) {
            switch (what) {
                case "reset":
                    XsiChannel.closeAll(st);
                    try {
                        st.load();
                    } catch (Exception e) {
                        return Response.text(500, "seed not loaded: " + e + "\n");
                    }
                    return Response.text(200, "reset\n");
                case "dropChannel":
                    int n = st.channels.size();
                    XsiChannel.closeAll(st);
                    return Response.text(200, "dropped " + n + " channel(s)\n");
                case "dnd":
                    XsiState.User d = st.user(r.param("user"));
                    Element dnd = d == null ? null : d.doc("Do Not Disturb");
                    if (dnd == null) {
                        return Response.text(404, "no Do Not Disturb of " + r.param("user") + "\n");
                    }
                    XsiState.child(dnd, "active").setTextContent(String.valueOf(Boolean.parseBoolean(r.param("active"))));
                    XsiChannel.publish(st, d.id, Set.of("Do Not Disturb"), "DoNotDisturbEvent", XsiChannel.dndData(d));
                    return Response.text(200, "dnd " + XsiState.text(dnd, "active") + "\n");
                case "call":
                case "release":
                    XsiState.User u = st.user(r.param("user"));
                    if (u == null) {
                        return Response.text(404, "no user " + r.param("user") + "\n");
                    }
                    if (what.equals("release")) {
                        int calls = st.callsOf(u.id).size();
                        actions.releaseAll(u);
                        return Response.text(200, "released " + calls + " call(s)\n");
                    }
                    if (XsiState.digits(r.param("from")).isEmpty()) {
                        return Response.text(400, "from= needs a number\n");
                    }
                    return Response.text(200, actions.incoming(u, r.param("from")).id + "\n");
                case "jobPrivatePresence":
                    for (XsiState.Contact c : st.contacts) {
                        if (c.userId.equalsIgnoreCase(r.param("user"))) {
                            c.jobPrivatePresence = Boolean.parseBoolean(r.param("enabled"));
                            return Response.text(200, "jobPrivatePresence " + c.jobPrivatePresence + "\n");
                        }
                    }
                    return Response.text(404, "no BlueCloud contact of " + r.param("user") + "\n");
                default:
                    return Response.text(404, "no control request " + what + "\n");
            }
        }
    }

    /** The state dump of GET /standin/state. */
    private String state() {
        List<String> users = new ArrayList<>();
        for (XsiState.User u : st.users) {
            if (u.password == null) {
                continue;
            }
            List<String> settings = new ArrayList<>();
            u.docs.forEach((path, doc) -> settings.add(XsiState.q(path) + ":" + XsiState.badgerFish(doc)));
            List<String> push = new ArrayList<>();
            for (Element e : u.pushRegistrations) {
                push.add("{\"registrationId\":" + XsiState.q(XsiState.text(e, "registrationId")) + ",\"applicationId\":"
                        + XsiState.q(XsiState.text(e, "applicationId")) + ",\"token\":"
                        + XsiState.q(e.getElementsByTagName("token").getLength() > 0 ? e.getElementsByTagName("token").item(0).getTextContent() : null) + "}");
            }
            List<String> voicemails = new ArrayList<>();
            for (XsiState.Voicemail v : u.voicemails) {
                voicemails.add("{\"id\":" + XsiState.q(v.id) + ",\"name\":" + XsiState.q(v.name) + ",\"read\":" + v.read + "}");
            }
            List<String> logs = new ArrayList<>();
            for (XsiState.LogEntry l : u.callLogs) {
                logs.add("{\"type\":" + XsiState.q(l.type) + ",\"name\":" + XsiState.q(l.name) + ",\"number\":" + XsiState.q(l.number) + "}");
            }
            users.add("{\"id\":" + XsiState.q(u.id) + ",\"password\":" + XsiState.q(u.password) + ",\"passwordExpiresDays\":"
                    + u.passwordExpiresDays + ",\"hookStatus\":" + XsiState.q(st.hook(u.id)) + ",\"settings\":{"
                    + String.join(",", settings) + "},\"pushRegistrations\":[" + String.join(",", push) + "],\"voicemails\":["
                    + String.join(",", voicemails) + "],\"callLogs\":[" + String.join(",", logs) + "]}");
        }
        List<String> calls = new ArrayList<>();
        for (XsiState.Call c : st.calls.values()) {
            calls.add("{\"callId\":" + XsiState.q(c.id) + ",\"userId\":" + XsiState.q(c.userId) + ",\"personality\":"
                    + XsiState.q(c.personality) + ",\"state\":" + XsiState.q(c.state) + ",\"address\":" + XsiState.q(c.address)
                    + ",\"name\":" + XsiState.q(c.name) + ",\"remoteUserId\":" + XsiState.q(c.remoteUserId) + ",\"inConference\":"
                    + c.inConference + ",\"recordingState\":" + XsiState.q(c.recordingState) + ",\"allowedRecordingControls\":"
                    + XsiState.q(c.allowedRecordingControls) + "}");
        }
        List<String> centers = new ArrayList<>();
        for (XsiState.CallCenter cc : st.callCenters.values()) {
            List<String> agents = new ArrayList<>();
            cc.agents.forEach((id, a) -> agents.add("{\"userId\":" + XsiState.q(id) + ",\"joined\":" + a.joined + "}"));
            centers.add("{\"id\":" + XsiState.q(cc.id) + ",\"name\":" + XsiState.q(cc.name) + ",\"agents\":[" + String.join(",", agents) + "]}");
        }
        List<String> channels = new ArrayList<>();
        for (XsiChannel c : st.channels) {
            List<String> subs = new ArrayList<>();
            for (XsiChannel.Subscription s : st.subscriptions) {
                if (s.channelSetId.equals(c.channelSetId)) {
                    subs.add("{\"event\":" + XsiState.q(s.event) + ",\"targetId\":" + XsiState.q(s.target) + "}");
                }
            }
            channels.add("{\"channelId\":" + XsiState.q(c.id) + ",\"channelSetId\":" + XsiState.q(c.channelSetId) + ",\"userId\":"
                    + XsiState.q(c.userId) + ",\"eventResponses\":" + c.eventResponses + ",\"subscriptions\":[" + String.join(",", subs) + "]}");
        }
        List<String> contacts = new ArrayList<>();
        for (XsiState.Contact c : st.contacts) {
            contacts.add("{\"Id\":" + XsiState.q(c.id) + ",\"ScaleUserId\":" + XsiState.q(c.userId) + ",\"Zone\":" + XsiState.q(c.zone)
                    + ",\"presence\":" + blueCloud.presence(c) + "}");
        }
        return "{\"users\":[" + String.join(",", users) + "],\"calls\":[" + String.join(",", calls) + "],\"callCenters\":["
                + String.join(",", centers) + "],\"channels\":[" + String.join(",", channels) + "],\"blueCloud\":["
                + String.join(",", contacts) + "]}\n";
    }

    // ---- HTTP/1.1 -----------------------------------------------------------------------------

    /** Reads one request (blank lines before it are skipped); null at the end of the stream. */
    Request read(InputStream in) throws IOException {
        String line;
        do {
            line = line(in);
            if (line == null) {
                return null;
            }
        } while (line.isEmpty());
        String[] first = line.split(" ");
        if (first.length < 2) {
            return null;
        }
        Request r = new Request();
        r.method = first[0];
        String target = first[1];
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        r.query = q < 0 ? "" : target.substring(q + 1);
        while ((line = line(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                r.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only Content-Length gives a body here. A request sent with Transfer-Encoding: chunked,
        // which HTTP/1.1 servers must accept, gets an empty body in this stub, and its chunks stay
        // unread in the stream.
        if (r.headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(r.headers.get("content-length"))));
        }
        r.body = body.toString(StandardCharsets.UTF_8);
        for (String part : r.path.split("/")) {
            if (!part.isEmpty()) {
                r.segments.add(percentDecode(part));
            }
        }
        for (String pair : r.query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                r.params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return r;
    }

    /** Sets the request's login and, when the password matches, its user; the caller holds the state lock. */
    static void authenticate(XsiState st, Request r) {
        String[] login = new String[1];
        r.user = st.authenticate(r.headers.get("authorization"), login);
        r.login = login[0];
    }

    /** A path segment: %XX decoded, '+' kept. */
    private static String percentDecode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            b.write(c);
        }
        if (c < 0 && b.size() == 0) {
            return null;
        }
        String s = b.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static void write(OutputStream out, Response r) throws IOException {
        byte[] body = r.body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        if (r.type != null) {
            head.append("Content-Type: ").append(r.type).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        all.write(body);
        out.write(all.toByteArray());
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            // Statuses without a case here, such as 201 or 409, get the reason phrase Internal
            // Server Error in this stub, unlike the standard phrases for those codes.
            default: return "Internal Server Error";
        }
    }
}
