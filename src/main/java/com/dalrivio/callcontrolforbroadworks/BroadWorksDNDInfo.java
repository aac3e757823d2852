/*
 * Turns two string flags into booleans; only the exact, case-sensitive string "true" gives true,
 * so null, "TRUE" and "yes" all give false.
 */
package com.dalrivio.callcontrolforbroadworks;

public class BroadWorksDNDInfo {


    public static final String A_active = "name";                           //"active":"true"/"false",
    public static final String A_ringSplash = "ringSplash";                 //"ringSplash":"true"/"false"

    public boolean active;
    public boolean ringSplash;

    public BroadWorksDNDInfo(String active, String ringSplash) {

        this.active = active!=null && active.equals("true");
        this.ringSplash = ringSplash!=null && ringSplash.equals("true");
    }
}
