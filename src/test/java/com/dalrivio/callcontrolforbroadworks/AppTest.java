package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.google.firebase.provider.FirebaseInitProvider;

import standin.ContactsProviderStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user would, from MainActivity, against the stand-in server of stubs/ (started
 * once per test JVM on 127.0.0.1:443; the JVM's hosts file and trust store point the app's host
 * names at it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String USER = "anna.berg@nordlys.provider-a.example";
    static final String PASSWORD = "Nordlys#2024";

    /** The main screen of the running app. */
    static ActivityController<MainActivity> main;

    private static Process standIn;

    /** Starts the stand-in server once per JVM and resets it to its seed. */
    static void standIn() throws Exception {
        if (standIn == null) {
            File dir = new File(System.getProperty("user.dir"));
            standIn = new ProcessBuilder("java", "-cp", new File(dir, "target/test-classes").getPath(), "standin.XsiStandIn",
                    "stubs/seed.xml", "443", "target/standin/standin.p12", "standin")
                    .directory(dir).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("standin ready")) {
                System.out.println(line);
            }
            if (line == null) fail("the stand-in server did not start");
            new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } }).start();
        }
        control("POST", "reset");
    }

    /** A control request of the stand-in (the part other parties play); returns its answer. */
    static String control(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://xsi-pp.provider-a.example/standin/" + path).openConnection();
        c.setRequestMethod(method);
        if (method.equals("POST")) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(new byte[0]); }
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Starts the activity that the given one started last, as the platform would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Starts the app as the platform does: its manifest's providers first, then MainActivity. */
    static MainActivity launch() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "dk.ixrelin.scaleassistent.firebaseinitprovider");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Launches the app and types the credentials into the account screen it opens; returns that screen. */
    static SettingAccountActivity accountScreen(String user, String password) throws Exception {
        standIn();
        SettingAccountActivity account = next(launch(), SettingAccountActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ((EditText) account.findViewById(R.id.account_username)).setText(user);
        ((EditText) account.findViewById(R.id.account_password)).setText(password);
        return account;
    }

    /** Signs in as a user would and returns to the main screen once it has loaded the profile. */
    static MainActivity signIn() throws Exception {
        SettingAccountActivity account = accountScreen(USER, PASSWORD);
        account.findViewById(R.id.account_action_button).performClick();
        waitFor("the account screen to close", account::isFinishing);
        main.pause().resume();
        waitFor("the profile", () -> BroadWorks.mProfile != null && BroadWorks.mProfile.name != null);
        return main.get();
    }

    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        return ((TextView) view).getText().toString();
    }
}
