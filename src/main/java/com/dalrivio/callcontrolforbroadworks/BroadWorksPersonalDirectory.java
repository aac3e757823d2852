/*
 * Only holds the JSON key names for personal directory responses. These include the paging
 * counters startIndex, numberOfRecords and totalAvailableRecords.
 */
package com.dalrivio.callcontrolforbroadworks;

public class BroadWorksPersonalDirectory {
    
    // BroadsWorks Personal Directory
    
    // A <attribute> of <node>
    public static final String A_Personal                          = "Personal";
    public static final String A_commonPhoneEntry                  = "commonPhoneEntry";
    public static final String A_entry                             = "entry";
    public static final String A_startIndex                        = "startIndex";
    public static final String A_numberOfRecords                   = "numberOfRecords";
    public static final String A_totalAvailableRecords             = "totalAvailableRecords";

}
