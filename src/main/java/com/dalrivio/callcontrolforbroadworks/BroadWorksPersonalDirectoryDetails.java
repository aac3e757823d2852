package com.dalrivio.callcontrolforbroadworks;

/**
 * Key names only. A_entryName maps to "name", not "entryName".
 */
public class BroadWorksPersonalDirectoryDetails {
    
    // BroadsWorks Personal Directory Details
    
    // A <attribute> of <node>
    public static final String A_entryName                         = "name";
    public static final String A_phoneNumber                       = "number";

}
