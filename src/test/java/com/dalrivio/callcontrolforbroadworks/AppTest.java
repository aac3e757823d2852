package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.app.Service;
import android.widget.EditText;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIRequest;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.ServiceStarter;
import com.google.firebase.provider.FirebaseInitProvider;

import standin.ContactsProviderStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as a user would, from MainActivity, against the stand-in server of stubs/ (started
 * once per test JVM on 127.0.0.1:443; the JVM's hosts file and trust store point the app's host
 * names at it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.SyncManager.class)
public abstract class AppTest {
    static final String USER = "anna.berg@nordlys.provider-a.example";
    static final String PASSWORD = "Nordlys#2024";

    /** The main screen of the running app. */
    static ActivityController<MainActivity> main;

    /**
     * What the end of the app's process does between two runs: the event channel closes and the
     * singletons and caches that outlive a test in this JVM are gone.
     */
    @After
    public void endProcess() throws Exception {
        end(true);
        XSIEvents.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        // the snackbar queue too: a snackbar left showing (the paused clock never times it out)
        // would hold back every later one
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        Class<?>[] classes = {MainActivity.class, Preferences.class, BroadWorks.class, XSIRequest.class, XSIEvents.class,
                BlueCloud.class, CCBWDatabase.class, CCBWRequestQueue.class, CCBWUtil.class, Calls.class,
                ContactUtil.class, BroadworksSettings.class, XSIActionRequest.class, EnterpriseDirectoryLocalSyncService.class};
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getType() == String.class) continue;
                field.setAccessible(true);
                if (field.getType().isPrimitive()) {
                    // state such as the selected page (m...); the k... values are constants
                    if (field.getName().startsWith("m")) field.set(null, field.getType() == boolean.class ? (Object) false : (Object) 0);
                    continue;
                }
                Object value = field.get(null);
                if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value != null && (field.getType() == type || value instanceof CCBWActivityCallbacks)) {
                    Constructor<?> fresh = null;
                    for (Constructor<?> c : field.getType().getDeclaredConstructors()) {
                        if (c.getParameterCount() == 0 && !Modifier.isAbstract(field.getType().getModifiers())) fresh = c;
                    }
                    if (fresh != null) fresh.setAccessible(true);
                    field.set(null, fresh == null ? null : fresh.newInstance());
                } else {
                    field.set(null, null);
                }
            }
        }
    }

    /** Starts the stand-in server once per JVM (kept in its properties, which every Robolectric sandbox shares) and resets it to its seed. */
    static void standIn() throws Exception {
        if (System.getProperties().get("standin") == null) {
            File dir = new File(System.getProperty("user.dir"));
            Process standIn = new ProcessBuilder("java", "-cp", new File(dir, "target/test-classes").getPath(), "standin.XsiStandIn",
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
            System.getProperties().put("standin", standIn);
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

    /** The stand-in's state (GET /standin/state). */
    static JSONObject state() throws Exception {
        return new JSONObject(control("GET", "state"));
    }

    /** The stand-in's state of one user. */
    static JSONObject user(String id) throws Exception {
        JSONArray users = state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id").equals(id)) return users.getJSONObject(i);
        }
        throw new AssertionError("no user " + id);
    }

    /** Opens a page of the main screen from its drawer, as a user would. */
    static void openPage(MainActivity app, int menuItem) {
        ((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(menuItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment of a main-screen page once it is there. */
    static <T extends Fragment> T page(MainActivity app, Class<T> type) throws Exception {
        waitFor("the page " + type.getSimpleName(), () -> find(app, type) != null && find(app, type).getView() != null);
        return find(app, type);
    }

    static <T extends Fragment> T find(MainActivity app, Class<T> type) {
        for (Fragment f : app.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Taps the row of a list that shows the text. */
    static void tapRow(AbsListView list, String text) throws Exception {
        waitFor("a row " + text, () -> rowShowing(list, text) >= 0);
        int position = rowShowing(list, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rowShowing(AbsListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) return i;
        }
        return -1;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits until no progress dialog is up (while one is, the user can't touch the screen). */
    static void settle() throws Exception {
        waitFor("the progress dialog to close", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the activity that the given one started last, as the platform would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return screen(from, type).get();
    }

    static <T extends Activity> ActivityController<T> screen(Activity from, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Taps an item of the main screen's options menu, which must be showing. */
    static void menuAction(MainActivity app, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) app.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** The app's screens that are not destroyed, and those of them that are started and resumed. */
    static final List<Activity> screens = new ArrayList<>(), started = new ArrayList<>(), resumed = new ArrayList<>();

    /** Ends the screens that finished, as the platform does (Robolectric leaves them resumed, receivers and all). */
    static void endFinished() {
        end(false);
    }

    static void end(boolean all) {
        Instrumentation platform = InstrumentationRegistry.getInstrumentation();
        for (Activity a : new ArrayList<>(screens)) {
            if (!all && !a.isFinishing()) continue;
            if (resumed.contains(a)) platform.callActivityOnPause(a);
            if (started.contains(a)) platform.callActivityOnStop(a);
            platform.callActivityOnDestroy(a);
        }
    }

    /** Starts the app as the platform does on a device: its id and manifest's providers first, then MainActivity. */
    static MainActivity launch() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { screens.add(a); }
            public void onActivityDestroyed(Activity a) { screens.remove(a); }
            public void onActivityStarted(Activity a) { started.add(a); }
            public void onActivityResumed(Activity a) { resumed.add(a); }
            public void onActivityPaused(Activity a) { resumed.remove(a); }
            public void onActivityStopped(Activity a) { started.remove(a); }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
        });
        if (System.getenv("APPLOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3a1f9c0b7d2e4f60");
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
        return signIn(USER, PASSWORD);
    }

    static MainActivity signIn(String user, String password) throws Exception {
        SettingAccountActivity account = accountScreen(user, password);
        account.findViewById(R.id.account_action_button).performClick();
        waitFor("the account screen to close", account::isFinishing);
        main.pause().resume();
        waitFor("the profile", () -> BroadWorks.mProfile != null && BroadWorks.mProfile.name != null);
        return main.get();
    }

    /** Firebase's part: a new token goes, as a NEW_TOKEN event, to the service that answers MESSAGING_EVENT. */
    static void newToken(String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Method starter = ServiceStarter.class.getDeclaredMethod("getInstance");
        starter.setAccessible(true);
        ((ServiceStarter) starter.invoke(null)).startMessagingService(app, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        Intent event = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Class.forName(event.getComponent().getClassName()).asSubclass(Service.class), event).create().startCommand(0, 1);
    }

    /** The text of the snackbar the activity shows, once it shows one. */
    static String snackbar(Activity activity) throws Exception {
        waitFor("a snackbar", () -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return text(activity, com.google.android.material.R.id.snackbar_text);
    }

    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        return ((TextView) view).getText().toString();
    }

    /** ContentResolver as the platform's sync manager answers it: a requested sync is pending until it runs. */
    @Implements(ContentResolver.class)
    public static class SyncManager extends ShadowContentResolver {
        @Implementation
        protected static boolean isSyncPending(Account account, String authority) {
            Status status = getStatus(account, authority);
            return status != null && status.syncRequests > 0;
        }
    }
}
