/*
 * Drives the signed-in app in Robolectric through the keypad, incoming calls, the active-call
 * sheet and screen, and transfers. Each step either posts a call event with control() or clicks
 * and touches the UI. It then checks, through waitFor, both the server's JSON state and the app's
 * Calls singleton. The helpers at the bottom turn digit strings into keypad clicks and lay views
 * out at 1080 by 1920 px so list rows exist as children. They also filter the server's call list
 * down to one user. The last test checks number rules directly, without the app started.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Profile;

import java.util.ArrayList;
import java.util.List;

/** Keypad, call events, the active-call screen and transfers: J21-J24. */
public class CallsTest extends AppTest {

    @Test
    public void keypadListsMatchesAndCallsByTheDialMethod() throws Exception {
        // The ACTION_CALL tel: intent that the keypad starts below needs a handler and the
        // CALL_PHONE permission before getNextStartedActivity can return it.
        installDialer();
        MainActivity app = signIn();
        // The keypad's list matches typed digits against the stored directory, so the test waits
        // until more than 60 Enterprise users are in the database.
        waitFor("the directory", () -> CCBWDatabase.getInstance(app).detailsDao().countUsers("Enterprise") > 60);

        KeypadActivity keypad = keypad(app);
        // These are typed as national digits; the dial intent asserted below expects them as
        // +4570101002, with the country code 45 put in front.
        press(keypad, "70101002");
        // The list only gets children once it is laid out through drawn(), so the matching row can
        // be searched for.
        waitFor("Bo Lund in the list", () -> shows(drawn(keypad.findViewById(R.id.list)), "Bo Lund"));
        keypad.findViewById(R.id.keypad_call).performClick();
        // With the default dial method the call leaves the app as an ACTION_CALL intent to the
        // phone's dialer, not through the server.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+4570101002", dial.getDataString());
        waitFor("the keypad to close", keypad::isFinishing);

        // The user picks Callback in the app settings; an empty number recalls the last one.
        openPage(app, R.id.nav_settings);
        tapRow(page(app, SettingsFragment.class).getListView(), app.getString(R.string.service_app_settings));
        SettingPreferencesActivity settings = next(app, SettingPreferencesActivity.class);
        // Choosing the Callback row changes the dial method, so later keypad calls go to the
        // server instead of to an intent.
        tapRow(settings.findViewById(android.R.id.list), app.getString(R.string.dialmethod_callback));
        KeypadActivity again = keypad(app);
        // The first press on an empty keypad only fills in the last number dialed, 70101002 from
        // above; no call is placed yet.
        again.findViewById(R.id.keypad_call).performClick();
        assertEquals("70101002", text(again, R.id.keypad_number_label));
        again.findViewById(R.id.keypad_call).performClick();
        // Callback places the call on the server for USER, and its newest call carries the digits
        // as typed, without the +45 the dial intent had.
        waitFor("the callback call", () -> call(USER) != null && "70101002".equals(call(USER).getString("address")));
        waitFor("the keypad to close", again::isFinishing);
    }

    @Test
    public void incomingCallShowsInTheSheetAndRecordingToggles() throws Exception {
        MainActivity app = signIn();
        // %2B is the URL-encoded '+', so the caller's number arrives as +4570101002.
        control("POST", "call?user=" + USER + "&from=%2B4570101002");
        View sheet = app.findViewById(R.id.active_call_status_button);
        // The duration must look like minutes and seconds, for example "0:05", which shows the
        // sheet's timer is running and not just laid out.
        waitFor("the call in the sheet", () -> sheet.getVisibility() == View.VISIBLE
                && text(app, R.id.activecall_name).equals("Bo Lund") && text(app, R.id.activecall_duration).matches(".*\\d:\\d\\d"));
        Call call = Calls.getInstance().getActiveCall();
        assertEquals("+4570101002", call.remoteParty_address);

        touch(app.findViewById(R.id.activecall_callrecording));
        // Both the server's recordingState and the app's Call.recorded must change, so the wait
        // covers the request and the app's update from it.
        waitFor("the recording", () -> "Started".equals(call(USER).getString("recordingState"))
                && Calls.getInstance().getActiveCall().recorded);
    }

    @Test
    public void activeCallScreenHoldsRecordsMergesAndTransfers() throws Exception {
        MainActivity app = signIn();
        endFinished();
        control("POST", "call?user=" + USER + "&from=%2B4570101002");
        View status = app.findViewById(R.id.active_call_status_button);
        // An active call count of 1 makes the call screen open with exactly one row.
        waitFor("the call", () -> status.getVisibility() == View.VISIBLE && Calls.getInstance().getActiveCallCount() == 1);
        touch(status);
        ActiveCallActivity screen = next(app, ActiveCallActivity.class);
        main.pause().stop(); // the call screen covers the main screen

        // One button toggles: once the server reports Held its label becomes Resume, and after
        // resuming it reads Hold again.
        row(screen, 0, R.id.activecall_activity_holdresume).performClick();
        waitFor("the hold", () -> "Held".equals(call(USER).getString("state"))
                && shows(row(screen, 0), screen.getString(R.string.active_call_resume)));
        row(screen, 0, R.id.activecall_activity_holdresume).performClick();
        waitFor("the resume", () -> "Active".equals(call(USER).getString("state"))
                && shows(row(screen, 0), screen.getString(R.string.active_call_hold)));

        // Each press steps the recording: start, pause, start again. Both the server and the
        // screen's first call must show the new state before the next press.
        for (String recording : new String[] {"Started", "Paused", "Started"}) {
            row(screen, 0); // the bound row gives the recording button its call
            screen.findViewById(R.id.activecall_callrecording).performClick();
            waitFor("the recording " + recording, () -> recording.equals(call(USER).getString("recordingState"))
                    && recording.equals(screen.mCalls.get(0).recordingState));
        }

        // A second call: the screen offers to transfer; the user merges the two instead.
        control("POST", "call?user=" + USER + "&from=%2B4570101032");
        // Declining the transfer prompt keeps both calls so that they can be merged next.
        transferPrompt(screen).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // row() yields null while fewer children are drawn, so a non-null second row means the new
        // call is listed.
        waitFor("two rows", () -> row(screen, 1) != null);
        screen.findViewById(R.id.active_call_merge).performClick();
        // After the merge the server flags USER's oldest call with inConference.
        waitFor("the conference", () -> calls(USER).get(0).getBoolean("inConference"));
        waitFor("the conference shown", () -> screen.getString(R.string.active_call_in_conference).equals(screen.getSupportActionBar().getTitle())
                && screen.findViewById(R.id.active_call_status_label).getVisibility() == View.VISIBLE);

        // One party leaves; with a new second call the two are transferred to each other.
        row(screen, 1, R.id.activecall_activity_endcall).performClick();
        // Ending the second row leaves one call on the server and in Calls; the conference title
        // must then clear from the action bar.
        waitFor("one call", () -> calls(USER).size() == 1 && Calls.getInstance().getCallCount() == 1);
        waitFor("the conference title gone", () -> screen.getSupportActionBar().getTitle() == null);
        control("POST", "call?user=" + USER + "&from=%2B4570101005");
        waitFor("Astrid's call on the screen", () -> Calls.getInstance().getActiveCallCount() == 2
                && shows(row(screen, 0), "Astrid Bach"));
        // Record acts on the active call, whichever row the list drew last
        screen.findViewById(R.id.activecall_callrecording).performClick();
        // call(USER) picks the newest call, the one just posted, so Started there shows that the
        // recording went to that call.
        waitFor("Astrid's call recorded", () -> "Started".equals(call(USER).getString("recordingState")));
        screen.findViewById(R.id.active_call_transfer).performClick();
        // The transfer connects the two parties and drops USER from both, so no call of USER
        // remains and the screen finishes.
        waitFor("the transfer", () -> calls(USER).isEmpty() && screen.isFinishing());
        // The remaining party's newest call now carries the other party's name, which shows the
        // two were connected to each other.
        assertEquals("Astrid Bach", call("karen.larsen@nordlys.provider-a.example").getString("name"));
    }

    @Test
    public void keypadTransfersBlindAndIntroducesASecondCall() throws Exception {
        MainActivity app = signIn();
        endFinished();
        control("POST", "call?user=" + USER + "&from=%2B4570101002");
        // The keypad's transfer buttons act on the active call, so the test waits until Calls
        // holds exactly one.
        waitFor("Bo's call", () -> Calls.getInstance().getActiveCallCount() == 1);
        KeypadActivity keypad = keypad(app);
        press(keypad, "1005");
        // A direct transfer sends the active call to extension 1005 without placing a second call
        // first.
        keypad.findViewById(R.id.keypad_transfer_direct).performClick();
        // Afterwards USER has no calls on the server or in Calls, and the caller's newest call
        // names the transfer target.
        waitFor("the blind transfer", () -> calls(USER).isEmpty() && keypad.isFinishing() && Calls.getInstance().getCallCount() == 0
                && "Astrid Bach".equals(call("bo.lund@nordlys.provider-a.example").getString("name")));
        endFinished();

        // With Karen on the line the user calls Mette to introduce her, then transfers the two.
        control("POST", "call?user=" + USER + "&from=%2B4570101032");
        waitFor("Karen's call", () -> Calls.getInstance().getActiveCallCount() == 1);
        KeypadActivity introduce = keypad(app);
        // While a call is active the keypad shows the introduction button.
        assertEquals(View.VISIBLE, introduce.findViewById(R.id.keypad_transfer_introduction).getVisibility());
        press(introduce, "1037");
        // Introduction places a second call to 1037 and closes the keypad, keeping the first call
        // up.
        introduce.findViewById(R.id.keypad_transfer_introduction).performClick();
        waitFor("the keypad to close", introduce::isFinishing);
        endFinished();
        // The transfer prompt then shows over the main screen, and its positive button transfers
        // the two calls to each other.
        transferPrompt(app).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("Karen talks to Mette", () -> calls(USER).isEmpty()
                && "Mette Nielsen".equals(call("karen.larsen@nordlys.provider-a.example").getString("name")));
    }

    @Test
    public void numberRulesKeepTheNumberThatIsDialed() {
        // Preferences gets the application before Calls and Util are used. The profile's
        // countryCode 45 is the prefix that the expectations below rely on.
        Preferences.getInstance(RuntimeEnvironment.getApplication());
        BroadworksSettings.profile = new Profile("<Profile><countryCode>45</countryCode></Profile>");
        Calls calls = Calls.getInstance();
        // Expected: from a tel: URI, the number before ';'; from a sip: URI, the user part before
        // '@'.
        assertEquals("+4570101002", calls.getNumberPartFrom("tel:+4570101002;phone-context=nordlys"));
        assertEquals("1002", calls.getNumberPartFrom("sip:1002@xsi-pp.provider-a.example;user=phone"));
        // Expected from fixPrefix: a leading 00 becomes +, and a single leading 0 becomes +45 from
        // the profile. Numbers already starting with +, short extensions, and service codes such
        // as *21*...# stay as given.
        assertEquals("+31501234567", calls.fixPrefix("0031501234567"));
        assertEquals("+4570101002", calls.fixPrefix("070101002"));
        assertEquals("+4570101002", calls.fixPrefix("+4570101002"));
        assertEquals("1002", calls.fixPrefix("1002"));
        assertEquals("*21*070101002#", calls.fixPrefix("*21*070101002#"));
        // Spaces and dashes do not make a number undialable; plain text and null are not dialable.
        assertTrue(Util.isDialable("+45 70-10 10 02"));
        assertFalse(Util.isDialable("Unavailable"));
        assertFalse(Util.isDialable(null));
    }

    // ---------------------------------------------------------------------------------------------

    /** The transfer-now prompt once it shows. */
    static AlertDialog transferPrompt(Activity on) throws Exception {
        // The latest dialog must be showing and contain the prompt's title text, so that a
        // different dialog shown last is not mistaken for it.
        waitFor("the transfer prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), on.getString(R.string.active_call_transfer_now_title)));
        // The dialog found must be an androidx AlertDialog, or this cast throws
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A phone's dialer, as a device has one: it handles ACTION_CALL tel:, and the user let the app use it. */
    static void installDialer() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.CallActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        // The activity is registered, then given a filter with ACTION_CALL, category DEFAULT and
        // scheme tel, which is what an implicit tel: call intent is matched against.
        pm.addActivityIfNotPresent(dialer);
        pm.addIntentFilterForActivity(dialer, filter);
        // CALL_PHONE is granted on the application itself, where the app's permission checks look.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    static KeypadActivity keypad(MainActivity app) {
        // The floating action button opens the keypad; next() returns the activity that click
        // started.
        app.findViewById(R.id.fab).performClick();
        return next(app, KeypadActivity.class);
    }

    static void press(KeypadActivity keypad, String digits) {
        int[] keys = {R.id.keypad_zero_button, R.id.keypad_one_button, R.id.keypad_two_button, R.id.keypad_three_button,
                R.id.keypad_four_button, R.id.keypad_five_button, R.id.keypad_six_button, R.id.keypad_seven_button,
                R.id.keypad_eight_button, R.id.keypad_nine_button};
        // Each char indexes keys by its digit value; for example '7' - '0' = 7 selects the seven
        // button. Only 0-9 are valid, and any other char indexes outside the array and throws.
        for (char c : digits.toCharArray()) keypad.findViewById(keys[c - '0']).performClick();
        // Idling the main looper runs what the clicks posted, such as updating the number and
        // filtering the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view as the screen draws it (Robolectric lays nothing out by itself). */
    static <T extends View> T drawn(T view) {
        // EXACTLY specs force a 1080 by 1920 px size, and layout() then places the children so
        // that getChildAt can find them.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** A finger on the view (the app acts on ACTION_DOWN). */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row of the call screen's list as drawn (binding it sets the row position in its buttons' tags). */
    static View row(ActiveCallActivity screen, int position) {
        // The position counts laid-out children, not adapter items, and null comes back when fewer
        // rows are drawn.
        return drawn((ListView) screen.findViewById(android.R.id.list)).getChildAt(position);
    }

    static View row(ActiveCallActivity screen, int position, int button) {
        // The row must exist; if fewer rows are drawn, the null row throws NullPointerException
        // here.
        return row(screen, position).findViewById(button);
    }

    /** The user's calls in the stand-in, oldest first. */
    static List<JSONObject> calls(String userId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        // The "calls" array in state() holds every user's calls; only entries whose userId equals
        // the argument are kept, in the array's order.
        JSONArray calls = state().getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            if (calls.getJSONObject(i).getString("userId").equals(userId)) list.add(calls.getJSONObject(i));
        }
        return list;
    }

    /** The user's newest call in the stand-in, or null. */
    static JSONObject call(String userId) throws Exception {
        List<JSONObject> list = calls(userId);
        // The last kept entry is the newest; an empty list gives null, which callers check before
        // reading fields.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
