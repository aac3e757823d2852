/*
 * Robolectric tests that drive the app through its recent-calls list, voicemail page and push
 * handling, checking both the screen and the server's JSON state. Each test signs in or launches,
 * opens a page from the navigation drawer, waits for asynchronous loads with waitFor, then taps
 * rows or buttons and waits for the server record to change. hostPlayer runs before every test so
 * the shadow media player reports every source as 8000 ms long, which the duration and seek-bar
 * checks rely on. Push tests feed RemoteMessages straight into the receiver service and plant
 * Firebase tokens through reflection. forgetFirebaseToken clears that token store after each test
 * so no later test inherits a token.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

/** Call log, voicemail and push: J25-J28. */
public class LogsTest extends AppTest {

    /** The host's media player plays every voice message file as an 8 s recording. */
    @Before
    public void hostPlayer() {
        // MediaInfo(8000, 0) is an 8000 ms duration with a preparation delay of 0, so the player
        // is prepared at once and every row shows 00:08.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
    }

    /**
     * Expects eight call-log entries, newest first: row 0 is 20 minutes old and row 4 is 5 hours
     * old. The test adds a device contact with the name row 4 is expected to show.
     */
    @Test
    public void recentsListsTheCallLogNewestFirstAndCallsBack() throws Exception {
        MainActivity app = signIn();
        // Contacts permission is granted before the page opens, because the device contact added
        // next only matters if the app may read contacts.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsTest.addPhoneContact(app.getContentResolver(), "Lise Holm", "+4540404040", Phone.TYPE_MOBILE, null);
        openPage(app, R.id.nav_recents);
        ListView list = page(app, CalllogFragment.class).getListView();
        // Polls until all 8 entries are in the adapter; an earlier check could see a partial or
        // empty list.
        waitFor("the call log", () -> list.getAdapter().getCount() == 8);
        assertTrue(shows(list.getAdapter().getView(0, null, list), "Bo Lund"));
        assertTrue(shows(list.getAdapter().getView(0, null, list), "20 minutes ago"));
        assertTrue(shows(list.getAdapter().getView(1, null, list), "Karen Larsen"));
        assertTrue(shows(list.getAdapter().getView(4, null, list), "Lise Holm"));
        assertTrue(shows(list.getAdapter().getView(4, null, list), "5 hours ago"));

        // Calling back is asynchronous, so the test waits for the row's number to appear in the
        // server's calls array rather than asserting at once.
        tapRow(list, "Karen Larsen");
        waitFor("the call back", () -> state().getJSONArray("calls").toString().contains("+4570101032"));
    }

    /**
     * Three messages load; the first message's audio is stored in the app's files directory, then
     * played, seeked, paused and switched to speaker. Finally the file is deleted to check the
     * error shown on play.
     */
    @Test
    public void voicemailSavesTheAudioAndPlaysIt() throws Exception {
        MainActivity app = signIn();
        openPage(app, R.id.nav_voicemail);
        VoicemailFragment voicemail = page(app, VoicemailFragment.class);
        ListView list = voicemail.getListView();
        waitFor("the voice messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // the loaded settings fetch the messages themselves, not only the channel's summary event
        waitFor("voice messaging seen as active", () -> BroadworksSettings.getInstance().isActive("Voice Messaging User"));
        assertTrue(shows(list.getAdapter().getView(0, null, list), "Hansen Auto"));
        assertTrue(shows(list.getAdapter().getView(2, null, list), "Bo Lund"));
        assertTrue(shows(list.getAdapter().getView(2, null, list), "35 minutes ago"));
        // 00:08 is the 8000 ms duration from hostPlayer, shown as minutes and seconds.
        assertTrue(shows(list.getAdapter().getView(2, null, list), "00:08"));
        // The audio is fetched asynchronously, so the test waits for a non-empty file, not just
        // its existence.
        waitFor("the audio", () -> new File(app.getFilesDir(), "msg-001.WAV").length() > 0);

        tapRow(list, "Bo Lund");
        // Each button is found on a freshly bound view from the adapter, so it reflects the row's
        // current state after the tap.
        list.getAdapter().getView(2, null, list).findViewById(R.id.voicemail_fragment_row_play).performClick();
        assertTrue(voicemail.mPlayer.isPlaying());
        // Advancing the main looper 2 s lets playback and the seek-bar updates run; progress is
        // rounded to whole seconds because update ticks need not land exactly on 2000 ms, e.g.
        // 1900/1000f rounds to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(8000, voicemail.mSeekBar.getMax());
        assertEquals(2, Math.round(voicemail.mSeekBar.getProgress() / 1000f));
        // The listener is called directly with fromUser true, as a drag would, so the fragment
        // seeks the player to 5000 ms.
        shadowOf(voicemail.mSeekBar).getOnSeekBarChangeListener().onProgressChanged(voicemail.mSeekBar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, voicemail.mPlayer.getCurrentPosition());
        // A second click on the same play button pauses playback.
        list.getAdapter().getView(2, null, list).findViewById(R.id.voicemail_fragment_row_play).performClick();
        assertFalse(voicemail.mPlayer.isPlaying());

        // Playback starts on the voice-call stream; the speaker button stores speaker mode in
        // Preferences and moves the player to the music stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(voicemail.mPlayer).getTheAudioStreamType());
        list.getAdapter().getView(2, null, list).findViewById(R.id.voicemail_fragment_row_speaker).performClick();
        assertTrue(Preferences.getInstance().getSpeakerMode());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(voicemail.mPlayer).getTheAudioStreamType());

        // a message whose file is gone is reported when played
        assertTrue(new File(app.getFilesDir(), "msg-001.WAV").delete());
        tapRow(list, "Bo Lund");
        tapRow(list, "Bo Lund");
        list.getAdapter().getView(2, null, list).findViewById(R.id.voicemail_fragment_row_play).performClick();
        // Playing a message whose file is gone shows the error_voicemail_file_not_found text in a
        // snackbar instead of starting playback.
        assertEquals(app.getString(R.string.error_voicemail_file_not_found), snackbar(app));
    }

    @Test
    public void voicemailActionsChangeTheServerAndTheBadge() throws Exception {
        MainActivity app = signIn();
        openPage(app, R.id.nav_voicemail);
        VoicemailFragment voicemail = page(app, VoicemailFragment.class);
        ListView list = voicemail.getListView();
        // The unread badge is the action view of the drawer's voicemail menu item; it starts at 2,
        // so two of the three messages are unread.
        TextView badge = (TextView) ((NavigationView) app.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_voicemail).getActionView();
        waitFor("the unread count", () -> "2".equals(badge.getText().toString()));

        tapRow(list, "Bo Lund");
        menuAction(app, R.id.voicemessageaction_mark_as_read);
        // voicemailOf returns the message's JSON as text, so read state is checked by substring.
        waitFor("read on the server", () -> voicemailOf("msg-001").contains("\"read\":true"));
        waitFor("the unread count", () -> "1".equals(badge.getText().toString()));
        menuAction(app, R.id.voicemessageaction_mark_as_unread);
        waitFor("unread on the server", () -> voicemailOf("msg-001").contains("\"read\":false"));

        list.getAdapter().getView(2, null, list).findViewById(R.id.voicemail_fragment_row_call).performClick();
        // The row's call button dials the caller's number, which then shows up in the server's
        // calls.
        waitFor("the call", () -> state().getJSONArray("calls").toString().contains("+4570101002"));

        list.getAdapter().getView(2, null, list).findViewById(R.id.voicemail_fragment_row_share).performClick();
        // Share starts a chooser; the ACTION_SEND intent itself is carried in the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri audio = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content URI of the app's file provider, with the file name as its
        // path.
        assertEquals("content://dk.ixrelin.scaleassistent.voicemessagefileprovider/msg-001.WAV", audio.toString());
        // The receiving app reads the stream (closing the descriptor itself needs java.io opened to Robolectric).
        try (InputStream in = new FileInputStream(app.getContentResolver().openFileDescriptor(audio, "r").getFileDescriptor())) {
            // Bytes read through the provider must equal the stored file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "msg-001.WAV").toPath()), in.readAllBytes());
        }

        list.getAdapter().getView(2, null, list).findViewById(R.id.voicemail_fragment_row_delete).performClick();
        // Delete asks for confirmation first; the message is only removed after the positive
        // button is clicked.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete the message from Bo Lund?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Both sides must drop the message: voicemailOf gives an empty string once no entry has
        // that id, and the list shrinks from 3 to 2.
        waitFor("the message to go", () -> voicemailOf("msg-001").isEmpty() && list.getAdapter().getCount() == 2);
    }

    @Test
    public void pushRegistersAtSignInAndAgainForANewToken() throws Exception {
        // The token is planted before the sign-in button is clicked, so the registration that
        // follows sign-in can use it.
        SettingAccountActivity account = accountScreen(USER, PASSWORD);
        firebaseToken("fcm-token-1");
        account.findViewById(R.id.account_action_button).performClick();
        waitFor("the account screen to close", account::isFinishing);
        // The main activity is paused and resumed after the account screen closes, as returning to
        // it would; registration is then awaited.
        main.pause().resume();
        waitFor("the registration", () -> registrations().contains("\"token\":\"fcm-token-1\""));
        assertTrue(registrations().contains("\"applicationId\":\"dk.ixrelin.scaleassistent\""));
        assertTrue(registrations().contains("\"registrationId\":\"3a1f9c0b7d2e4f60\""));

        // A token refresh re-registers with the new token; the array still holds one entry, so the
        // registration is replaced, not added.
        newToken("fcm-token-2");
        waitFor("the new registration", () -> registrations().contains("\"token\":\"fcm-token-2\""));
        assertEquals(1, user(USER).getJSONArray("pushRegistrations").length());
    }

    @Test
    public void mwiPushShowsTheNotificationThatOpensVoicemail() throws Exception {
        MainActivity app = signIn();
        // The message's newVM value of 2 becomes the count in the notification text, posted under
        // notification id 0.
        Robolectric.setupService(CCBWPushMessageReceiver.class).onMessageReceived(mwi("2"));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("You have 2 new voice messages", shadowOf(notification).getContentText().toString());

        // Sending the content intent starts an activity; handing that intent to main via newIntent
        // must resume the voicemail page and set its title.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main.newIntent(tap);
        VoicemailFragment voicemail = page(app, VoicemailFragment.class);
        assertTrue(voicemail.isResumed());
        assertEquals(app.getString(R.string.action_voicemail), app.getTitle().toString());
        waitFor("the voice messages", () -> voicemail.getListView().getAdapter().getCount() == 3);
    }

    @Test
    public void emptyOrZeroMwiPushCancelsTheNotification() throws Exception {
        // launch rather than signIn: the notification is posted and cancelled here without a
        // signed-in account.
        MainActivity app = launch();
        CCBWPushMessageReceiver receiver = Robolectric.setupService(CCBWPushMessageReceiver.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        receiver.onMessageReceived(mwi("1"));
        assertNotNull(shadowOf(notifications).getNotification(0));
        // A newVM of 0 cancels notification 0.
        receiver.onMessageReceived(mwi("0"));
        assertNull(shadowOf(notifications).getNotification(0));
        receiver.onMessageReceived(mwi("3"));
        // After a count of 3 posts the notification again, a message with no data at all also
        // leaves no notification.
        receiver.onMessageReceived(new RemoteMessage.Builder("100000000000@fcm.googleapis.com").build());
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @After
    public void forgetFirebaseToken() throws Exception {
        // With no FirebaseApp initialised in this test there is no token to clear, and store()
        // would call FirebaseInstanceId.getInstance, which needs one.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) return;
        // The store's deleteAll is reached by reflection; it removes the planted token so a later
        // test does not register with it.
        Method deleteAll = store().getClass().getMethod("deleteAll");
        deleteAll.setAccessible(true);
        deleteAll.invoke(store());
    }

    static RemoteMessage mwi(String newVM) {
        // newVM is the data key the receiver reads as the count of new messages.
        return new RemoteMessage.Builder("100000000000@fcm.googleapis.com").addData("newVM", newVM).build();
    }

    /** The platform's part: Firebase holds this token for the app, as Play services would have handed it. */
    static void firebaseToken(String token) throws Exception {
        // Calls the store's private saveToken with five strings; the sender ID comes from the
        // initialised FirebaseApp's options and "*" is passed as the scope argument.
        Method save = store().getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(store(), "", FirebaseApp.getInstance().getOptions().getGcmSenderId(), "*", token, "3256");
    }

    static Object store() throws Exception {
        // getInstance is called first so the static store field is set before it is read.
        FirebaseInstanceId.getInstance();
        Field store = FirebaseInstanceId.class.getDeclaredField("store");
        store.setAccessible(true);
        // get(null) reads a static field.
        return store.get(null);
    }

    static String registrations() throws Exception {
        // Returned as JSON text so tests can check fields by substring.
        return user(USER).getJSONArray("pushRegistrations").toString();
    }

    static String voicemailOf(String id) throws Exception {
        JSONArray all = user(USER).getJSONArray("voicemails");
        // Linear search by id; returns the first matching message as text.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i).toString();
        // An empty string means no message has that id, which the delete test waits for.
        return "";
    }
}
