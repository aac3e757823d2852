package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start and account: J01-J07. */
public class AccountTest extends AppTest {

    @Test
    public void startOpensAccountScreenWithUpgradeNotice() {
        MainActivity main = launch();
        SettingAccountActivity account = next(main, SettingAccountActivity.class);

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(account.getString(R.string.upgradenotification_message),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, account.findViewById(R.id.accept_insecure_ssl_row).getVisibility());
    }

    @Test
    public void signInLoadsProfileChannelDirectoryAndSettings() throws Exception {
        MainActivity app = signIn();
        TextView name = ((NavigationView) app.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.name);
        waitFor("the name in the drawer", () -> name.getText().toString().equals("Anna Bergs"));
        waitFor("the event channel", () -> XSIEvents.getInstance(app).isConnected());
        waitFor("the directory", () -> CCBWDatabase.getInstance(app).detailsDao().countUsers("Enterprise") > 60);
        waitFor("the call logs", () -> BroadWorks.getInstance(app).mCalllogs != null && !BroadWorks.getInstance(app).mCalllogs.isEmpty());
        waitFor("the settings", () -> "+4540506070".equals(BroadworksSettings.getInstance().getAttribute("Remote Office", "remoteOfficeNumber")));
    }

    @Test
    public void signInErrorsShowOnTheAccountScreen() throws Exception {
        SettingAccountActivity account = accountScreen(USER, "wrong");
        account.findViewById(R.id.account_action_button).performClick();
        waitFor("the error", () -> text(account, R.id.account_status_textview)
                .equals(account.getString(R.string.error_invalid_username_or_password)));
        assertFalse(Preferences.getInstance(account).isSignedIn());

        ((EditText) account.findViewById(R.id.account_username)).setText("");
        account.findViewById(R.id.account_action_button).performClick();
        assertEquals(account.getString(R.string.account_username_empty), snackbar(account));
    }

    @Test
    public void signOutClosesTheChannelAndUnregistersPush() throws Exception {
        MainActivity app = signIn();
        waitFor("the event channel", () -> XSIEvents.getInstance(app).isConnected());
        newToken("token-1");
        waitFor("the push registration", () -> user(USER).getJSONArray("pushRegistrations").toString().contains("token-1"));

        openPage(app, R.id.nav_settings);
        tapRow(page(app, SettingsFragment.class).getListView(), app.getString(R.string.settings_account));
        SettingAccountActivity account = next(app, SettingAccountActivity.class);
        account.findViewById(R.id.account_action_button).performClick();

        waitFor("the push registration to go", () -> user(USER).getJSONArray("pushRegistrations").length() == 0);
        waitFor("the channel to close", () -> state().getJSONArray("channels").length() == 0);
        assertFalse(XSIEvents.getInstance(app).isConnected());
        assertFalse(Preferences.getInstance(app).isSignedIn());
    }

    @Test
    public void droppedChannelReconnects() throws Exception {
        MainActivity app = signIn();
        String first = channelOtherThan(null);
        control("POST", "dropChannel");
        main.pause().resume();
        String second = channelOtherThan(first);
        assertTrue(XSIEvents.getInstance(app).isConnected());

        // the platform reports the network coming back on its own connectivity thread
        control("POST", "dropChannel");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Throwable[] thrown = new Throwable[1];
        Thread reporter = new Thread(() -> {
            try {
                shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(connectivity.getActiveNetwork()));
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        reporter.start();
        reporter.join();
        assertNull(thrown[0]);
        channelOtherThan(second);
    }

    /** Waits until the stand-in holds one event channel, not the given one, and returns it. */
    static String channelOtherThan(String old) throws Exception {
        waitFor("a new channel", () -> {
            JSONArray channels = state().getJSONArray("channels");
            return channels.length() == 1 && !channels.getJSONObject(0).toString().equals(old);
        });
        return state().getJSONArray("channels").getJSONObject(0).toString();
    }

    @Test
    public void changePasswordSendsAGoodOneAndSignsInWithIt() throws Exception {
        MainActivity app = signIn();
        AccountChangePasswordActivity change = changePasswordScreen(app);
        String good = "Fjord&2025<x";
        ((EditText) change.findViewById(R.id.account_new_password)).setText(good);
        ((EditText) change.findViewById(R.id.account_confirm_password)).setText(good);
        assertEquals(View.VISIBLE, change.findViewById(R.id.account_confirm_password_checkmark).getVisibility());
        change.findViewById(R.id.account_change_password_button).performClick();

        waitFor("the screen to close", change::isFinishing);
        assertEquals(good, user(USER).getString("password"));
        // back on the account screen under it, signed out
        endFinished();
        SettingAccountActivity account = (SettingAccountActivity) screens.stream().filter(SettingAccountActivity.class::isInstance).findFirst().get();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(account);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(account);
        account.findViewById(R.id.account_action_button).performClick();
        waitFor("signed in with the new password", () -> Preferences.getInstance(app).isSignedIn() && account.isFinishing());
    }

    @Test
    public void weakPasswordsAreRefusedByTheAppAndTheServer() throws Exception {
        MainActivity app = signIn();
        AccountChangePasswordActivity change = changePasswordScreen(app);
        String weak = "fjord2025";
        ((EditText) change.findViewById(R.id.account_new_password)).setText(weak);
        ((EditText) change.findViewById(R.id.account_confirm_password)).setText(weak);
        assertEquals(View.GONE, change.findViewById(R.id.account_new_password_checkmark).getVisibility());
        change.findViewById(R.id.account_change_password_button).performClick();
        assertEquals(app.getString(R.string.password_policy), ShadowToast.getTextOfLatestToast());

        // the server's policy refuses the current password again
        ((EditText) change.findViewById(R.id.account_new_password)).setText(PASSWORD);
        ((EditText) change.findViewById(R.id.account_confirm_password)).setText(PASSWORD);
        change.findViewById(R.id.account_change_password_button).performClick();
        assertEquals(app.getString(R.string.error_invalid_password) + " - " + app.getString(R.string.password_policy), snackbar(change));
        assertFalse(change.isFinishing());
        assertEquals(PASSWORD, user(USER).getString("password"));
    }

    @Test
    public void forgotCredentialsOffersToCallTheCredentialsService() throws Exception {
        SettingAccountActivity account = accountScreen("", "");
        account.findViewById(R.id.account_forgot_credentials_button).performClick();
        AccountRequestCredentialsActivity request = next(account, AccountRequestCredentialsActivity.class);
        assertTrue(text(request, R.id.account_request_credentials_text).contains(Preferences.kTDC_CredentialsServiceNumber));
        request.findViewById(R.id.account_request_credentials_call_button).performClick();
        Intent dial = shadowOf(request).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + Preferences.kTDC_CredentialsServiceNumber, dial.getDataString());
    }

    @Test
    public void passwordExpiryWarningOffersTheChange() throws Exception {
        MainActivity app = signIn();
        waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(app.getString(R.string.password_expiration_message_expire_in_days), 10),
                shadowOf(warning).getMessage().toString());
        assertTrue(Preferences.getInstance(app).isPasswordTwoWeekNoticeShown());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(app, AccountChangePasswordActivity.class);
    }

    /** Settings, Account, Change password, as a user gets there. */
    static AccountChangePasswordActivity changePasswordScreen(MainActivity app) throws Exception {
        openPage(app, R.id.nav_settings);
        tapRow(page(app, SettingsFragment.class).getListView(), app.getString(R.string.settings_account));
        SettingAccountActivity account = next(app, SettingAccountActivity.class);
        account.findViewById(R.id.account_change_password_button).performClick();
        return next(account, AccountChangePasswordActivity.class);
    }
}
