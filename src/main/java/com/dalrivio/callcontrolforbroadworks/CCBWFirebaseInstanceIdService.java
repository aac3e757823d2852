/*
 * Handles a new push token from Firebase Messaging. If push was already registered with the old
 * token, that registration is dropped and renewed from the callback. Otherwise, a first
 * registration is made only if push is supported and enabled.
 */
package com.dalrivio.callcontrolforbroadworks;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

public class CCBWFirebaseInstanceIdService extends FirebaseMessagingService {
    private static final String TAG = "ccbw.FirebaseInstanceIdService";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token (for push): " + token);

        // Drop the registration of the previous token before storing the new one. Both carry the
        // same registrationId, so the new registration is sent once the server has answered.
        final boolean registered = Preferences.getInstance(this).havePushNotificationSupport() &&
                Preferences.getInstance(this).getUsePushNotifications() &&
                Preferences.getInstance(this).getDeviceTokenForPushNotifications() != null;
        if(registered) {

            BroadWorks.getInstance(this).unregisterForPush(new BroadWorks.DoneCallback() {
                @Override
                public void done(String error) {
                    BroadWorks.getInstance(CCBWFirebaseInstanceIdService.this).registerForPush(null);
                }
            });
        }

        // The token is saved before the branch below, so registerForPush, which takes no token,
        // runs after the new value is stored. registered was computed from the old token, so this
        // branch fires only when no earlier registration existed, avoiding a second registration.
        Preferences.getInstance().setDeviceTokenForPushNotifications(token);

        if(!registered && Preferences.getInstance(this).havePushNotificationSupport() &&
                Preferences.getInstance(this).getUsePushNotifications()) {

            BroadWorks.getInstance(this).registerForPush(null);
        }
    }
}
