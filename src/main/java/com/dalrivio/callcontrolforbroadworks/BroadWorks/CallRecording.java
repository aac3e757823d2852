/*
 * Plain holder for a user's call recording setting: the A_ constants are field names, the
 * AV_recordingMode_ constants are the known mode strings, and recordingMode and the announcement
 * flag carry the values, with no parsing or checking done here.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import com.dalrivio.callcontrolforbroadworks.MainActivity;

public class CallRecording {
    private static final String TAG = MainActivity.TAG_PREFIX + CallRecording.class.getSimpleName();
    public static final String A_recordingMode = "recordingMode";
    public static final String A_playCallRecordingStartStopAnnouncement = "playCallRecordingStartStopAnnouncement";
    public static final String AV_recordingMode_always = "always";
    public static final String AV_recordingMode_always_pause_resume = "always-pause-resume";
    public static final String AV_recordingMode_never = "never";
    public static final String AV_recordingMode_on_demand = "on-demand";
    public static final String AV_recordingMode_on_demand_user_start = "on-demand-user-start";
    public String recordingMode;
    public boolean playCallRecordingStartStopAnnouncement;
}
