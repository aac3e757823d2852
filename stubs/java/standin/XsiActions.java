// Stands in for the XSI-Actions REST interface of the telephony application server
// (/com.broadsoft.xsi-actions/v2.0/...): services, profile, portal password, push registrations,
// enterprise directory, call logs, voicemail, every service's settings document (GET answers it,
// PUT merges the elements it carries; remote office and call forwarding refuse to be active without
// a number), Anywhere locations, PA exclusion and call-to numbers,
// call-center membership, and the call commands that drive the stand-in's calls.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.XsiStandIn.Request;
import standin.XsiStandIn.Response;
import standin.XsiState.Call;
import standin.XsiState.User;

final class XsiActions {
    static final String CALL_CENTER = "services/CallCenter";
    static final int PAGE = 50;
    /**
     * The policy of AccountChangePasswordActivity.checkPassword; the password must also not contain
     * the user name, and the server refuses the current password again.
     */
    static final String PASSWORD_POLICY = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&*()_+=\\[{\\]};:<>|./?,\\'\"-]).{6,60})";
    static final String OPEN = " xmlns=\"" + XsiState.NS + "\">";
    /** Services the server refuses to have active without their number. */
    static final Map<String, String> NUMBER_WHEN_ACTIVE = Map.of("RemoteOffice", "remoteOfficeNumber",
            "CallForwardingAlways", "forwardToPhoneNumber", "CallForwardingBusy", "forwardToPhoneNumber",
            "CallForwardingNoAnswer", "forwardToPhoneNumber", "CallForwardingNotReachable", "forwardToPhoneNumber");

    final XsiState st;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "answer");
        t.setDaemon(true);
        return t;
    });

    XsiActions(XsiState st) {
        this.st = st;
    }

    /** Segments after /com.broadsoft.xsi-actions/v2.0; the caller holds the state lock. */
    Response handle(Request r, List<String> s) {
        if (r.user == null) {
            return XsiStandIn.unauthorized();
        }
        if (s.size() == 3 && s.get(0).equals("callcenter") && s.get(2).equalsIgnoreCase("profile") && r.is("GET")) {
            return callCenterProfile(r, s.get(1));
        }
        if (s.size() < 3 || !s.get(0).equals("user")) {
            return notFound();
        }
        User u = st.user(s.get(1));
        if (u == null) {
            return XsiStandIn.error(404, "User not found", 100003);
        }
        if (u != r.user) {
            return XsiStandIn.error(403, "Unauthorized request", 100004);
        }
        List<String> rest = s.subList(2, s.size());
        String path = String.join("/", rest);
        if (path.equalsIgnoreCase("services") && r.is("GET")) {
            return services(r, u);
        }
        if (path.equalsIgnoreCase("profile") && r.is("GET")) {
            return profile(r, u);
        }
        if (path.equalsIgnoreCase("profile/Password/Portal") && r.is("PUT")) {
            return password(r, u);
        }
        if (path.toLowerCase().startsWith("profile/pushnotificationregistrations")) {
            return push(r, u, rest);
        }
        if (path.equalsIgnoreCase("directories/enterprise") && r.is("GET")) {
            return directory(r);
        }
        if (path.equalsIgnoreCase("directories/CallLogs") && r.is("GET")) {
            return callLogs(r, u);
        }
        if (rest.get(0).equalsIgnoreCase("voicemessagingmessages")) {
            return voicemail(r, u, rest);
        }
        if (rest.get(0).equals("calls")) {
            return calls(r, u, rest);
        }
        if (path.equalsIgnoreCase(CALL_CENTER)) {
            return callCenter(r, u);
        }
        return settings(r, u, rest);
    }

    static Response notFound() {
        return XsiStandIn.error(404, "Not found", 4008);
    }

    static Response badRequest(String summary) {
        return XsiStandIn.error(400, summary, 4005);
    }

    /** The document as XML, or as BadgerFish JSON when the request accepts JSON. */
    static Response answer(Request r, String xml) {
        if (!r.wantsJson()) {
            return Response.xml(200, xml);
        }
        try {
            return Response.json(200, XsiState.badgerFish(XsiState.parse(xml).getDocumentElement()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Response answer(Request r, Element doc) {
        return answer(r, XsiState.DECL + XsiState.xml(doc));
    }

    /** The request body's root element when it is named root, else null. */
    private Element body(Request r, String root) {
        try {
            Element e = XsiState.parse(r.body).getDocumentElement();
            XsiState.strip(e);
            return e.getTagName().equals(root) ? e : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Replaces (or adds) each child of target that the body carries, except the skipped ones. */
    private void merge(Element target, Element body, Set<String> skip) {
        for (Element c : XsiState.children(body)) {
            if (skip.contains(c.getTagName())) {
                continue;
            }
            Node copy = st.dom.importNode(c, true);
            Element old = XsiState.child(target, c.getTagName());
            if (old != null) {
                target.replaceChild(copy, old);
            } else {
                target.appendChild(copy);
            }
        }
    }

    // ---- user data ----------------------------------------------------------------------------

    private Response services(Request r, User u) {
        StringBuilder b = new StringBuilder(XsiState.DECL + "<Services" + OPEN);
        u.services.forEach((name, path) -> b.append("<service>").append(XsiState.el("name", name))
                .append(XsiState.el("uri", "/v2.0/user/" + u.id + "/" + path)).append("</service>"));
        return answer(r, b.append("</Services>").toString());
    }

    private Response profile(Request r, User u) {
        return answer(r, XsiState.DECL + "<Profile" + OPEN + "<details isEnterprise=\"true\">"
                + XsiState.el("userId", u.id) + XsiState.el("firstName", u.firstName) + XsiState.el("lastName", u.lastName)
                + XsiState.el("groupId", u.groupId) + XsiState.el("serviceProvider", u.serviceProvider)
                + XsiState.el("number", u.number) + XsiState.el("extension", u.extension) + "</details><additionalDetails>"
                + XsiState.el("mobile", u.mobile) + XsiState.el("emailAddress", u.email)
                + XsiState.el("department", u.department) + XsiState.el("title", u.title) + "</additionalDetails>"
                + XsiState.el("passwordExpiresDays", u.passwordExpiresDays) + XsiState.el("countryCode", u.countryCode)
                + "</Profile>");
    }

    private Response password(Request r, User u) {
        Element body = body(r, "Portal");
        if (body == null) {
            return badRequest("Invalid password change request");
        }
        String oldPassword = XsiState.text(body, "oldPassword");
        String newPassword = XsiState.text(body, "newPassword");
        if (oldPassword == null || !oldPassword.equals(u.password)) {
            return XsiStandIn.error(400, "The old password is not correct", 4810);
        }
        // The rules here are fixed to the app's own check. A BroadWorks server applies the
        // password rules its administrator configured, so it can accept or refuse passwords this
        // check treats the other way. The expiry reset to a fixed 90 days likewise comes from
        // those rules on a server.
        if (newPassword == null || !newPassword.matches(PASSWORD_POLICY) || newPassword.contains(r.login) || newPassword.equals(u.password)) {
            return XsiStandIn.error(400, "The new password does not meet the password policy", 4813);
        }
        u.password = newPassword;
        u.passwordExpiresDays = 90;
        return XsiStandIn.ok();
    }

    private Response push(Request r, User u, List<String> rest) {
        if (rest.size() == 3 && rest.get(2).equals("New") && r.is("POST")) {
            Element body = body(r, "PushNotificationRegistration");
            String id = body == null ? null : XsiState.text(body, "registrationId");
            if (id == null) {
                return badRequest("Invalid push notification registration");
            }
            u.pushRegistrations.removeIf(e -> id.equals(XsiState.text(e, "registrationId")));
            u.pushRegistrations.add((Element) st.dom.importNode(body, true));
            return XsiStandIn.ok();
        }
        if (rest.size() != 2 || !r.is("DELETE")) {
            return notFound();
        }
        String id = r.param("registrationId");
        if (!u.pushRegistrations.removeIf(e -> Objects.equals(XsiState.text(e, "registrationId"), id))) {
            return XsiStandIn.error(404, "Push notification registration not found", 4008);
        }
        return XsiStandIn.ok();
    }

    /** Pages of PAGE rows; userId= takes a pattern with '*' wildcards, "/i" at the end for any case. */
    private Response directory(Request r) {
        // Only the userId filter is applied here. Other search parameters of the XSI enterprise
        // directory, such as firstName, lastName or number, are ignored, so a query that uses only
        // them gets every directory row back.
        String filter = r.param("userId");
        List<User> rows = new ArrayList<>();
        for (User d : st.directory()) {
            if (filter == null || matches(d.id, filter)) {
                rows.add(d);
            }
        }
        int start = Math.max(1, r.intParam("start", 1));
        int from = Math.min(start - 1, rows.size());
        int to = Math.min(rows.size(), from + Math.max(1, r.intParam("results", PAGE)));
        StringBuilder b = new StringBuilder(XsiState.DECL + "<Enterprise" + OPEN)
                .append(XsiState.el("startIndex", start)).append(XsiState.el("numberOfRecords", to - from))
                .append(XsiState.el("totalAvailableRecords", rows.size())).append("<enterpriseDirectory>");
        for (User d : rows.subList(from, to)) {
            b.append("<directoryDetails><details>").append(XsiState.el("userId", d.id))
                    .append(XsiState.el("firstName", d.firstName)).append(XsiState.el("lastName", d.lastName))
                    .append(XsiState.el("groupId", d.groupId)).append(XsiState.el("number", d.number))
                    .append(XsiState.el("extension", d.extension)).append("</details><additionalDetails>")
                    .append(XsiState.el("mobile", d.mobile)).append(XsiState.el("emailAddress", d.email))
                    .append(XsiState.el("department", d.department)).append(XsiState.el("title", d.title))
                    .append("</additionalDetails></directoryDetails>");
        }
        return answer(r, b.append("</enterpriseDirectory></Enterprise>").toString());
    }

    static boolean matches(String value, String pattern) {
        boolean anyCase = pattern.endsWith("/i");
        String p = anyCase ? pattern.substring(0, pattern.length() - 2) : pattern;
        StringBuilder re = new StringBuilder();
        String[] parts = p.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(re.toString(), anyCase ? Pattern.CASE_INSENSITIVE : 0).matcher(value).matches();
    }

    private Response callLogs(Request r, User u) {
        StringBuilder b = new StringBuilder(XsiState.DECL + "<CallLogs" + OPEN);
        for (String type : new String[] {"placed", "received", "missed"}) {
            b.append('<').append(type).append('>');
            u.callLogs.stream().filter(l -> l.type.equals(type)).sorted((x, y) -> Long.compare(y.time, x.time))
                    .forEach(l -> b.append("<callLogsEntry>").append(XsiState.el("countryCode", l.countryCode))
                            .append(XsiState.el("phoneNumber", l.number))
                            .append(XsiState.el("name", l.name == null ? "Unavailable" : l.name))
                            .append(XsiState.el("time", XsiState.bwTime(l.time)))
                            .append(XsiState.el("callLogId", l.id)).append("</callLogsEntry>"));
            b.append("</").append(type).append('>');
        }
        return answer(r, b.append("</CallLogs>").toString());
    }

    // ---- voicemail ----------------------------------------------------------------------------

    private Response voicemail(Request r, User u, List<String> rest) {
        if (rest.size() == 1 && r.is("GET")) {
            StringBuilder b = new StringBuilder(XsiState.DECL + "<VoiceMessagingMessages" + OPEN + "<messageInfoList>");
            u.voicemails.stream().sorted((x, y) -> Long.compare(y.time, x.time)).forEach(v -> b.append(messageInfo(u, v)));
            return answer(r, b.append("</messageInfoList></VoiceMessagingMessages>").toString());
        }
        if (rest.size() < 2) {
            return notFound();
        }
        String a = rest.get(1);
        if (rest.size() == 2 && r.is("PUT") && (a.equals("MarkAllAsRead") || a.equals("MarkAllAsUnread"))) {
            u.voicemails.forEach(v -> v.read = a.equals("MarkAllAsRead"));
            voicemailChanged(u);
            return XsiStandIn.ok();
        }
        XsiState.Voicemail v = u.voicemails.stream().filter(x -> x.id.equals(a)).findFirst().orElse(null);
        if (v == null) {
            return XsiStandIn.error(404, "Voice message not found", 4008);
        }
        if (rest.size() == 2 && r.is("GET")) {
            String[] audio = st.audio.get(v.audio);
            return answer(r, XsiState.DECL + "<VoiceMessage" + OPEN + messageInfo(u, v) + "<messageMediaContent>"
                    + XsiState.el("description", v.id + "." + audio[0].toLowerCase()) + XsiState.el("mediaType", audio[0])
                    + XsiState.el("content", audio[1]) + "</messageMediaContent></VoiceMessage>");
        }
        if (rest.size() == 2 && r.is("DELETE")) {
            u.voicemails.remove(v);
            voicemailChanged(u);
            return XsiStandIn.ok();
        }
        if (rest.size() == 3 && r.is("PUT") && (rest.get(2).equals("MarkAsRead") || rest.get(2).equals("MarkAsUnread"))) {
            v.read = rest.get(2).equals("MarkAsRead");
            voicemailChanged(u);
            return XsiStandIn.ok();
        }
        return notFound();
    }

    private static String messageInfo(User u, XsiState.Voicemail v) {
        return "<messageInfo>" + XsiState.el("duration", v.duration) + "<callingPartyInfo>"
                + XsiState.el("name", v.name == null ? "Unavailable" : v.name) + XsiState.el("address", v.address)
                + XsiState.el("userId", v.userId) + "</callingPartyInfo>" + XsiState.el("time", v.time)
                + XsiState.el("messageId", "/v2.0/user/" + u.id + "/voicemessagingmessages/" + v.id)
                + (v.read ? "<read/>" : "") + (v.urgent ? "<urgent/>" : "") + (v.confidential ? "<confidential/>" : "")
                + "</messageInfo>";
    }

    private void voicemailChanged(User u) {
        XsiChannel.publish(st, u.id, Set.of("Voice Mail Message Summary"), "VoiceMailMessageSummaryEvent", XsiChannel.voicemailData(u));
    }

    // ---- settings -----------------------------------------------------------------------------

    private Response settings(Request r, User u, List<String> rest) {
        for (int i = 1; i < rest.size(); i++) {
            String base = String.join("/", rest.subList(0, i));
            List<String> after = rest.subList(i + 1, rest.size());
            if (rest.get(i).equals("Location")) {
                return location(r, u, base, after);
            }
            if (rest.get(i).equalsIgnoreCase("exclusionnumber")) {
                return exclusionNumber(r, u, base, after);
            }
            if (rest.get(i).equals("AssignedCallToNumbers") && after.isEmpty() && r.is("PUT")) {
                return assignCallToNumbers(r, u, base);
            }
        }
        Element doc = u.docs.get(String.join("/", rest));
        if (doc == null) {
            return notFound();
        }
        if (r.is("GET")) {
            return answer(r, doc);
        }
        if (!r.is("PUT")) {
            return notFound();
        }
        Element body = body(r, doc.getTagName());
        if (body == null) {
            return badRequest("Expected a " + doc.getTagName() + " document");
        }
        String numberField = NUMBER_WHEN_ACTIVE.get(doc.getTagName());
        if (numberField != null && "true".equals(afterPut(doc, body, "active"))
                && XsiState.digits(afterPut(doc, body, numberField)).isEmpty()) {
            return badRequest("A " + numberField + " is required while the service is active");
        }
        merge(doc, body, Set.of());
        if (doc.getTagName().equals("DoNotDisturb")) {
            XsiChannel.publish(st, u.id, Set.of("Do Not Disturb"), "DoNotDisturbEvent", XsiChannel.dndData(u));
        } else if (doc.getTagName().equals("PersonalAssistant")) {
            XsiChannel.publish(st, u.id, Set.of("Personal Assistant"), "PersonalAssistantEvent", XsiChannel.paData(u));
        }
        return XsiStandIn.ok();
    }

    /** A field's text once the PUT body is merged into the document. */
    private static String afterPut(Element doc, Element body, String name) {
        return XsiState.child(body, name) != null ? XsiState.text(body, name) : XsiState.text(doc, name);
    }

    /** BroadWorks Anywhere: POST base/Location adds one; GET/PUT/DELETE base/Location/{n}. */
    private Response location(Request r, User u, String base, List<String> after) {
        Element anywhere = u.docs.get(base);
        if (anywhere == null || !anywhere.getTagName().equals("BroadWorksAnywhere")) {
            return notFound();
        }
        Element locations = XsiState.child(anywhere, "locations");
        if (locations == null) {
            locations = (Element) anywhere.appendChild(st.dom.createElement("locations"));
        }
        if (after.isEmpty()) {
            if (!r.is("POST")) {
                return notFound();
            }
            Element body = body(r, "BroadWorksAnywhereLocation");
            String number = body == null ? null : XsiState.text(body, "phoneNumber");
            if (number == null) {
                return badRequest("A location needs a phoneNumber");
            }
            for (Element l : XsiState.children(locations)) {
                if (number.equals(XsiState.text(l, "phoneNumber"))) {
                    return badRequest("The location " + number + " already exists");
                }
            }
            Element location = st.dom.createElement("location");
            merge(location, body, Set.of("locationUri"));
            location.appendChild(XsiState.text(st.dom, "locationUri", st.newLocationUri(u, base)));
            locations.appendChild(location);
            return XsiStandIn.ok();
        }
        Element location = null;
        for (Element l : XsiState.children(locations)) {
            String uri = XsiState.text(l, "locationUri");
            if (after.size() == 1 && uri != null && uri.endsWith("/Location/" + after.get(0))) {
                location = l;
            }
        }
        if (location == null) {
            return XsiStandIn.error(404, "Location not found", 4008);
        }
        if (r.is("GET")) {
            Element copy = st.dom.createElement("BroadWorksAnywhereLocation");
            for (Element c : XsiState.children(location)) {
                copy.appendChild(c.cloneNode(true));
            }
            return answer(r, copy);
        }
        if (r.is("DELETE")) {
            locations.removeChild(location);
            return XsiStandIn.ok();
        }
        Element body = r.is("PUT") ? body(r, "BroadWorksAnywhereLocation") : null;
        if (body == null) {
            return badRequest("Expected a BroadWorksAnywhereLocation document");
        }
        merge(location, body, Set.of("locationUri"));
        return XsiStandIn.ok();
    }

    /** Personal Assistant: POST base/exclusionnumber/ adds one; PUT/DELETE base/exclusionnumber/{number}. */
    private Response exclusionNumber(Request r, User u, String base, List<String> after) {
        if (u.docs.get(base) == null) {
            return notFound();
        }
        Element list = u.docs.get(base + "/exclusionnumberlist");
        if (list == null) {
            list = st.dom.createElement("PersonalAssistantExclusionNumberList");
            u.docs.put(base + "/exclusionnumberlist", list);
        }
        if (after.isEmpty()) {
            Element body = r.is("POST") ? body(r, "PersonalAssistantExclusionNumber") : null;
            String number = body == null ? null : XsiState.text(body, "number");
            if (number == null) {
                return badRequest("An exclusion number needs a number");
            }
            for (Element e : XsiState.children(list)) {
                if (number.equals(XsiState.text(e, "number"))) {
                    return badRequest("The exclusion number " + number + " already exists");
                }
            }
            Element entry = st.dom.createElement("exclusionNumber");
            merge(entry, body, Set.of());
            list.appendChild(entry);
            return XsiStandIn.ok();
        }
        Element entry = null;
        for (Element e : XsiState.children(list)) {
            if (after.get(0).equals(XsiState.text(e, "number"))) {
                entry = e;
            }
        }
        if (entry == null || after.size() != 1) {
            return XsiStandIn.error(404, "Exclusion number not found", 4008);
        }
        if (r.is("DELETE")) {
            list.removeChild(entry);
            return XsiStandIn.ok();
        }
        Element body = r.is("PUT") ? body(r, "PersonalAssistantExclusionNumber") : null;
        if (body == null) {
            return badRequest("Expected a PersonalAssistantExclusionNumber document");
        }
        merge(entry, body, Set.of());
        return XsiStandIn.ok();
    }

    private Response assignCallToNumbers(Request r, User u, String base) {
        Element pa = u.docs.get(base);
        Element body = body(r, "PersonalAssistantAssignedCallToNumbers");
        if (pa == null) {
            return notFound();
        }
        if (body == null || XsiState.child(body, "callToNumberList") == null) {
            return badRequest("Expected a PersonalAssistantAssignedCallToNumbers document with a callToNumberList");
        }
        merge(pa, body, Set.of());
        return XsiStandIn.ok();
    }

    /** The user's call-center settings with the list of call centers he is an agent of; PUT joins or leaves them. */
    private Response callCenter(Request r, User u) {
        Element doc = u.docs.get(CALL_CENTER);
        if (doc == null) {
            return notFound();
        }
        if (r.is("GET")) {
            Element copy = (Element) doc.cloneNode(true);
            Element list = st.dom.createElement("callCenterList");
            for (XsiState.CallCenter cc : st.callCenters.values()) {
                XsiState.Agent agent = cc.agents.get(u.id);
                if (agent != null) {
                    Element details = st.dom.createElement("callCenterDetails");
                    details.appendChild(XsiState.text(st.dom, "serviceUserId", cc.id));
                    details.appendChild(XsiState.text(st.dom, "phoneNumber", cc.number));
                    details.appendChild(XsiState.text(st.dom, "extension", cc.extension));
                    details.appendChild(XsiState.text(st.dom, "available", String.valueOf(agent.joined)));
                    details.appendChild(XsiState.text(st.dom, "isLogOffAllowed", String.valueOf(agent.logOffAllowed)));
                    list.appendChild(details);
                }
            }
            copy.appendChild(list);
            return answer(r, copy);
        }
        Element body = r.is("PUT") ? body(r, "CallCenter") : null;
        if (body == null) {
            return badRequest("Expected a CallCenter document");
        }
        Element list = XsiState.child(body, "callCenterList");
        List<Element> details = list == null ? List.of() : XsiState.children(list);
        for (Element d : details) {
            XsiState.CallCenter cc = st.callCenters.get(String.valueOf(XsiState.text(d, "serviceUserId")));
            XsiState.Agent agent = cc == null ? null : cc.agents.get(u.id);
            if (agent == null) {
                return badRequest("Not an agent of call center " + XsiState.text(d, "serviceUserId"));
            }
            if (!agent.logOffAllowed && !"true".equals(XsiState.text(d, "available"))) {
                return badRequest("Leaving call center " + cc.id + " is not allowed");
            }
        }
        for (Element d : details) {
            st.callCenters.get(XsiState.text(d, "serviceUserId")).agents.get(u.id).joined = "true".equals(XsiState.text(d, "available"));
        }
        merge(doc, body, Set.of("callCenterList"));
        for (XsiState.CallCenter cc : st.callCenters.values()) {
            if (cc.agents.containsKey(u.id)) {
                XsiChannel.publish(st, cc.id, Set.of("Call Center Monitoring"), "CallCenterMonitoringEvent", XsiChannel.callCenterData(st, cc));
            }
        }
        return XsiStandIn.ok();
    }

    private Response callCenterProfile(Request r, String id) {
        XsiState.CallCenter cc = st.callCenters.get(id);
        if (cc == null) {
            return XsiStandIn.error(404, "User not found", 100003);
        }
        return answer(r, XsiState.DECL + "<ACDProfile" + OPEN + "<serviceInstanceProfile>" + XsiState.el("name", cc.name)
                + XsiState.el("callingLineIdLastName", cc.name) + XsiState.el("phoneNumber", cc.number)
                + XsiState.el("extension", cc.extension) + "</serviceInstanceProfile>" + XsiState.el("type", cc.type)
                + "</ACDProfile>");
    }

    // ---- calls --------------------------------------------------------------------------------

    private Response calls(Request r, User u, List<String> rest) {
        if (rest.size() < 2) {
            return notFound();
        }
        String a = rest.get(1);
        if (rest.size() == 2 && a.equals("New") && r.is("POST")) {
            String address = r.param("address");
            if (XsiState.digits(address).isEmpty()) {
                return badRequest("Invalid address " + address);
            }
            Call c = dial(u, address);
            return answer(r, XsiState.DECL + "<CallStartInfo" + OPEN + XsiState.el("callId", c.id)
                    + XsiState.el("externalTrackingId", c.extTrackingId) + "</CallStartInfo>");
        }
        if (rest.size() == 2 && a.equalsIgnoreCase("hookstatus") && r.is("GET")) {
            return answer(r, XsiState.DECL + "<HookStatus" + OPEN + XsiState.el("hookStatus", st.hook(u.id)) + "</HookStatus>");
        }
        if (rest.size() == 2 && a.equals("Conference") && r.is("POST")) {
            return conference(r, u);
        }
        if (rest.size() == 2 && a.equals("Conference") && r.is("DELETE")) {
            return endConference(u);
        }
        Call c = st.calls.get(a);
        if (c == null || !c.userId.equals(u.id)) {
            return XsiStandIn.error(404, "Call not found", 4008);
        }
        if (rest.size() == 2 && r.is("DELETE")) {
            release(c, "localRelease");
            return XsiStandIn.ok();
        }
        if (!r.is("PUT") || rest.size() < 3 || rest.size() > 4 || (rest.size() == 4) != rest.get(2).equals("ConsultTransfer")) {
            return notFound();
        }
        boolean answered = "Active".equals(c.state) || "Held".equals(c.state) || "Remote Held".equals(c.state);
        switch (rest.get(2)) {
            case "Hold":
                if (!"Active".equals(c.state)) {
                    return badState();
                }
                hold(c);
                break;
            case "Talk":
                if (!"Held".equals(c.state)) {
                    return badState();
                }
                holdOthers(c.userId, c);
                retrieve(c);
                break;
            case "Record":
            case "PauseRecording":
            case "ResumeRecording":
            case "StopRecording":
                String refused = answered ? record(u, c, rest.get(2)) : "Endpoint state for call is not valid";
                if (refused != null) {
                    return XsiStandIn.error(400, refused, 100021);
                }
                break;
            case "BlindTransfer":
                String address = r.param("address");
                if (XsiState.digits(address).isEmpty()) {
                    return badRequest("Invalid address " + address);
                }
                if (!answered) {
                    return badState();
                }
                blindTransfer(c, address);
                break;
            case "ConsultTransfer":
                Call other = st.calls.get(rest.get(3));
                if (other == null || other == c || !other.userId.equals(u.id)) {
                    return XsiStandIn.error(404, "Call not found", 4008);
                }
                if (!answered || "Alerting".equals(other.state)) {
                    return badState();
                }
                consultTransfer(c, other);
                break;
            default:
                return notFound();
        }
        return XsiStandIn.ok();
    }

    private static Response badState() {
        return XsiStandIn.error(400, "Endpoint state for call is not valid", 100021);
    }

    private Call leg(String userId, String personality, User remote, String address) {
        Call c = new Call();
        int n = ++st.counter;
        c.id = "callhalf-" + n + ":0";
        c.extTrackingId = n + ":1";
        c.userId = userId;
        c.personality = personality;
        c.state = "Alerting";
        c.address = address;
        c.name = remote == null ? null : remote.name();
        c.remoteUserId = remote == null ? null : remote.id;
        c.startTime = System.currentTimeMillis();
        c.appearance = st.callsOf(userId).size() + 1;
        st.calls.put(c.id, c);
        return c;
    }

    private static void link(Call a, Call b) {
        a.peer = b;
        b.peer = a;
    }

    private Call live(Call c) {
        return c != null && st.calls.get(c.id) == c ? c : null;
    }

    private void publish(Call c, String type) {
        XsiChannel.publish(st, c.userId, XsiChannel.CALL_PACKAGES, type, XsiChannel.callData(c));
    }

    /** Runs a step a moment later (a phone answering), unless the state was reset meanwhile. */
    private void later(Runnable step) {
        int generation = st.generation;
        // In this stub every ringing call is answered by the far end 300 ms later. A real
        // BroadWorks call rings until the party answers or declines it, or it times out, so it can
        // also end unanswered.
        timer.schedule(() -> {
            synchronized (st) {
                if (st.generation == generation) {
                    step.run();
                }
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    /** calls/New: the user's call to address; a directory user there gets the other half. Both answer a moment later. */
    Call dial(User u, String address) {
        holdOthers(u.id, null);
        User callee = st.byNumber(address);
        Call a = leg(u.id, "Originator", callee, address);
        publish(a, "CallOriginatedEvent");
        Call b = null;
        if (callee != null && callee != u && !callee.virtual) {
            b = leg(callee.id, "Terminator", u, u.address());
            link(a, b);
            publish(b, "CallReceivedEvent");
            XsiChannel.hookStatus(st, callee.id);
        }
        XsiChannel.hookStatus(st, u.id);
        Call other = b;
        later(() -> {
            answer(a);
            if (other != null) {
                answer(other);
            }
        });
        return a;
    }

    /** A call to u from the number from (the part another caller plays). */
    Call incoming(User u, String from) {
        User caller = st.byNumber(from);
        Call b = leg(u.id, "Terminator", caller, from);
        publish(b, "CallReceivedEvent");
        Call a = null;
        if (caller != null && caller != u && !caller.virtual) {
            holdOthers(caller.id, null);
            a = leg(caller.id, "Originator", u, u.address());
            link(a, b);
            publish(a, "CallOriginatedEvent");
            XsiChannel.hookStatus(st, caller.id);
        }
        XsiChannel.hookStatus(st, u.id);
        Call other = a;
        later(() -> {
            answer(b);
            if (other != null) {
                answer(other);
            }
        });
        return b;
    }

    /** The other party hangs up every call of the user. */
    void releaseAll(User u) {
        for (Call c : st.callsOf(u.id)) {
            release(c, "remoteRelease");
        }
    }

    private void answer(Call c) {
        if (live(c) == null || !"Alerting".equals(c.state)) {
            return;
        }
        holdOthers(c.userId, c);
        c.state = "Active";
        c.answerTime = System.currentTimeMillis();
        String mode = recordingMode(st.user(c.userId));
        if ("always".equals(mode)) {
            c.recorded = true;
            c.recordingState = "Started";
            c.allowedRecordingControls = "pause";
        } else if ("on-demand".equals(mode)) {
            c.allowedRecordingControls = "record";
        }
        publish(c, "CallAnsweredEvent");
        XsiChannel.hookStatus(st, c.userId);
    }

    private void holdOthers(String userId, Call keep) {
        for (Call o : st.callsOf(userId)) {
            if (o != keep && "Active".equals(o.state) && !o.inConference) {
                hold(o);
            }
        }
    }

    private void hold(Call c) {
        c.state = "Held";
        publish(c, "CallHeldEvent");
        Call p = live(c.peer);
        if (p != null && "Active".equals(p.state)) {
            p.state = "Remote Held";
            publish(p, "CallRemoteHeldEvent");
        }
    }

    private void retrieve(Call c) {
        c.state = "Active";
        publish(c, "CallRetrievedEvent");
        Call p = live(c.peer);
        if (p != null && "Remote Held".equals(p.state)) {
            p.state = "Active";
            publish(p, "CallRemoteRetrievedEvent");
        }
    }

    /** Ends the call; the other half (if a directory user holds it) ends too, released by the other side. */
    private void release(Call c, String party) {
        if (live(c) == null) {
            return;
        }
        st.calls.remove(c.id);
        c.state = "Released";
        c.releaseTime = System.currentTimeMillis();
        c.releasingParty = party;
        publish(c, "CallReleasedEvent");
        User u = st.user(c.userId);
        if (u != null) {
            XsiState.LogEntry l = new XsiState.LogEntry();
            l.id = "log-" + (++st.counter);
            l.type = "Originator".equals(c.personality) ? "placed" : c.answerTime > 0 ? "received" : "missed";
            l.name = c.name;
            l.number = c.address;
            l.countryCode = u.countryCode;
            l.time = c.startTime;
            u.callLogs.add(0, l);
        }
        if (c.inConference) {
            conferenceLeft(c.userId);
        }
        XsiChannel.hookStatus(st, c.userId);
        Call p = live(c.peer);
        c.peer = null;
        if (p != null && p.peer == c) {
            p.peer = null;
            release(p, party.equals("localRelease") ? "remoteRelease" : "localRelease");
        }
    }

    private String record(User u, Call c, String command) {
        switch (command) {
            case "Record":
                if (!"record".equals(c.allowedRecordingControls)) {
                    return "Recording cannot be started on this call";
                }
                c.recorded = true;
                c.recordingState = "Started";
                c.allowedRecordingControls = "pause";
                publish(c, "CallRecordingStartedEvent");
                return null;
            case "PauseRecording":
                if (!"Started".equals(c.recordingState)) {
                    return "The call is not being recorded";
                }
                c.recordingState = "Paused";
                c.allowedRecordingControls = "resume";
                publish(c, "CallRecordingPausedEvent");
                return null;
            case "ResumeRecording":
                if (!"Paused".equals(c.recordingState)) {
                    return "The recording of the call is not paused";
                }
                c.recordingState = "Started";
                c.allowedRecordingControls = "pause";
                publish(c, "CallRecordingResumedEvent");
                return null;
            default:
                if (!"on-demand".equals(recordingMode(u)) || c.recordingState == null || "Stopped".equals(c.recordingState)) {
                    return "The recording of the call cannot be stopped";
                }
                c.recordingState = "Stopped";
                c.allowedRecordingControls = "record";
                publish(c, "CallRecordingStoppedEvent");
                return null;
        }
    }

    private static String recordingMode(User u) {
        return u == null ? null : XsiState.text(u.doc("Call Recording"), "recordingMode");
    }

    /** The user leaves the call; the other party now talks to address (and rings the directory user there). */
    private void blindTransfer(Call c, String address) {
        Call p = live(c.peer);
        User target = st.byNumber(address);
        if (p != null) {
            p.peer = null;
            c.peer = null;
        }
        release(c, "localRelease");
        if (p != null) {
            p.address = address;
            p.name = target == null ? null : target.name();
            p.remoteUserId = target == null ? null : target.id;
            if ("Remote Held".equals(p.state)) {
                p.state = "Active";
            }
            publish(p, "CallUpdatedEvent");
        }
        if (target != null && !target.virtual && (p == null || !target.id.equals(p.userId))) {
            User from = p == null ? null : st.user(p.userId);
            Call n = leg(target.id, "Terminator", from, from != null ? from.address() : c.address);
            if (from == null) {
                n.name = c.name;
            }
            if (p != null) {
                link(p, n);
            }
            publish(n, "CallReceivedEvent");
            XsiChannel.hookStatus(st, target.id);
            later(() -> answer(n));
        }
    }

    /** The user leaves both calls; their other parties now talk to each other. */
    private void consultTransfer(Call a, Call b) {
        Call pa = live(a.peer);
        Call pb = live(b.peer);
        a.peer = null;
        b.peer = null;
        if (pa != null) {
            pa.peer = null;
        }
        if (pb != null) {
            pb.peer = null;
        }
        release(a, "localRelease");
        release(b, "localRelease");
        if (pa != null) {
            connect(pa, b);
        }
        if (pb != null) {
            connect(pb, a);
        }
        if (pa != null && pb != null) {
            link(pa, pb);
        }
    }

    private void connect(Call p, Call to) {
        p.address = to.address;
        p.name = to.name;
        p.remoteUserId = to.remoteUserId;
        if ("Remote Held".equals(p.state)) {
            p.state = "Active";
        }
        publish(p, "CallUpdatedEvent");
    }

    private Response conference(Request r, User u) {
        List<Call> legs = new ArrayList<>();
        try {
            for (Element id : XsiState.elements(XsiState.parse(r.body).getDocumentElement(), "callId")) {
                Call c = st.calls.get(id.getTextContent().trim());
                if (c == null || !c.userId.equals(u.id)) {
                    return XsiStandIn.error(404, "Call not found", 4008);
                }
                if (!"Active".equals(c.state) && !"Held".equals(c.state)) {
                    return badState();
                }
                if (!legs.contains(c)) {
                    legs.add(c);
                }
            }
        } catch (Exception e) {
            return badRequest("Expected a Conference document");
        }
        if (legs.size() < 2) {
            return badRequest("A conference needs two calls");
        }
        for (Call c : legs) {
            c.inConference = true;
        }
        for (Call c : legs) {
            if ("Held".equals(c.state)) {
                retrieve(c);
            } else {
                publish(c, "CallUpdatedEvent");
            }
        }
        XsiChannel.publish(st, u.id, Set.of("Standard Call"), "ConferenceStartedEvent", conferenceData("Active", legs));
        return XsiStandIn.ok();
    }

    private Response endConference(User u) {
        List<Call> legs = new ArrayList<>();
        for (Call c : st.callsOf(u.id)) {
            if (c.inConference) {
                legs.add(c);
                c.inConference = false;
            }
        }
        if (legs.isEmpty()) {
            return badRequest("There is no conference");
        }
        XsiChannel.publish(st, u.id, Set.of("Standard Call"), "ConferenceReleasedEvent", conferenceData("Released", legs));
        for (Call c : legs) {
            release(c, "localRelease");
        }
        return XsiStandIn.ok();
    }

    /** A conference call ended: with one call left the conference is over. */
    private void conferenceLeft(String userId) {
        List<Call> legs = new ArrayList<>();
        for (Call c : st.callsOf(userId)) {
            if (c.inConference) {
                legs.add(c);
            }
        }
        if (legs.size() <= 1) {
            for (Call c : legs) {
                c.inConference = false;
                publish(c, "CallUpdatedEvent");
            }
            XsiChannel.publish(st, userId, Set.of("Standard Call"), "ConferenceReleasedEvent", conferenceData("Released", legs));
        }
    }

    private static String conferenceData(String state, List<Call> legs) {
        StringBuilder b = new StringBuilder("<xsi:conference>").append(XsiState.el("xsi:state", state))
                .append(XsiState.el("xsi:appearance", legs.isEmpty() ? 1 : legs.get(0).appearance))
                .append("<xsi:conferenceParticipantList>");
        for (Call c : legs) {
            b.append("<xsi:conferenceParticipant>").append(XsiState.el("xsi:callId", c.id)).append("</xsi:conferenceParticipant>");
        }
        return b.append("</xsi:conferenceParticipantList></xsi:conference>").toString();
    }
}
