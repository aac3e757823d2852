/*
 * Drives the settings screens for the personal assistant, call recording, the express-profile
 * list, voice messaging, app preferences and About through Robolectric. Each UI action is followed
 * by a wait until the settings stored for the user reflect the change. Every test signs in through
 * the AppTest helpers and reaches its screen through open(), which taps a row on the Settings page
 * and takes the activity that row started. Stored state is read back as JSON through setting(),
 * pa() and exclusions(), and value() pulls the text held under a field's "$" key. The static
 * BroadworksSettings and Preferences objects are checked alongside to confirm that the app's
 * cached copy agrees.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

/** Settings: personal assistant, call recording, CommPilot Express, voice messaging, app settings, About (J36-J41). */
public class SettingsMoreTest extends AppTest {
    /**
     * Account used by the personal-assistant tests; pa(), exclusions() and the duplicate-exclusion
     * test read this user's stored settings rather than USER's.
     */
    static final String BO = "bo.lund@nordlys.provider-a.example";

    @Test
    public void personalAssistantPresenceAttendantExclusionsAndCallToNumbers() throws Exception {
        // The controller is kept, not just the activity, so that edit() can pause and resume the
        // screen after each editor closes.
        ActivityController<SettingPAActivity> screen = personalAssistant();
        SettingPAActivity pa = screen.get();
        MainActivity app = main.get();
        // The attendant field is filled from the server, so this wait marks the screen's first
        // load; later steps overwrite the field with +4570101003.
        waitFor("the attendant number", () -> text(pa, R.id.settings_pa_attendantNumber).equals("+4570101001"));

        // once the directory holds Bo's own row, the presence of each PA event is kept and shown
        waitFor("the directory", () -> CCBWDatabase.getInstance(app).detailsDao().countUsers("Enterprise") > 60);
        // A switch click starts an asynchronous write, and the wait polls the stored document
        // until the field reads "true".
        pa.findViewById(R.id.settings_pa_TransferToAttendant_switch).performClick();
        waitFor("transfer to attendant", () -> "true".equals(value(pa(), "enableTransferToAttendant")));
        // settle() lets pending work finish before the presence row is read, so the row is not
        // checked against a half-drawn screen.
        settle();
        // The presence starts as none, so choosing Lunch below is a visible change.
        waitFor("the presence", () -> text(pa, R.id.contactdetail_fragment_presence_row_status).equals(pa.getString(R.string.presence_none)));
        waitFor("the exclusion numbers", () -> rowShowing(list(pa, R.id.settings_pa_ExclusionNumberList), "Hansen Auto (+4533123456)") >= 0);

        pa.findViewById(R.id.contactdetail_fragment_presence_row).performClick();
        // next() returns the activity that the tapped presence row started.
        SettingPAPresenceActivity presence = next(pa, SettingPAPresenceActivity.class);
        ListView presences = presence.findViewById(android.R.id.list);
        tapRow(presences, presence.getString(R.string.presence_lunch));
        ShadowDialog.getLatestDialog().cancel(); // backing out of the duration leaves Lunch to pick again
        tapRow(presences, presence.getString(R.string.presence_lunch));
        // A second tap must open the duration dialog again, which proves that cancelling the first
        // one left nothing chosen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // one hour
        // The picker finishes only after the choice is handled, so its finishing marks the write
        // as done.
        waitFor("the presence to be set", presence::isFinishing);
        JSONObject doc = pa();
        assertEquals("Lunch", value(doc, "presence"));
        assertEquals("true", value(doc, "enableExpirationTime"));
        // Only the shape is checked, because the value depends on the clock: a four-digit year,
        // seconds with three-digit milliseconds, and a +00:00 offset.
        assertTrue(value(doc, "expirationTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\+00:00"));
        // With an expiration set, the details line switches to the available-in wording.
        waitFor("the new presence", () -> text(pa, R.id.contactdetail_fragment_presence_row_status).equals(pa.getString(R.string.presence_lunch))
                && text(pa, R.id.contactdetail_fragment_presence_row_details).startsWith(pa.getString(R.string.settings_pa_presence_available_in)));

        EditText attendant = pa.findViewById(R.id.settings_pa_attendantNumber);
        attendant.setText("+4570101003");
        // Pressing Done is what commits the typed number; the wait then checks that it reached the
        // stored document.
        attendant.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the attendant number", () -> "+4570101003".equals(value(pa(), "attendantNumber")));
        settle();
        pa.findViewById(R.id.settings_pa_ringSplash_switch).performClick();
        waitFor("ring splash", () -> "true".equals(value(pa(), "ringSplash")));

        // exclusion numbers: add, edit, delete
        shadowOf(pa).clickMenuItem(R.id.action_add);
        // next() returns the editor that the Add menu item started.
        SettingPAEditExceptionActivity add = next(pa, SettingPAEditExceptionActivity.class);
        ((EditText) add.findViewById(R.id.settings_anywhere_location_number)).setText("+4570101011");
        ((EditText) add.findViewById(R.id.settings_anywhere_location_description)).setText("Tandlæge & Co");
        shadowOf(add).clickMenuItem(R.id.action_save);
        waitFor("the exclusion number to be added", add::isFinishing);
        // The serialised exclusion list is searched, so both fields must be stored exactly as
        // typed, including the ampersand and the æ.
        assertTrue(exclusions().contains("{\"number\":{\"$\":\"+4570101011\"},\"description\":{\"$\":\"Tandlæge & Co\"}}"));
        // Pausing and resuming the screen, as returning from an editor would, comes before edit()
        // looks up the new row by its label.
        screen.pause().resume();
        // Rows read "description (number)", so the label follows the description that was just
        // saved.
        edit(screen, "Tandlæge & Co (+4570101011)", editor -> {
            ((EditText) editor.findViewById(R.id.settings_anywhere_location_description)).setText("Claus Dahl");
            shadowOf(editor).clickMenuItem(R.id.action_save);
        });
        assertTrue(exclusions().contains("{\"number\":{\"$\":\"+4570101011\"},\"description\":{\"$\":\"Claus Dahl\"}}"));
        // Delete runs from the editor's menu; edit() then waits for the editor to close.
        edit(screen, "Claus Dahl (+4570101011)", editor -> shadowOf(editor).clickMenuItem(R.id.action_delete));
        assertFalse(exclusions().contains("+4570101011"));
        // Only the deleted entry goes; the exclusion that existed before the test must remain.
        assertTrue(exclusions().contains("+4533123456"));

        // call-to numbers: the mobile number is added to the assigned ones
        ListView callTo = list(pa, R.id.settings_pa_callToNumbers);
        // The mobile entry is found by its bracketed number, and its row view is a Switch that is
        // off until clicked.
        int mobile = rowShowing(callTo, "(+4520101002)");
        Switch mobileSwitch = (Switch) callTo.getAdapter().getView(mobile, null, callTo);
        assertFalse(mobileSwitch.isChecked());
        mobileSwitch.performClick();
        waitFor("the mobile call-to number", () -> pa().getJSONObject("callToNumberList").toString().contains("\"+4520101002\""));
        // Primary is still present, so turning on the mobile number adds to the call-to list
        // rather than replacing its contents.
        assertTrue(pa().getJSONObject("callToNumberList").toString().contains("Primary"));
    }

    @Test
    public void exclusionNumberTheServerAlreadyHasIsRefused() throws Exception {
        SettingPAActivity pa = personalAssistant().get();
        // Waits until the existing exclusion is listed, so the duplicate is typed against a loaded
        // list.
        waitFor("the exclusion numbers", () -> rowShowing(list(pa, R.id.settings_pa_ExclusionNumberList), "Hansen Auto (+4533123456)") >= 0);
        shadowOf(pa).clickMenuItem(R.id.action_add);
        SettingPAEditExceptionActivity add = next(pa, SettingPAEditExceptionActivity.class);
        ((EditText) add.findViewById(R.id.settings_anywhere_location_number)).setText("+4533123456");
        // The number saved here equals the exclusion already held.
        shadowOf(add).clickMenuItem(R.id.action_save);

        // mProgressDialog returning to null marks the server's reply as handled, a refusal
        // included.
        waitFor("the server's answer", () -> add.mProgressDialog == null);
        assertEquals("The exclusion number +4533123456 already exists", snackbar(add));
        // The editor stays open after a refusal, so the number can be changed and saved again.
        assertFalse(add.isFinishing());
        // Both the stored list and the app's cached list still hold two entries, so nothing was
        // added on either side.
        assertEquals(2, user(BO).getJSONObject("settings").getJSONObject("services/PersonalAssistant/exclusionnumberlist")
                .getJSONObject("PersonalAssistantExclusionNumberList").getJSONArray("exclusionNumber").length());
        assertEquals(2, BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.size());
    }

    @Test
    public void callRecordingModeAndAnnouncementLeaveTheDialMethod() throws Exception {
        MainActivity app = signIn();
        // Waits until the cached settings hold a recording mode, because the first checkmark
        // assertion depends on it.
        waitFor("the call recording", () -> BroadworksSettings.getInstance().getAttribute("Call Recording", "recordingMode") != null);
        SettingCallRecordingActivity recording = open(app, app.getString(R.string.service_call_recording), SettingCallRecordingActivity.class).get();
        ListView modes = recording.findViewById(android.R.id.list);
        // On demand is the starting mode.
        assertEquals(View.VISIBLE, checkmark(modes, recording.getString(R.string.recordingOption_OnDemand)));

        tapRow(modes, recording.getString(R.string.recordingOption_Always));
        waitFor("the mode", () -> "always".equals(value(setting(USER, "services/CallRecording", "CallRecording"), "recordingMode")));
        settle();
        assertEquals(View.VISIBLE, checkmark(modes, recording.getString(R.string.recordingOption_Always)));
        // After the mode changes, the dial method still reads Callback.
        assertEquals("Callback", Preferences.getInstance().getDialMethod());

        recording.findViewById(R.id.setting_callrecording_switch).performClick();
        waitFor("the announcement", () -> "true".equals(value(setting(USER, "services/CallRecording", "CallRecording"),
                "playCallRecordingStartStopAnnouncement")));
        // Writing the announcement flag must not reset the mode chosen before it.
        assertEquals("always", value(setting(USER, "services/CallRecording", "CallRecording"), "recordingMode"));
    }

    @Test
    public void commPilotExpressProfile() throws Exception {
        MainActivity app = signIn();
        // the row shows the profile once the settings are there
        SettingCommPilotActivity cpe = open(app, app.getString(R.string.CommPilotExpress_Available), SettingCommPilotActivity.class).get();
        ListView profiles = cpe.findViewById(android.R.id.list);
        // Available is the profile checked at the start.
        assertEquals(View.VISIBLE, checkmark(profiles, cpe.getString(R.string.CommPilotExpress_Available)));

        tapRow(profiles, cpe.getString(R.string.CommPilotExpress_Busy));
        waitFor("the profile", () -> "Busy".equals(value(setting(USER, "services/CommPilotExpress", "CommPilotExpress"), "profile")));
        settle();
        tapRow(profiles, cpe.getString(R.string.CommPilotExpress_None));
        // Choosing None stores profile as an element with an "@xsi:nil" attribute and no "$" text,
        // so value() would return null; the test checks for the attribute instead.
        waitFor("no profile", () -> setting(USER, "services/CommPilotExpress", "CommPilotExpress").getJSONObject("profile").has("@xsi:nil"));
    }

    @Test
    public void voiceMessagingRedirectsAndRings() throws Exception {
        MainActivity app = signIn();
        // Both cached objects must be loaded before the screen opens, because its switch and
        // spinner start from them.
        waitFor("the voice messaging settings", () -> BroadworksSettings.mVoiceMessaging != null && BroadworksSettings.mVoiceMessagingGreetings != null);
        SettingsVoiceMessagingActivity vm = open(app, app.getString(R.string.service_voice_messaging_user), SettingsVoiceMessagingActivity.class).get();
        Switch busy = vm.findViewById(R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch);
        assertTrue(busy.isChecked());
        Spinner rings = vm.findViewById(R.id.settings_voicemessaging_rings_spinner);
        // Four rings is the starting selection.
        assertEquals("4", rings.getSelectedItem());

        busy.performClick();
        waitFor("busy calls not to voicemail", () -> "false".equals(value(setting(USER, "services/VoiceMessaging", "VoiceMessaging"), "busyRedirectToVoiceMail")));
        settle();
        // Changing the busy redirect leaves the no-answer redirect on, so each switch writes only
        // its own field.
        assertEquals("true", value(setting(USER, "services/VoiceMessaging", "VoiceMessaging"), "noAnswerRedirectToVoiceMail"));

        // Selecting index 4 must give six rings, and the write lands in the Greetings document
        // rather than in VoiceMessaging.
        rings.setSelection(4);
        waitFor("six rings", () -> "6".equals(value(setting(USER, "services/VoiceMessaging/Greetings", "VoiceMessagingGreetings"), "noAnswerNumberOfRings")));
    }

    @Test
    public void appSettingsDialMethodDialAssistSyncAndDebugLog() throws Exception {
        MainActivity app = signIn();
        // Registering a handler for ACTION_CALL on tel: makes the device appear to have a dialer.
        install(app, Intent.ACTION_CALL, "tel");
        SettingPreferencesActivity prefs = open(app, app.getString(R.string.service_app_settings), SettingPreferencesActivity.class).get();
        // The description's %s placeholder is filled with the country code 45.
        assertEquals(prefs.getString(R.string.description_for_dial_assist).replace("%s", "45"), text(prefs, R.id.setting_dial_assist_description));

        // the phone has a dialer, so Native is the default; Native needs CALL_PHONE: refused, then granted
        ListView methods = prefs.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, checkmark(methods, prefs.getString(R.string.dialmethod_direct)));
        tapRow(methods, prefs.getString(R.string.dialmethod_callback));
        assertEquals("Callback", Preferences.getInstance().getDialMethod());
        tapRow(methods, prefs.getString(R.string.dialmethod_direct));
        // Choosing Native without CALL_PHONE asks for the permission instead of switching straight
        // away.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(prefs).getLastRequestedPermission().requestedPermissions[0]);
        // A denied result delivered with request code 16 leaves the method on Callback and moves
        // the checkmark back to it.
        prefs.onRequestPermissionsResult(16, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Callback", Preferences.getInstance().getDialMethod());
        assertEquals(View.VISIBLE, checkmark(methods, prefs.getString(R.string.dialmethod_callback)));
        tapRow(methods, prefs.getString(R.string.dialmethod_direct));
        shadowOf(prefs.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // No result is delivered after this second tap; granting CALL_PHONE is enough for the
        // preference to read Native.
        assertEquals("Native", Preferences.getInstance().getDialMethod());

        // the keypad then dials on the phone, with dial assist adding the country code, then without
        assertEquals("tel:+4570101002", dial(app, "70101002"));
        ((Switch) prefs.findViewById(R.id.setting_dial_assist_switch)).performClick();
        assertFalse(Preferences.getInstance().useDialAssist());
        // With dial assist off, the number goes out exactly as typed.
        assertEquals("tel:70101002", dial(app, "70101002"));

        // the sync switch asks for WRITE_CONTACTS; once granted the account is made and a sync requested
        ((Switch) prefs.findViewById(R.id.setting_sync_enterprise_contacts_switch)).performClick();
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(prefs).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(prefs.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // The grant is delivered with request code 15, and it turns the sync preference on.
        prefs.onRequestPermissionsResult(15, new String[]{Manifest.permission.WRITE_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Preferences.getInstance().synchronizeEnterpriseContacts());
        // Once sync is on, exactly one account of the app's type exists.
        assertEquals(1, AccountManager.get(prefs).getAccountsByType(prefs.getString(R.string.account_type)).length);
        ((Switch) prefs.findViewById(R.id.setting_sync_enterprise_contacts_switch)).performClick();
        // Idling the main looper lets the removal that follows switching sync off finish before
        // the preference and the accounts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Preferences.getInstance().synchronizeEnterpriseContacts());
        // Switching sync off removes the account again.
        assertEquals(0, AccountManager.get(prefs).getAccountsByType(prefs.getString(R.string.account_type)).length);

        // debug log on, then send it: the chooser gets the log file through VoiceMessageProvider
        View send = prefs.findViewById(R.id.setting_send_debug_log_button);
        // The send button stays hidden until debug logging is on.
        assertEquals(View.GONE, send.getVisibility());
        ((Switch) prefs.findViewById(R.id.setting_debug_log_switch)).performClick();
        assertTrue(Preferences.getInstance().enableDebugLogging());
        send.performClick();
        // The send tap starts a chooser that wraps an ACTION_SEND intent, with the log file's
        // content URI in EXTRA_STREAM.
        Intent chooser = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri log = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://dk.ixrelin.scaleassistent.voicemessagefileprovider/dk.ixrelin.scaleassistent.txt", log.toString());
        // read as the receiving app would (left open: closing a ParcelFileDescriptor needs java.io opened on JDK 17)
        String text = new String(prefs.getContentResolver().openInputStream(log).readAllBytes(), StandardCharsets.UTF_8);
        // The log already records the app's init line and the tap on the send button itself.
        assertTrue(text.contains("init() - dk.ixrelin.scaleassistent"));
        assertTrue(text.contains("setting_send_debug_log_button"));
        ((Switch) prefs.findViewById(R.id.setting_debug_log_switch)).performClick();
        assertFalse(Preferences.getInstance().enableDebugLogging());
        // Turning logging off hides the send button again.
        assertEquals(View.GONE, send.getVisibility());
    }

    @Test
    public void aboutShowsLinksAndOpensTheSupportSite() throws Exception {
        MainActivity app = signIn();
        SettingAboutActivity about = open(app, app.getString(R.string.settings_about), SettingAboutActivity.class).get();
        TextView text = about.findViewById(R.id.about_text);
        // The support address appears in the text and is made clickable.
        assertTrue(text.getText().toString().contains("support.provider-a.example"));
        ClickableSpan[] links = ((android.text.Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // The text holds exactly one clickable span.
        assertEquals(1, links.length);

        // a browser is installed: the link and the button open the support site
        install(app, Intent.ACTION_VIEW, "https");
        // Clicking the span directly stands in for a tap on the link and starts an intent for the
        // support site.
        links[0].onClick(text);
        assertEquals("https://support.provider-a.example/", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_open_support_site_in_browser).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://support.provider-a.example/", started.getDataString());
        // The second support button stays hidden.
        assertEquals(View.GONE, about.findViewById(R.id.about_open_support_site2_in_browser).getVisibility());
    }

    // ---- helpers ----

    /** Signs in as Bo, who has the personal assistant, and opens its screen from the Settings page. */
    static ActivityController<SettingPAActivity> personalAssistant() throws Exception {
        // Signs in with explicit credentials, unlike the no-argument signIn() that the other tests
        // use.
        MainActivity app = signIn(BO, "Lund!Pass42");
        return open(app, app.getString(R.string.service_personal_assistant), SettingPAActivity.class);
    }

    /** Opens the Settings page and the screen of one of its rows. */
    static <T extends Activity> ActivityController<T> open(MainActivity app, String row, Class<T> type) throws Exception {
        // The Settings page must be showing before its row is tapped; screen() then hands back the
        // activity that the row started.
        openPage(app, R.id.nav_settings);
        tapRow(page(app, SettingsFragment.class).getListView(), row);
        return screen(app, type);
    }

    /**
     * Lets a lambda act on the editor and throw checked exceptions, which a plain Consumer would
     * not allow.
     */
    interface Edit {
        void on(SettingPAEditExceptionActivity editor) throws Exception;
    }

    /** Taps an exclusion number, lets the editor load, does the change and waits for it to close. */
    static void edit(ActivityController<SettingPAActivity> screen, String row, Edit change) throws Exception {
        SettingPAActivity pa = screen.get();
        tapRow(list(pa, R.id.settings_pa_ExclusionNumberList), row);
        SettingPAEditExceptionActivity editor = next(pa, SettingPAEditExceptionActivity.class);
        // The editor fetches the entry first, and mProgressDialog returning to null marks that
        // load as finished.
        waitFor("the exclusion number to load", () -> editor.mProgressDialog == null);
        change.on(editor);
        // The change must make the editor finish; a refused change would leave this wait to time
        // out.
        waitFor("the editor to close", editor::isFinishing);
        // Resuming the parent screen makes it show the result of the change before the next
        // lookup.
        screen.pause().resume();
    }

    /** Types a number on the keypad, presses call and returns the number the phone was asked to call. */
    static String dial(MainActivity app, String number) {
        app.findViewById(R.id.fab).performClick();
        KeypadActivity keypad = next(app, KeypadActivity.class);
        // Each character must be a digit 0-9. For example, '7' minus '0' gives 7, which selects
        // "seven" and so the keypad_seven_button id. A '+' would index outside the array and
        // throw.
        for (char digit : number.toCharArray()) {
            keypad.findViewById(keypad.getResources().getIdentifier("keypad_" + new String[]{"zero", "one", "two", "three",
                    "four", "five", "six", "seven", "eight", "nine"}[digit - '0'] + "_button", "id", keypad.getPackageName())).performClick();
        }
        keypad.findViewById(R.id.keypad_call).performClick();
        // Idling runs the work posted by the call button, so the started intent has been recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is read from the application shadow, which also catches intents started from
        // the keypad activity rather than from app.
        Intent call = shadowOf(app.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was dialled", call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getDataString();
    }

    /** Installs an app on the phone that handles the action for the scheme (a dialer, a browser). */
    static void install(Activity activity, String action, String scheme) throws Exception {
        // The package and class names are derived from the scheme: "tel" gives
        // org.example.tel/org.example.tel.Main. A dialer and a browser therefore get separate
        // entries.
        ComponentName app = new ComponentName("org.example." + scheme, "org.example." + scheme + ".Main");
        // The activity is added only if absent, so install() can run more than once on one package
        // manager.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents started with startActivity match only filters that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static int checkmark(ListView list, String row) {
        // The same checkmark id is read in each list this helper is used on, whether that is
        // recording modes, profiles or dial methods.
        return list.getAdapter().getView(rowShowing(list, row), null, list).findViewById(R.id.setting_commpilot_express_checkmark).getVisibility();
    }

    static JSONObject setting(String user, String path, String root) throws Exception {
        // path is a single flat key such as "services/CallRecording", not a nested lookup; any
        // missing level throws JSONException.
        return user(user).getJSONObject("settings").getJSONObject(path).getJSONObject(root);
    }

    static JSONObject pa() throws Exception {
        return setting(BO, "services/PersonalAssistant", "PersonalAssistant");
    }

    /**
     * Returned as a string so that callers can test membership with contains().
     */
    static String exclusions() throws Exception {
        return user(BO).getJSONObject("settings").getJSONObject("services/PersonalAssistant/exclusionnumberlist").toString();
    }

    static String value(JSONObject doc, String name) {
        JSONObject element = doc.optJSONObject(name);
        // For {"presence":{"$":"Lunch"}}, "presence" gives "Lunch". A missing field, or one with
        // no "$" such as a nil element, gives null.
        return element == null ? null : element.optString("$", null);
    }
}
