/*
 * Exercises the main Settings list and the screens for do-not-disturb, caller-ID blocking, remote
 * office, call forwarding, simultaneous ring and Anywhere, checking each UI change against the
 * settings stored for USER. settings() signs in, opens the page and keeps its ListView in the
 * static list that status(), open() and back() all rely on, so each test calls it first.
 * Navigation repeats the platform's steps by hand: start() pauses the current screen and builds
 * the activity it launched, and back() finishes a screen and resumes main. Action helpers call
 * settle() so that writes reach the server before the next assertion. otherClientPuts() sends a
 * direct HTTP PUT to model a change made outside the app.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Settings: overview, DND, caller-ID blocking, forwarding, remote office, simultaneous ring, Anywhere (J29-J35). */
public class SettingsTest extends AppTest {

    /**
     * Set by settings() and replaced on each call; static so that the static helpers can share it.
     */
    static ListView list;

    /** Signs in and opens the Settings page once its states are loaded. */
    static void settings() throws Exception {
        MainActivity app = signIn();
        openPage(app, R.id.nav_settings);
        list = page(app, SettingsFragment.class).getListView();
        // The wait needs both the call-forwarding summary and the cached SRP and Anywhere objects,
        // so tests that open those screens start with them loaded.
        waitFor("the settings", () -> "Forward when not reachable is on".equals(status("Call forwarding"))
                && BroadworksSettings.mSRP != null && BroadworksSettings.mAnywhere != null);
    }

    /** The state a row of the Settings page shows. */
    static String status(String row) {
        int i = rowShowing(list, row);
        // Returns null when no row shows the label.
        return i < 0 ? null : ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.settings_fragment_row_status)).getText().toString();
    }

    /** Taps a row of the Settings page and returns the screen it opens. */
    static <T extends Activity> ActivityController<T> open(String row, Class<T> type) throws Exception {
        tapRow(list, row);
        // main is the MainActivity controller from AppTest, and the row's activity was started
        // from it.
        return start(main, type);
    }

    /** The screen the given one started last, as the platform starts it (the given one goes to the background). */
    static <T extends Activity> ActivityController<T> start(ActivityController<?> from, Class<T> type) throws Exception {
        // Pausing first matches the platform order, in which the launching screen pauses before
        // the new one is created.
        from.pause();
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        // Fails at once if the tap opened some other screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the recorded intent, so it receives the same extras that the
        // real launch would have.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        settle();
        return screen;
    }

    /** Leaves a screen back to the Settings page. */
    static void back(ActivityController<?> screen) {
        screen.get().finish();
        // Finishing a screen does not resume main by itself here, so main is resumed by hand
        // before the Settings page is read again.
        main.resume();
    }

    static void tap(ActivityController<?> screen, int id) throws Exception {
        screen.get().findViewById(id).performClick();
        settle();
    }

    static void type(ActivityController<?> screen, int id, String text) {
        ((EditText) screen.get().findViewById(id)).setText(text);
    }

    /** Types into a field and presses Enter. */
    static void enter(ActivityController<?> screen, int id, String text) throws Exception {
        type(screen, id, text);
        // Dispatching Enter is what commits the field; type() alone only changes the text, as the
        // refused-write test relies on.
        screen.get().findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    static void menu(ActivityController<?> screen, int item) throws Exception {
        shadowOf(screen.get()).clickMenuItem(item);
        settle();
    }

    static boolean checked(ActivityController<?> screen, int id) {
        return ((CompoundButton) screen.get().findViewById(id)).isChecked();
    }

    static String snackbar(ActivityController<?> screen) throws Exception {
        return snackbar(screen.get());
    }

    /** A service's settings as the stand-in stores them. */
    static JSONObject doc(String service) throws Exception {
        // For example, doc("RemoteOffice") reads
        // settings["services/RemoteOffice"]["RemoteOffice"]; the root repeats the service name.
        return user(USER).getJSONObject("settings").getJSONObject("services/" + service).getJSONObject(service);
    }

    static String stored(String service, String field) throws Exception {
        // Throws if the field is missing, and returns null only when the field has no "$" text.
        return doc(service).getJSONObject(field).optString("$", null);
    }

    /** An Anywhere location as the stand-in stores it, or null. */
    static JSONObject anywhereLocation(String number) throws Exception {
        // Scans the locations in order and returns the first whose phone number matches exactly.
        JSONArray all = doc("BroadWorksAnywhere").getJSONObject("locations").getJSONArray("location");
        for (int i = 0; i < all.length(); i++) {
            if (number.equals(all.getJSONObject(i).getJSONObject("phoneNumber").getString("$"))) return all.getJSONObject(i);
        }
        return null;
    }

    /** A change the user makes elsewhere (desk phone, web portal): another XSI client's PUT. */
    static void otherClientPuts(String service, String xml) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://xsi-pp.provider-a.example/com.broadsoft.xsi-actions/v2.0/user/"
                + USER + "/services/" + service).openConnection();
        c.setRequestMethod("PUT");
        // HTTP Basic credentials: "USER:PASSWORD" in UTF-8, Base64-encoded.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            // The body's root element is the service name in the xsi namespace, for example
            // <RemoteOffice xmlns=...><active>true</active></RemoteOffice>.
            o.write(("<" + service + " xmlns=\"http://schema.broadsoft.com/xsi\">" + xml + "</" + service + ">").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request, and 200 means the server accepted the
        // change.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void overviewListsEachServiceAndRedrawsOnRefresh() throws Exception {
        settings();
        // Starting states of the rows; the forwarding row is already checked by settings().
        assertEquals("Off", status("Do Not Disturb"));
        assertEquals("On", status("BroadWorks Anywhere"));
        assertEquals("Off", status("Remote Office"));
        assertEquals("Off", status("Simultaneous ring"));
        assertEquals("Off", status("Calling Line ID Delivery Blocking"));

        // A change from another client appears only after a refresh, and an active remote office
        // shows its number instead of On.
        otherClientPuts("RemoteOffice", "<active>true</active>");
        shadowOf(main.get()).clickMenuItem(R.id.action_refresh);
        waitFor("the remote office number", () -> "+4540506070".equals(status("Remote Office")));
    }

    @Test
    public void doNotDisturbSwitch() throws Exception {
        settings();
        ActivityController<SettingDNDActivity> dnd = open("Do Not Disturb", SettingDNDActivity.class);
        tap(dnd, R.id.setting_dnd_switch);
        // The switch write is checked in the stored document before leaving the screen.
        assertEquals("true", stored("DoNotDisturb", "active"));
        back(dnd);
        waitFor("the overview", () -> "On".equals(status("Do Not Disturb")));
        // Reopening the screen shows the switch as stored, not as it was left.
        assertTrue(checked(open("Do Not Disturb", SettingDNDActivity.class), R.id.setting_dnd_switch));
    }

    @Test
    public void callingLineIdBlockingSwitch() throws Exception {
        settings();
        ActivityController<SettingCIDBActivity> cidb = open("Calling Line ID Delivery Blocking", SettingCIDBActivity.class);
        tap(cidb, R.id.setting_cidb_switch);
        assertEquals("true", stored("CallingLineIDDeliveryBlocking", "active"));
        back(cidb);
        waitFor("the overview", () -> "On".equals(status("Calling Line ID Delivery Blocking")));
        assertTrue(checked(open("Calling Line ID Delivery Blocking", SettingCIDBActivity.class), R.id.setting_cidb_switch));
    }

    @Test
    public void remoteOfficeNumberAndSwitch() throws Exception {
        settings();
        ActivityController<SettingRemoteOfficeActivity> ro = open("Remote Office", SettingRemoteOfficeActivity.class);
        enter(ro, R.id.settings_remoteoffice_fragment_phonenumber, "+4533221100");
        assertEquals("+4533221100", stored("RemoteOffice", "remoteOfficeNumber"));
        tap(ro, R.id.settings_remoteoffice_fragment_switch);
        assertEquals("true", stored("RemoteOffice", "active"));
        back(ro);
        // While remote office is active, the overview shows its number rather than On.
        waitFor("the overview", () -> "+4533221100".equals(status("Remote Office")));
        ro = open("Remote Office", SettingRemoteOfficeActivity.class);
        assertTrue(checked(ro, R.id.settings_remoteoffice_fragment_switch));
        assertEquals("+4533221100", text(ro.get(), R.id.settings_remoteoffice_fragment_phonenumber));
    }

    @Test
    public void callForwardingNumberSwitchAndRings() throws Exception {
        settings();
        ActivityController<SettingCallForwardingActivity> cf = open("Call forwarding", SettingCallForwardingActivity.class);
        // Switching forward-always on with no number is refused; the switch flips back and false
        // stays stored.
        tap(cf, R.id.settings_callforwarding_always_switch);
        assertEquals(cf.get().getString(R.string.error_this_service_requires_a_number), snackbar(cf));
        waitFor("the switch to go back", () -> !checked(cf, R.id.settings_callforwarding_always_switch));
        assertEquals("false", stored("CallForwardingAlways", "active"));

        enter(cf, R.id.settings_callforwarding_always_phonenumber, "+4570101002");
        assertEquals("+4570101002", stored("CallForwardingAlways", "forwardToPhoneNumber"));
        tap(cf, R.id.settings_callforwarding_always_switch);
        assertEquals("true", stored("CallForwardingAlways", "active"));
        tap(cf, R.id.settings_callforwarding_busy_switch);
        assertEquals("true", stored("CallForwardingBusy", "active"));
        tap(cf, R.id.settings_callforwarding_not_reachable_switch);
        // Not reachable starts on, as the wait in settings() shows, so this tap turns it off.
        assertEquals("false", stored("CallForwardingNotReachable", "active"));
        enter(cf, R.id.settings_callforwarding_no_answer_phonenumber, "+4520101001");
        assertEquals("+4520101001", stored("CallForwardingNoAnswer", "forwardToPhoneNumber"));
        ((Spinner) cf.get().findViewById(R.id.settings_callforwarding_no_answer_spinner)).setSelection(3);
        settle();
        waitFor("the rings", () -> "5".equals(stored("CallForwardingNoAnswer", "numberOfRings")));
        back(cf);
        // Only active forwards are summarised. No-answer got a number and rings but was never
        // switched on, so it is absent.
        waitFor("the overview", () -> "Forward always is on, Forward when busy is on".equals(status("Call forwarding")));
    }

    @Test
    public void simultaneousRingSwitchesAndLocations() throws Exception {
        settings();
        ActivityController<SettingSimRingActivity> srp = open("Simultaneous ring", SettingSimRingActivity.class);
        tap(srp, R.id.settings_srp_isActive_switch);
        assertEquals("true", stored("SimultaneousRingPersonal", "active"));
        tap(srp, R.id.settings_srp_incomingCalls_switch);
        // The incoming-calls switch writes a text value rather than true or false.
        assertEquals("Do not Ring if on a Call", stored("SimultaneousRingPersonal", "incomingCalls"));

        menu(srp, R.id.action_add);
        ActivityController<SettingSimRingEditLocationActivity> add = start(srp, SettingSimRingEditLocationActivity.class);
        type(add, R.id.settings_srp_number, "+4533445566");
        menu(add, R.id.action_save);
        // Saving closes the editor straight away.
        assertTrue(add.get().isFinishing());
        assertTrue(doc("SimultaneousRingPersonal").toString().contains("+4533445566"));
        // resume() brings the parent back to the front; the ListView is kept and reused below.
        ListView numbers = srp.resume().get().findViewById(R.id.settings_srp_numberlist);

        tapRow(numbers, "+4533445566");
        ActivityController<SettingSimRingEditLocationActivity> edit = start(srp, SettingSimRingEditLocationActivity.class);
        // Enter in the number field saves and closes the editor without the menu, and the old
        // number is replaced rather than kept alongside.
        enter(edit, R.id.settings_srp_number, "+4533445577");
        assertTrue(edit.get().isFinishing());
        assertFalse(doc("SimultaneousRingPersonal").toString().contains("+4533445566"));
        srp.resume();

        tapRow(numbers, "+4533445577");
        ActivityController<SettingSimRingEditLocationActivity> delete = start(srp, SettingSimRingEditLocationActivity.class);
        menu(delete, R.id.action_delete);
        assertTrue(delete.get().isFinishing());
        assertFalse(doc("SimultaneousRingPersonal").toString().contains("+4533445577"));
        srp.resume();
        // The deleted number no longer shows in the list.
        assertEquals(-1, rowShowing(numbers, "+4533445577"));

        // with no number left, switching on is refused and the switch goes back
        tap(srp, R.id.settings_srp_isActive_switch);
        // The starting number +4520101001 is deleted as well, leaving the list empty.
        tapRow(numbers, "+4520101001");
        menu(start(srp, SettingSimRingEditLocationActivity.class), R.id.action_delete);
        srp.resume();
        tap(srp, R.id.settings_srp_isActive_switch);
        // The same requires-a-number refusal as for call forwarding, and the switch ends
        // unchecked.
        assertEquals(srp.get().getString(R.string.error_this_service_requires_a_number), snackbar(srp));
        assertFalse(checked(srp, R.id.settings_srp_isActive_switch));
        back(srp);
        // The overview shows Off again because the switch never stayed on.
        waitFor("the overview", () -> "Off".equals(status("Simultaneous ring")));
    }

    @Test
    public void anywhereSwitchesAndLocations() throws Exception {
        settings();
        ActivityController<SettingAnywhereActivity> anywhere = open("BroadWorks Anywhere", SettingAnywhereActivity.class);
        tap(anywhere, R.id.settings_anywhere_alertAllLocationsForClickToDialCalls_switch);
        // Each Anywhere switch writes its own field immediately.
        assertEquals("true", stored("BroadWorksAnywhere", "alertAllLocationsForClickToDialCalls"));
        tap(anywhere, R.id.settings_anywhere_alertAllLocationsForGroupPagingCalls_switch);
        assertEquals("true", stored("BroadWorksAnywhere", "alertAllLocationsForGroupPagingCalls"));

        menu(anywhere, R.id.action_add);
        ActivityController<SettingAnywhereEditLocationActivity> add = start(anywhere, SettingAnywhereEditLocationActivity.class);
        type(add, R.id.settings_anywhere_location_number, "+4570101009");
        type(add, R.id.settings_anywhere_location_description, "Desk");
        menu(add, R.id.action_save);
        assertTrue(add.get().isFinishing());
        // New locations are stored inactive.
        assertEquals("false", anywhereLocation("+4570101009").getJSONObject("active").getString("$"));
        ListView locations = anywhere.resume().get().findViewById(R.id.settings_anywhere_location_list);

        // Location rows are found by their description.
        tapRow(locations, "Desk");
        ActivityController<SettingAnywhereEditLocationActivity> edit = start(anywhere, SettingAnywhereEditLocationActivity.class);
        tap(edit, R.id.settings_anywhere_location_active_switch);
        // The editor's active switch writes straight away, before the editor is left.
        assertEquals("true", anywhereLocation("+4570101009").getJSONObject("active").getString("$"));
        menu(edit, R.id.action_delete);
        assertTrue(edit.get().isFinishing());
        // Deleting removes the stored location entirely.
        assertNull(anywhereLocation("+4570101009"));
        anywhere.resume();
        // The parent list redraws only after resuming and settling.
        settle();
        assertEquals(-1, rowShowing(locations, "Desk"));
    }

    @Test
    public void refusedWriteRevertsTheScreen() throws Exception {
        settings();
        ActivityController<SettingRemoteOfficeActivity> ro = open("Remote Office", SettingRemoteOfficeActivity.class);
        // Clearing the field without Enter changes only the text on screen; nothing is sent.
        type(ro, R.id.settings_remoteoffice_fragment_phonenumber, "");
        tap(ro, R.id.settings_remoteoffice_fragment_switch);
        // The server's refusal message is shown as received.
        assertEquals("A remoteOfficeNumber is required while the service is active", snackbar(ro));
        assertFalse(checked(ro, R.id.settings_remoteoffice_fragment_switch));
        // The field is restored to the stored number rather than left empty, and the switch and
        // the stored flag both stay off.
        assertEquals("+4540506070", text(ro.get(), R.id.settings_remoteoffice_fragment_phonenumber));
        assertEquals("false", stored("RemoteOffice", "active"));
    }
}
