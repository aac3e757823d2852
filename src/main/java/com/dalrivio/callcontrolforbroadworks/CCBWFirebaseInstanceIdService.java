package com.dalrivio.callcontrolforbroadworks;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

public class CCBWFirebaseInstanceIdService extends FirebaseMessagingService {
    private static final String TAG = "ccbw.FirebaseInstanceIdService";

    @Override
    public void onNewToken(String s) {
        String token = s;
        Log.d(TAG, "Refreshed token (for push): " + token);

        // Drop the registration of the previous token before storing the new one
        if(Preferences.getInstance(this).havePushNotificationSupport() &&
                Preferences.getInstance(this).getUsePushNotifications() &&
                Preferences.getInstance(this).getDeviceTokenForPushNotifications() != null) {

            BroadWorks.getInstance(this).unregisterForPush(null);
        }

        // This uses getInstance() without a context. It relies on the getInstance(this) call just
        // above having already created the instance.
        Preferences.getInstance().setDeviceTokenForPushNotifications(token);

        // Registration happens only after the new token is stored, so it uses that token.
        if(Preferences.getInstance(this).havePushNotificationSupport() &&
                Preferences.getInstance(this).getUsePushNotifications()) {

            BroadWorks.getInstance(this).registerForPush(null);
        }
    }
}
