/*
 * Only holds the key names used for push notification registration: the device token list,
 * registration, device and application details. It also holds the event names a registration can
 * list.
 */
package com.dalrivio.callcontrolforbroadworks;

public class BroadWorksPushNotificationRegistration {
    
    public static final String kPushNotificationRegistration        = "PushNotificationRegistration";
    
    // BroadsWorks Push Notification Registration
    
    //  A <attribute> of <node>
    public static final String A_pushNotificationEvents                = "pushNotificationEvents";
    /**
     * deviceTokenList wraps the deviceToken entries.
     */
    public static final String A_deviceTokenList                       = "deviceTokenList";
    public static final String A_deviceToken                           = "deviceToken";
    public static final String A_token                                 = "token";
    public static final String A_event                                 = "event";
    public static final String A_registrationId                        = "registrationId";
    public static final String A_deviceOSType                          = "deviceOSType";
    public static final String A_deviceOSVersion                       = "deviceOSVersion";
    public static final String A_applicationId                         = "applicationId";
    public static final String A_applicationVersion                    = "applicationVersion";
    
    /**
     * Event names for push notification events.
     */
    public static final String kMWI                             = "MWI";
    public static final String kNEW_CALL                        = "NEW_CALL";
    public static final String kCALL_UPD                        = "CALL_UPD";
    public static final String kNEW_TEXT_MSG                    = "NEW_TEXT_MSG";
    
    
}
