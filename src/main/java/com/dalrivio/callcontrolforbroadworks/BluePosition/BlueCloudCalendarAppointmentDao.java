/*
 * Declares the appointment store: batch insert, clear all, row count, and lookup of every
 * appointment for one ScaleUserId.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import java.util.List;

public interface BlueCloudCalendarAppointmentDao {

    void insert(BlueCloudCalendarAppointment... appointments);

    void clear();

    int count();

    List<BlueCloudCalendarAppointment> getBlueCloudCalendarAppointments(String scaleUserId);
}
