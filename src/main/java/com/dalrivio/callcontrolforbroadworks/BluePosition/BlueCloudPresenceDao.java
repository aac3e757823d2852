package com.dalrivio.callcontrolforbroadworks.BluePosition;

/**
 * Stores presences by ScaleUserId; implemented by BlueCloudPresenceDao_Impl.
 */
public interface BlueCloudPresenceDao {

    void insert(BlueCloudPresence... presences);

    void clear();

    BlueCloudPresence getBlueCloudPresence(String scaleUserId);
}
