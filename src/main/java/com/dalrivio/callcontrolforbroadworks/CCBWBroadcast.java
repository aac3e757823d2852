/*
 * Holds the action names and extra keys used for in-app broadcasts, plus two static helpers.
 * sendBroadcast builds an Intent whose action names the sending channel and whose extras carry the
 * event type, data, user id and error, and limits delivery to this app's package. setNotification
 * posts or removes a silent, low-priority, persistent notification whose id is the given icon
 * value.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class CCBWBroadcast {

    /**
     * Action strings name the sending component and are matched by receivers' IntentFilters. The
     * kEventType_* values travel in the kEventType extra.
     */
    public static final String kFromBroadWorks = "BroadcastFromBroadWorks";

    public static final String kFromXSIEvents = "BroadcastFromXSIEvents";
    public static final String kFromXSIActions = "BroadcastFromXSIActions";

    public static final String kEventType = "EventType";
    public static final String kEventType_callUpdate = "kEventType_callUpdate";
    public static final String kEventType_cc = "kEventType_cc";
    public static final String kEventType_hookStatus = "kEventType_hookStatus";
    public static final String kEventType_presence = "kEventType_presence";
    public static final String kEventType_registerForPush = "registerForPush";
    public static final String kEventType_unregisterForPush = "unregisterForPush";
    public static final String kEventType_disconnected = "kEventType_disconnected";
    public static final String kEventType_get = "get";
    public static final String kEventType_putCompleted = "kEventType_putCompleted";

    public static final String kFromBlueCloud = "BroadcastFromBlueCloud";
    public static final String kFromONEAppService = "FromONEAppService";

    /**
     * Extra keys read back by receivers with getStringExtra.
     */
    public static final String kUserId = "userId";
    public static final String kError = "error";
    public static final String kEventData = "eventData";
    public static final String kEventType_ONEAppConfig_update = "ONEAppConfig_update";
    public static final String kEventType_PhoneContactsUpdated = "PhoneContactsUpdated";
    public static final String kEventType_CallLogUpdated = "CallLogUpdated";
    public static final String kFromCalls = "BroadcastFromCalls";
    public static final String kFromMain = "BroadcastFromMain";
    public static final String kFromContactsUtil = "FromContactsUtil";
    public static final String kSource = "kSource";
    public static final String kEventType_MEXupdated = "MEXupdated";

    /**
     * A null argument leaves its extra out, so receivers read null for it. An empty error or "OK"
     * counts as success and is not attached. With a null context, it falls back to MainActivity's
     * application context.
     */
    public static void sendBroadcast(Context context, String TAG, String from, String event, String userId, String eventData, String error) {

        Log.d(TAG, "sendBroadcast(), event: " + event + ", userId: " + userId + ", error: " + error);

        Intent intent = new Intent();

        intent.setAction(from);

        if (event != null) {
            intent.putExtra(kEventType, event);
        }
        if (eventData != null) {
            intent.putExtra(kEventData, eventData);
        }
        if (userId != null) {
            intent.putExtra(kUserId, userId);
        }
        if (error != null && error.length() > 0 && !error.equals("OK")) {
            intent.putExtra(kError, error);
        }

        if (context != null) {
            // setPackage limits delivery to receivers inside this app, such as the not-exported
            // receiver registered in CCBWActivity.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            Context appContext = MainActivity.getAppContext();
            intent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intent);
        }
    }
    /**
     * Non-null notificationText posts the notification; null cancels the one posted earlier under
     * the same icon value, which serves as the notification id. On API 26 and later, msg becomes
     * the channel's user-visible name.
     */
    public static void setNotification(String TAG, Context context, String msg, String notificationText, int icon) {
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationText != null) {
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the notification launches MainActivity with CLEAR_TOP, clearing activities
            // above it in the task.
            PendingIntent intent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Log.d(TAG, "setNotification(), setting " + msg + ", " + notificationText);
            Log.d(TAG, "setNotification() Build.VERSION.SDK =" + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
            Log.d(TAG, "setNotification() android.os.Build.VERSION_CODES.O=" + android.os.Build.VERSION_CODES.O);

            NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Log.d(TAG, "setNotification() using a NotificationChannel");

                // The channel id is fixed, so every call reuses one channel. Creating a channel
                // that already exists does not change its importance. setSound(null, null) keeps
                // the channel silent.
                String NOTIFICATION_CHANNEL_ID = "no dots in this channel";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, msg, importance);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);

                builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            } else {
                builder = new NotificationCompat.Builder(context.getApplicationContext());
            }

            builder.setAutoCancel(false).
                    setPriority(Notification.PRIORITY_LOW).
                    setContentText(notificationText);

            // From Lollipop onward, a fixed small icon and the primary color are used, and icon
            // serves only as the notification id. Older versions also draw it as the small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d(TAG, "setNotification() SDK_INT " + android.os.Build.VERSION.SDK_INT + " is >= LOLLIPOP (" + android.os.Build.VERSION_CODES.LOLLIPOP + ")");
                builder.setSmallIcon(R.drawable.ic_action_dnd);
                builder.setColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                builder.setSmallIcon(icon);
            }

            Notification notification = builder.build();
            // defaults of 0 drops default sound, vibration and lights. FLAG_NO_CLEAR keeps the
            // notification from being removed by clear-all, so it goes away only through the
            // null-text path or its own id.
            notification.defaults = 0;
            notification.flags |= Notification.FLAG_NO_CLEAR;

            notificationManager.notify(icon, notification);
        } else {
            notificationManager.cancel(icon);
            Log.d(TAG, "setNotification(), clearing " + msg + ", " + notificationText);
        }
    }
}
