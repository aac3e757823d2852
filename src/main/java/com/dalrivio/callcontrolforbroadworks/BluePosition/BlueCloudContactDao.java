/*
 * Declares the contact store: batch insert, clear all, count, and lookup by ScaleUserId.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

public interface BlueCloudContactDao {

    void insert(BlueCloudContact... contacts);

    void clear();

    int count();

    BlueCloudContact getBlueCloudContact(String scaleUserId);
}
