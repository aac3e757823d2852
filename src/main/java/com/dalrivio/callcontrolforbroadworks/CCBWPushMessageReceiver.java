/*
 * Reads the new voicemail count from each incoming push message and keeps one status bar
 * notification, id 0, in step with it. onMessageReceived turns the data map into text, and
 * getNewVMFromMWI pulls the count out of that text. sendNotification then posts or replaces the
 * notification, or clearNotification cancels it. The count is saved through Preferences
 * afterwards, and the next sendNotification compares against that saved value to decide whether to
 * play a sound.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the new voicemail count in a push data payload into a single status bar notification, and
 * removes that notification when the count is zero or the payload is empty. Firebase hands every
 * message event, a new token too, to this one service; onNewToken comes from its superclass.
 */
public class CCBWPushMessageReceiver extends CCBWFirebaseInstanceIdService {
    private static final String TAG = "ccbw." + CCBWPushMessageReceiver.class.getSimpleName();
    public static final String A_NewVM = "newVM";

    /**
     * Returns the newVM value from a text payload. It returns 0 when the text is empty or
     * unparsable, lacks the key, holds "0" or holds a non-number; every failure is caught and
     * logged. Example: "{newVM=3}" gives 3, and "{newVM=abc}" gives 0.
     */
    int getNewVMFromMWI (String mwi) {
        int newVM = 0;
        try {
            // A null argument throws here and falls to the generic catch, so the result is 0.
            mwi = mwi.trim();
            JSONObject jObject = null;
            if (mwi != null && mwi.length() > 0) {
                jObject = new JSONObject(mwi);
            }
            if (jObject != null) {
                // The null fallback makes a missing key come back as null, so the next check can
                // tell it apart from a present value.
                String a_NewVM = jObject.optString(A_NewVM, null);
                if (a_NewVM != null && !a_NewVM.equalsIgnoreCase("0")) {
                    newVM = Integer.parseInt(a_NewVM);
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "convertMWIToText(), JSONException parsing:" + mwi + ", e.getMessage():" + e.getMessage());
        } catch (Exception e) {
            Log.d(TAG, "convertMWIToText(), Exception parsing:" + mwi + ", e.getMessage():" + e.getMessage());
        }
        return newVM;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived");
        Log.d(TAG, "From: " + remoteMessage.getFrom() + ", visibility: " + VisibilityManager.getIsVisible());

        // Check if message contains a data payload.
        int newVM = 0;
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Map.toString gives {key=value, ...}. Android's org.json tokenizer accepts = between
            // key and value and also accepts unquoted values, which lets getNewVMFromMWI read this
            // form.
            newVM = getNewVMFromMWI(remoteMessage.getData().toString());
            if (newVM > 0) {
                sendNotification(newVM);
            } else {
                clearNotification();
            }
            // Must run after sendNotification, which compares newVM with this stored value to
            // choose whether to ring. For example, with 2 stored, a new count of 3 rings, and a
            // repeat of 3 updates silently.
            Preferences.getInstance(this).setLastNewVM(newVM);
        } else {
            Log.d(TAG, "onMessageReceived(), convertMWIToText() returned nada");
            // A message with no data payload is taken as no new voicemail, but the stored count is
            // left unchanged.
            clearNotification();
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void clearNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.d(TAG, "clearNotification()");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is the same id sendNotification posts under, so this removes that one notification;
        // cancelling when none is shown does nothing.
        notificationManager.cancel(0);
    }

    private void sendNotification(int newVM) {
        String channelId = getString(R.string.app_name_in_footer);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(A_NewVM, newVM);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens MainActivity with the newest count.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The count fills the format slot of the voicemail text resource.
        String message = String.format(getString(R.string.voicemail_notification_text), newVM);
        Log.d(TAG, "sendNotification(), message: " + message);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.app_name_in_footer);
            String description = "MWI";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id and name both come from the app name string, so the builder below,
            // given the same channelId, posts into this channel. Creating a channel whose id
            // already exists does not add a second one.
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.setLightColor(R.color.colorAccent);
            channel.canShowBadge();
            channel.setShowBadge(true);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
        if (message != null) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // setAutoCancel(false) keeps the notification after a tap. clearNotification removes
            // it when a later message brings a zero count or no data.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.app_icon_statusbar)
                            .setContentTitle(getString(R.string.voicemail_notification_title))
                            .setContentText(message)
                            .setAutoCancel(false)
                            .setContentIntent(pendingIntent);
            // Rings only when the count rose above the last saved one, so repeated pushes with the
            // same or a lower count update the text silently.
            if (newVM > Preferences.getInstance(this).getLastNewVM()) {
                notificationBuilder.setSound(defaultSoundUri);
            }
            // Posting under id 0 replaces any earlier voicemail notification instead of stacking a
            // new one.
            notificationManager.notify(0, notificationBuilder.build());
        } else {
            notificationManager.cancel(0);
        }
    }

}
