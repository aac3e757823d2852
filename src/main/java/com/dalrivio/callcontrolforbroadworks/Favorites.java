/*
 * Holds string constants for favorites: three keys prefixed "favorite_", plus two contact-type
 * strings.
 */
package com.dalrivio.callcontrolforbroadworks;

public class Favorites {
    // Row in favorites table, points to one contact
    public static final String kId = "favorite_id";
    public static final String kSortName = "favorite_sortname";
    public static final String kType = "favorite_type";
    /**
     * Each of these two values is the same text as its own constant name.
     */
    public static final String kEnterpriseContactType = "kEnterpriseContactType";
    public static final String kPhoneContactType = "kPhoneContactType";

}
