/*
 * Plain data holder for one row of a contact detail list: a display name, a row index, a layout
 * resource id, an optional label and number, a mobile flag and an enabled flag. Static strings
 * supply fixed names for Android, BroadWorks number, profile and calendar rows.
 */
package com.dalrivio.callcontrolforbroadworks;

public class ContactDetailFragmentRow {

    public static String kAndroidNumberRow = "AndroidNumberRow";
    public static String kAndroidNameRow = "AndroidNameRow";
    public static String kAndroidEmailRow = "AndroidEmailRow";

    // For BroadWorks

    public static String kNumberRow_Mobile = "Mobile";
    public static String kNumberRow_Number = "Number";
    public static String kNumberRow_Extension = "Extension";
    public static String kNumberRow_Email = "Email";

    public static String kProfileRow_Mobile = "ProfileMobile";
    public static String kProfileRow_Number = "ProfileNumber";
    public static String kProfileRow_Extension = "ProfileExtension";
    public static String kProfileRow_Email = "ProfileEmail";

    // For Calendar

    public static String kCalendarRow1 = "1";
    public static String kCalendarRow2 = "2";

    public static String kNameRow = "name";

    public int row;
    public String name;
    public String number;
    public String label;
    public int layout;
    public boolean mobile;
    public boolean enabled;

    /**
     * Enabled is derived from the layout: the section-header layout makes the row disabled, and
     * any other layout makes it enabled.
     */
    public ContactDetailFragmentRow(String name, int row, int layout) {
        this.name = name;
        this.row = row;
        this.layout = layout;

        if (layout == R.layout.contactdetail_fragment_section_header_row) {
            enabled = false;
        }
        else {
            enabled = true;
        }
    }

    /**
     * The caller decides enabled directly, whatever the layout.
     */
    public ContactDetailFragmentRow(String name, int row, int layout, boolean enabled) {
        this.name = name;
        this.row = row;
        this.layout = layout;

        this.enabled = enabled;
    }

    /**
     * Number rows are always enabled, whatever the layout.
     */
    public ContactDetailFragmentRow(String name, int row, int layout, String label, String number, boolean mobile) {
        this.name = name;
        this.row = row;
        this.layout = layout;
        this.number = number;
        this.label = label;
        this.mobile = mobile;
        this.enabled = true;
    }

    /**
     * Same as the constructor above, but mobile keeps its default of false.
     */
    public ContactDetailFragmentRow(String name, int row, int layout, String label, String number) {
        this.name = name;
        this.row = row;
        this.layout = layout;
        this.number = number;
        this.label = label;
        this.enabled = true;
    }
}
