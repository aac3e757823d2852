// Stands in for the XSI-Events side of the telephony application server: an event channel is a
// kept-open HTTPS connection (POST /com.broadsoft.async/com.broadsoft.xsi-events/v2.0/channel) that
// streams chunked <Channel>, <xsi:Event> and <ChannelHeartBeat/> documents; subscriptions
// (POST .../v2.0/user/{id}), heartbeats and event responses; the event documents that the other
// stand-in classes publish when calls, hook status, DND, PA presence, voicemail or queues change.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

final class XsiChannel implements Runnable {
    static final String HEARTBEAT = XsiState.DECL + "<ChannelHeartBeat xmlns=\"" + XsiState.NS + "\"/>";
    static final Set<String> CALL_PACKAGES = Set.of("Basic Call", "Standard Call");
    static final Set<String> PACKAGES = Set.of("Basic Call", "Standard Call", "Do Not Disturb", "Personal Assistant",
            "Voice Mail Message Summary", "Call Center Monitoring");

    static final class Subscription {
        String id, event, target, key, channelSetId, subscriber, applicationId;
        int sequence;
    }

    final XsiState st;
    final String id, channelSetId, userId;
    final Socket socket;
    final OutputStream out;
    final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    volatile boolean open = true;
    int eventResponses;

    private XsiChannel(XsiState st, String channelSetId, String userId, Socket socket, OutputStream out) {
        this.st = st;
        this.id = UUID.randomUUID().toString();
        this.channelSetId = channelSetId;
        this.userId = userId;
        this.socket = socket;
        this.out = out;
    }

    /** Serves a channel request on its connection until either side closes it. */
    static void serve(XsiState st, XsiStandIn.Request r, Socket socket, InputStream in, OutputStream out) throws IOException {
        XsiChannel c;
        synchronized (st) {
            XsiStandIn.authenticate(st, r);
            if (r.user == null) {
                XsiStandIn.write(out, XsiStandIn.unauthorized());
                return;
            }
            String setId = null;
            String expires = "3600";
            try {
                Element body = XsiState.parse(r.body).getDocumentElement();
                setId = XsiState.text(body, "channelSetId");
                if (XsiState.text(body, "expires") != null) {
                    expires = XsiState.text(body, "expires");
                }
            } catch (Exception e) {
                // no channelSetId: answered below
            }
            if (setId == null) {
                XsiStandIn.write(out, XsiStandIn.error(400, "Channel request without channelSetId", 4005));
                return;
            }
            c = new XsiChannel(st, setId, r.user.id, socket, out);
            st.channels.add(c);
            c.queue.add(XsiState.DECL + "<Channel xmlns=\"" + XsiState.NS + "\">" + XsiState.el("channelId", c.id)
                    + XsiState.el("channelSetId", setId) + "<priority>1</priority><weight>50</weight>"
                    + XsiState.el("expires", expires) + "</Channel>");
        }
        Thread writer = new Thread(c, "channel-" + c.id);
        writer.setDaemon(true);
        writer.start();
        try {
            while (in.read() >= 0) {
                // the client sends nothing more on this connection
            }
        } catch (IOException e) {
            // closed
        }
        c.close();
    }

    /**
     * Writes the queued documents as HTTP chunks, one at a time and a little apart, so the app's reader
     * cuts each one whole. A heartbeat waits for a quiet second: the reader would cut an unread event
     * together with a heartbeat behind it.
     */
    @Override
    public void run() {
        try {
            out.write("HTTP/1.1 200 OK\r\nContent-Type: application/xml;charset=UTF-8\r\nTransfer-Encoding: chunked\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            long lastWrite = 0;
            while (open) {
                String doc = queue.poll(1, TimeUnit.SECONDS);
                if (doc == null) {
                    continue;
                }
                if (doc.equals(HEARTBEAT)) {
                    Thread.sleep(Math.max(0, lastWrite + 1000 - System.currentTimeMillis()));
                }
                byte[] data = doc.getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                chunk.write((Integer.toHexString(data.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                chunk.write(data);
                chunk.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.write(chunk.toByteArray());
                out.flush();
                lastWrite = System.currentTimeMillis();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // connection gone
        }
        close();
    }

    void close() {
        open = false;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (st) {
            st.channels.remove(this);
            boolean setStillOpen = false;
            for (XsiChannel other : st.channels) {
                setStillOpen |= other.channelSetId.equals(channelSetId);
            }
            if (!setStillOpen) {
                st.subscriptions.removeIf(s -> s.channelSetId.equals(channelSetId));
            }
        }
    }

    /** Closes every channel, as a server restart would. */
    static void closeAll(XsiState st) {
        synchronized (st) {
            for (XsiChannel c : new ArrayList<>(st.channels)) {
                c.close();
            }
            st.subscriptions.clear();
        }
    }

    // ---- channel requests -----------------------------------------------------------------------

    /** PUT channel/{id}/heartbeat, POST channel/eventresponse, POST user/{id} (segments after v2.0). */
    static XsiStandIn.Response handle(XsiState st, XsiStandIn.Request r, List<String> s) {
        if (r.user == null) {
            return XsiStandIn.unauthorized();
        }
        if (s.size() == 3 && s.get(0).equals("channel") && s.get(2).equals("heartbeat") && r.method.equals("PUT")) {
            XsiChannel c = find(st, s.get(1));
            if (c == null) {
                return XsiStandIn.error(404, "Channel does not exist on this system", 1201);
            }
            c.queue.add(HEARTBEAT);
            return XsiStandIn.ok();
        }
        if (s.size() == 2 && s.get(0).equals("channel") && s.get(1).equals("eventresponse") && r.method.equals("POST")) {
            String eventId = null;
            try {
                eventId = XsiState.text(XsiState.parse(r.body).getDocumentElement(), "eventID");
            } catch (Exception e) {
                // answered below
            }
            if (eventId == null) {
                return XsiStandIn.error(400, "Event response without eventID", 4005);
            }
            // The eventID here only has to be present. Each acknowledgement just adds one to
            // eventResponses on every channel of the user, and no record of sent events is kept,
            // so an event that is never acknowledged is simply left alone. A real XSI-Events
            // server, unlike this stub, sends an event again when no response arrives for it.
            for (XsiChannel c : st.channels) {
                if (c.userId.equals(r.user.id)) {
                    c.eventResponses++;
                }
            }
            return XsiStandIn.ok();
        }
        if (s.size() == 2 && s.get(0).equals("user") && r.method.equals("POST")) {
            return subscribe(st, r, s.get(1));
        }
        return XsiStandIn.error(404, "Not found", 4008);
    }

    private static XsiChannel find(XsiState st, String channelId) {
        for (XsiChannel c : st.channels) {
            if (c.id.equals(channelId) && c.open) {
                return c;
            }
        }
        return null;
    }

    private static XsiStandIn.Response subscribe(XsiState st, XsiStandIn.Request r, String target) {
        Subscription sub = new Subscription();
        try {
            Element body = XsiState.parse(r.body).getDocumentElement();
            sub.event = XsiState.text(body, "event");
            sub.channelSetId = XsiState.text(body, "channelSetId");
            sub.applicationId = XsiState.text(body, "applicationId");
        } catch (Exception e) {
            return XsiStandIn.error(400, "Invalid subscription request", 4005);
        }
        if (sub.event == null || !PACKAGES.contains(sub.event)) {
            return XsiStandIn.error(400, "Unknown event package " + sub.event, 4005);
        }
        boolean setOpen = false;
        for (XsiChannel c : st.channels) {
            setOpen |= c.channelSetId.equals(sub.channelSetId) && c.userId.equals(r.user.id) && c.open;
        }
        if (!setOpen) {
            return XsiStandIn.error(404, "Channel Set not found", 110842);
        }
        if (sub.event.equals("Call Center Monitoring")) {
            XsiState.CallCenter cc = st.callCenters.get(target);
            if (cc == null) {
                return XsiStandIn.error(404, "User not found", 100003);
            }
            if (!cc.agents.containsKey(r.user.id)) {
                return XsiStandIn.error(403, "Unauthorized request", 100004);
            }
            sub.key = cc.id;
        } else {
            XsiState.User t = st.user(target);
            if (t == null) {
                return XsiStandIn.error(404, "User not found", 100003);
            }
            if (t.virtual) {
                return XsiStandIn.error(400, "User is a virtual subscriber", 100015);
            }
            if (sub.event.equals("Do Not Disturb") && t.doc("Do Not Disturb") == null) {
                return XsiStandIn.error(400, "User is not assigned the Do Not Disturb service", 110690);
            }
            if (sub.event.equals("Personal Assistant") && t.doc("Personal Assistant") == null) {
                return XsiStandIn.error(400, "User is not assigned the Personal Assistant service", 111050);
            }
            sub.key = t.id;
        }
        sub.id = UUID.randomUUID().toString();
        sub.target = target;
        sub.subscriber = r.login;
        st.subscriptions.removeIf(o -> o.channelSetId.equals(sub.channelSetId) && o.event.equals(sub.event) && o.key.equalsIgnoreCase(sub.key));
        st.subscriptions.add(sub);
        sendCurrentState(st, sub);
        return XsiStandIn.Response.xml(200, XsiState.DECL + "<Subscription xmlns=\"" + XsiState.NS + "\">"
                + XsiState.el("subscriptionId", sub.id) + "<expires>120</expires></Subscription>");
    }

    /** The first event of a subscription: the target's current state. */
    private static void sendCurrentState(XsiState st, Subscription sub) {
        switch (sub.event) {
            case "Basic Call":
            case "Standard Call":
                send(st, sub, "CallSubscriptionEvent", callSubscriptionData(st, sub.key));
                break;
            case "Do Not Disturb":
                send(st, sub, "DoNotDisturbEvent", dndData(st.user(sub.key)));
                break;
            case "Personal Assistant":
                send(st, sub, "PersonalAssistantEvent", paData(st.user(sub.key)));
                break;
            case "Voice Mail Message Summary":
                send(st, sub, "VoiceMailMessageSummaryEvent", voicemailData(st.user(sub.key)));
                break;
            default:
                send(st, sub, "CallCenterMonitoringEvent", callCenterData(st, st.callCenters.get(sub.key)));
                break;
        }
    }

    // ---- publishing -------------------------------------------------------------------------

    /** Sends an event about key (a user or call center id) to its subscribers of the given packages. */
    static void publish(XsiState st, String key, Set<String> packages, String type, String data) {
        for (Subscription sub : st.subscriptions) {
            if (sub.key.equalsIgnoreCase(key) && packages.contains(sub.event)) {
                send(st, sub, type, data);
            }
        }
    }

    /** Announces the user's hook status to his Basic Call subscribers when it changed. */
    static void hookStatus(XsiState st, String userId) {
        String now = st.hook(userId);
        if (!now.equals(st.hookStatus.getOrDefault(userId, "On-Hook"))) {
            st.hookStatus.put(userId, now);
            publish(st, userId, Set.of("Basic Call"), "HookStatusEvent", XsiState.el("xsi:hookStatus", now));
        }
    }

    private static void send(XsiState st, Subscription sub, String type, String data) {
        for (XsiChannel c : st.channels) {
            if (c.open && c.channelSetId.equals(sub.channelSetId)) {
                String doc = XsiState.DECL + "<xsi:Event xsi1:type=\"xsi:SubscriptionEvent\" xmlns:xsi=\"" + XsiState.NS
                        + "\" xmlns:xsi1=\"" + XsiState.XSI + "\">"
                        + XsiState.el("xsi:eventID", UUID.randomUUID().toString())
                        + XsiState.el("xsi:sequenceNumber", ++sub.sequence)
                        + XsiState.el("xsi:userId", sub.subscriber)
                        + XsiState.el("xsi:externalApplicationId", sub.applicationId)
                        + XsiState.el("xsi:subscriptionId", sub.id)
                        + XsiState.el("xsi:channelId", c.id)
                        + XsiState.el("xsi:targetId", sub.target)
                        + "<xsi:eventData xsi1:type=\"xsi:" + type + "\">" + data + "</xsi:eventData></xsi:Event>";
                c.queue.add(ascii(doc));
                return;
            }
        }
    }

    /** Non-ASCII characters as character references: the app decodes each 100-byte read on its own. */
    private static String ascii(String doc) {
        StringBuilder b = new StringBuilder();
        doc.codePoints().forEach(cp -> {
            if (cp < 128) {
                b.append((char) cp);
            } else {
                b.append("&#").append(cp).append(';');
            }
        });
        return b.toString();
    }

    // ---- event data -------------------------------------------------------------------------

    static String callData(XsiState.Call c) {
        return "<xsi:call>" + XsiState.callXml(c, "xsi:") + "</xsi:call>";
    }

    static String callSubscriptionData(XsiState st, String userId) {
        StringBuilder b = new StringBuilder(XsiState.el("xsi:hookStatus", st.hook(userId))).append("<xsi:calls>");
        for (XsiState.Call c : st.callsOf(userId)) {
            b.append(callData(c));
        }
        return b.append("</xsi:calls>").toString();
    }

    static String dndData(XsiState.User u) {
        Element dnd = u.doc("Do Not Disturb");
        return XsiState.el("xsi:active", "true".equals(XsiState.text(dnd, "active")))
                + XsiState.el("xsi:ringSplash", "true".equals(XsiState.text(dnd, "ringSplash")));
    }

    static String paData(XsiState.User u) {
        Element pa = u.doc("Personal Assistant");
        StringBuilder b = new StringBuilder("<xsi:info>");
        for (String name : new String[] {"presence", "enableTransferToAttendant", "attendantNumber", "ringSplash",
                "enableExpirationTime", "expirationTime"}) {
            b.append(XsiState.el("xsi:" + name, XsiState.text(pa, name)));
        }
        return b.append("</xsi:info>").toString();
    }

    static String voicemailData(XsiState.User u) {
        int unread = 0;
        for (XsiState.Voicemail v : u.voicemails) {
            unread += v.read ? 0 : 1;
        }
        return "<xsi:voiceMailMessageSummary><xsi:summary>" + XsiState.el("xsi:newMessages", unread)
                + XsiState.el("xsi:oldMessages", u.voicemails.size() - unread) + "</xsi:summary></xsi:voiceMailMessageSummary>";
    }

    /** Queue figures: staffed = joined and not signed out; idle = staffed, available and not on a call. */
    static String callCenterData(XsiState st, XsiState.CallCenter cc) {
        int staffed = 0, idle = 0, unavailable = 0;
        for (String agentId : cc.agents.keySet()) {
            if (!cc.agents.get(agentId).joined) {
                continue;
            }
            XsiState.User agent = st.user(agentId);
            String acd = agent == null ? null : XsiState.text(agent.docs.get(XsiActions.CALL_CENTER), "agentACDState");
            if (acd == null) {
                acd = "Available";
            }
            if (acd.equals("Sign-Out")) {
                continue;
            }
            staffed++;
            if (acd.equals("Unavailable")) {
                unavailable++;
            } else if (acd.equals("Available") && st.callsOf(agentId).isEmpty()) {
                idle++;
            }
        }
        return "<xsi:monitoringStatus>"
                + "<xsi:averageHandlingTime>" + XsiState.el("xsi:value", cc.averageHandlingTime) + "</xsi:averageHandlingTime>"
                + "<xsi:expectedWaitTime>" + XsiState.el("xsi:value", cc.expectedWaitTime) + "</xsi:expectedWaitTime>"
                + "<xsi:averageSpeedOfAnswer>" + XsiState.el("xsi:value", cc.averageSpeedOfAnswer) + "</xsi:averageSpeedOfAnswer>"
                + "<xsi:longestWaitTime>" + XsiState.el("xsi:value", cc.longestWaitTime) + "</xsi:longestWaitTime>"
                + "<xsi:numCallsInQueue>" + XsiState.el("xsi:value", cc.queuedCalls) + "</xsi:numCallsInQueue>"
                + XsiState.el("xsi:numAgentsAssigned", cc.agents.size())
                + XsiState.el("xsi:numAgentsStaffed", staffed)
                + XsiState.el("xsi:numStaffedAgentsIdle", idle)
                + XsiState.el("xsi:numStaffedAgentsUnavailable", unavailable)
                + "</xsi:monitoringStatus>";
    }
}
