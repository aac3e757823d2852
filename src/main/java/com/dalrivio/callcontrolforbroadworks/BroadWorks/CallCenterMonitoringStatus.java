/*
 * Holds call-center queue and agent counters as plain public ints, each starting at zero, along
 * with severity, threshold and previous-severity values for some of them; nothing here fills or
 * checks them.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

public class CallCenterMonitoringStatus {
    public int numCallsInQueue;
    public int numCallsInQueue_severity;
    public int expectedWaitTime;
    public int expectedWaitTime_severity;
    public int expectedWaitTime_prevSeverity;
    public int longestWaitTime;
    public int longestWaitTime_severity;
    public int averageSpeedOfAnswer;
    public int averageSpeedOfAnswer_severity;
    public int averageSpeedOfAnswer_threshold;
    public int averageSpeedOfAnswer_prevSeverity;
    public int averageHandlingTime;
    public int averageHandlingTime_severity;
    public int averageHandlingTime_threshold;
    public int averageHandlingTime_prevSeverity;
    public int numStaffedAgentsIdle;
    public int numAgentsStaffed;
    public int numStaffedAgentsUnavailable;
    public int numAgentsAssigned;
    // initializers
    public CallCenterMonitoringStatus() { }
    @Override
    public String toString() {
        // Prints eight of the nineteen fields as name: value pairs: queue size and expected wait
        // with their severities, plus the four agent counts. Longest wait, speed of answer,
        // handling time, all thresholds and all previous severities are left out.
        String description = "numCallsInQueue: " + numCallsInQueue;
        description += ", numCallsInQueue_severity: " + numCallsInQueue_severity;
        description += ", expectedWaitTime: " + expectedWaitTime;
        description += ", expectedWaitTime_severity: " + expectedWaitTime_severity;
        description += ", numAgentsAssigned: " + numAgentsAssigned;
        description += ", numAgentsStaffed: " + numAgentsStaffed;
        description += ", numStaffedAgentsIdle: " + numStaffedAgentsIdle;
        description += ", numStaffedAgentsUnavailable: " + numStaffedAgentsUnavailable;
        return description;
    }
}
