// Stands in for the provider's presence service BlueCloud (https://bluecloud.provider-a.example/api/v1,
// the API the project defined for the client BluePosition/BlueCloud): contacts with their features,
// presence derived from the stand-in's calls, the extended presence and the calendar, calendar
// appointments and the MEX zone.
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.XsiStandIn.Request;
import standin.XsiStandIn.Response;
import standin.XsiState.Appointment;
import standin.XsiState.Contact;

final class XsiBlueCloud {
    static final String[] CODES = {"Idle", "Lunch", "Meeting", "ExternalMeeting", "Left", "CustomerVisit",
            "OnlyImportantInterruptions", "Sick", "Dnd"};
    private static final Pattern CODE = Pattern.compile("\"Code\"\\s*:\\s*(-?\\d+)");
    private static final Pattern END_TIME = Pattern.compile("\"EndTime\"\\s*:\\s*(null|\"([^\"]*)\")");
    private static final Pattern ZONE = Pattern.compile("\"Zone\"\\s*:\\s*\"([^\"]*)\"");

    final XsiState st;

    XsiBlueCloud(XsiState st) {
        this.st = st;
    }

    /** Segments after /api/v1; the caller holds the state lock. */
    Response handle(Request r, List<String> s) {
        if (r.user == null) {
            return message(401, "Invalid username or password");
        }
        if (s.size() == 1 && s.get(0).equals("contacts") && r.is("GET")) {
            List<String> list = new ArrayList<>();
            for (Contact c : st.contacts) {
                list.add(contact(c));
            }
            return Response.json(200, "[" + String.join(",", list) + "]");
        }
        if (s.size() != 3 || !s.get(0).equals("contacts")) {
            return message(404, "Not found");
        }
        Contact c = null;
        for (Contact k : st.contacts) {
            if (k.id.equals(s.get(1))) {
                c = k;
            }
        }
        if (c == null) {
            return message(404, "Unknown contact Id " + s.get(1));
        }
        boolean own = c.userId.equalsIgnoreCase(r.user.id);
        switch (s.get(2) + " " + r.method) {
            case "presence GET":
                return Response.json(200, presence(c));
            case "presence PUT":
                if (!own) {
                    return message(403, "Only the caller's own presence can be set");
                }
                return putPresence(r, c);
            case "calendar GET":
                return Response.json(200, calendar(c));
            case "mex GET":
                return Response.json(200, mex(c));
            case "mex PUT":
                if (!own) {
                    return message(403, "Only the caller's own MEX zone can be set");
                }
                if (!c.jobPrivatePresence) {
                    return message(403, "JobPrivatePresence is not enabled for this contact");
                }
                Matcher zone = ZONE.matcher(r.body);
                if (!zone.find() || !(zone.group(1).equals("Private") || zone.group(1).equals("Job"))) {
                    return message(400, "Zone must be Private or Job");
                }
                c.zone = zone.group(1);
                return Response.json(200, mex(c));
            default:
                return message(404, "Not found");
        }
    }

    private Response putPresence(Request r, Contact c) {
        Matcher code = CODE.matcher(r.body);
        if (!code.find()) {
            return message(400, "Code is missing");
        }
        int value = Integer.parseInt(code.group(1));
        if (value < 0 || value >= CODES.length) {
            return message(400, "Code must be 0 to 8");
        }
        long end = 0;
        Matcher endTime = END_TIME.matcher(r.body);
        if (endTime.find() && endTime.group(2) != null) {
            SimpleDateFormat f = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            f.setLenient(false);
            try {
                end = f.parse(endTime.group(2)).getTime();
            } catch (ParseException e) {
                return message(400, "EndTime must be MM-dd-yyyy HH:mm:ss");
            }
        }
        c.code = value;
        c.end = value == 0 ? 0 : end;
        return Response.json(200, presence(c));
    }

    static Response message(int status, String text) {
        return Response.json(status, "{\"Message\":" + XsiState.q(text) + "}");
    }

    private static String contact(Contact c) {
        return "{\"Id\":" + XsiState.q(c.id) + ",\"ScaleUserId\":" + XsiState.q(c.userId) + ",\"AvailableFeatures\":["
                + feature("CalendarPresence", c.calendarPresence) + "," + feature("CallPresence", c.callPresence) + ","
                + feature("ExtendedPresence", c.extendedPresence) + "," + feature("JobPrivatePresence", c.jobPrivatePresence) + "]}";
    }

    private static String feature(String name, boolean enabled) {
        return "{\"Name\":\"" + name + "\",\"Enabled\":" + enabled + "}";
    }

    /**
     * First match wins: a call in progress, the user's Do Not Disturb, an extended presence not yet
     * ended, an appointment now, else idle.
     */
    String presence(Contact c) {
        long now = System.currentTimeMillis();
        String busy = "Idle", idleAt = null, details = null, source = null;
        XsiState.User u = st.user(c.userId);
        if (!st.callsOf(c.userId).isEmpty()) {
            busy = "Busy";
            source = "Call";
        } else if (u != null && "true".equals(XsiState.text(u.doc("Do Not Disturb"), "active"))) {
            busy = "Busy";
            source = "DND";
        } else if (c.code > 0 && (c.end == 0 || c.end > now)) {
            busy = "Busy";
            source = "Extended";
            details = CODES[c.code];
            idleAt = c.end == 0 ? null : time(c.end, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        } else {
            for (Appointment a : c.appointments) {
                if (a.start <= now && now < a.end) {
                    busy = "Busy";
                    source = "Calendar";
                    idleAt = time(a.end, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    break;
                }
            }
        }
        return "{\"ContactId\":" + XsiState.q(c.id) + ",\"BusyState\":" + XsiState.q(busy) + ",\"ExpectedIdleTime\":"
                + XsiState.q(idleAt) + ",\"Details\":" + XsiState.q(details) + ",\"Source\":" + XsiState.q(source) + "}";
    }

    /** Today's (UTC) and later appointments, oldest first. */
    private static String calendar(Contact c) {
        long today = System.currentTimeMillis() / 86_400_000L * 86_400_000L;
        List<String> list = new ArrayList<>();
        c.appointments.stream().filter(a -> a.end >= today).sorted((x, y) -> Long.compare(x.start, y.start))
                .forEach(a -> list.add("{\"StartTime\":" + XsiState.q(time(a.start, "yyyy-MM-dd'T'HH:mm:ss"))
                        + ",\"EndTime\":" + XsiState.q(time(a.end, "yyyy-MM-dd'T'HH:mm:ss"))
                        + ",\"Subject\":" + XsiState.q(a.subject) + ",\"BusyState\":" + a.busyState + "}"));
        return "{\"ContactId\":" + XsiState.q(c.id) + ",\"Appointments\":[" + String.join(",", list) + "]}";
    }

    private static String mex(Contact c) {
        return "{\"ContactId\":" + XsiState.q(c.id) + ",\"Zone\":" + XsiState.q(c.zone) + "}";
    }

    private static String time(long millis, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
