/*
 * Room entity for one row of the enterprise_directory table, keyed by userId. The A_ constants
 * serve as column names and as the names the DAO queries are built from. The AV_filter_ strings
 * are ready-made SQL conditions for a WHERE clause. After callers fill a row,
 * concatenateSeearchableColumns fills searchdata and setSortName fills the two sort keys; both
 * read only the name and detail fields, so they must be called again after those fields change.
 * Public fields without @ColumnInfo are still stored by Room under their own field names.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.database.DatabaseUtils;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.dalrivio.callcontrolforbroadworks.Util;

import java.util.Locale;

@Entity(tableName = "enterprise_directory")
public class DirectoryDetails {
    public static final String A_DND = "DoNotDisturb";
    public static final String A_DisplayName = "DisplayName";
    public static final String A_SortName = "SortName";
    public static final String A_additionalDetails = "additionalDetails";
    public static final String A_department = "department";
    public static final String A_emailAddress = "emailAddress";
    public static final String A_extension = "extension";
    public static final String A_firstName = "firstName";
    public static final String A_groupId = "groupId";
    public static final String A_hookStatus = "hookStatus";
    public static final String A_isVirtualUser = "isVirtualUser";
    public static final String A_lastName = "lastName";
    public static final String A_mobile = "mobile";
    public static final String A_name = "name";
    public static final String A_number = "number";
    public static final String A_serviceProvider = "serviceProvider";
    public static final String A_source = "source";
    public static final String A_title = "title";
    public static final String A_userId = "userId";
    public static final String AV_source_enterprise_common = "EnterpriseCommon";
    public static final String AV_source_enterprise = "Enterprise";
    public static final String AV_source_group = "GroupCommon";
    public static final String AV_source_personal = "Personal";
    public static final String AV_source_phone = "phone";

    /**
     * Room stores booleans as integers, so favorites match 1.
     */
    public static final String AV_filter_favorites = "favorite=1";
    /**
     * Matches every row that has a source, whatever its value.
     */
    public static final String AV_filter_all = "source is not null";
    /**
     * sqlEscapeString quotes the value, giving source = 'Enterprise'.
     */
    public static final String AV_filter_enterprise =
            "source = " + DatabaseUtils.sqlEscapeString(AV_source_enterprise);
    public static final String AV_filter_personal =
            "source = " + DatabaseUtils.sqlEscapeString(AV_source_personal);
    public static final String AV_filter_phone =
            "source = " + DatabaseUtils.sqlEscapeString(AV_source_phone);
    /**
     * The group view matches both the group source and the enterprise common source.
     */
    public static final String AV_filter_group =
            "source = " + DatabaseUtils.sqlEscapeString(AV_source_group)
            + " OR source = " + DatabaseUtils.sqlEscapeString(AV_source_enterprise_common);

    /**
     * Supplied by the caller, never generated, and required; a second row with the same userId
     * falls under the DAO's REPLACE or IGNORE conflict rule.
     */
    @PrimaryKey(autoGenerate = false)
    @NonNull
    @ColumnInfo(name = A_userId)
    public String userId;
    /**
     * Stored in the column name, which the DAO's display name query reads first.
     */
    @ColumnInfo(name = A_name)                                      public String displayName;
    @ColumnInfo(name = A_serviceProvider)                           public String serviceProvider;
    @ColumnInfo(name = A_groupId)                                   public String groupId;
    @ColumnInfo(name = A_lastName)                                  public String lastName;
    @ColumnInfo(name = A_firstName)                                 public String firstName;
    @ColumnInfo(name = A_number)                                    public String number;
    @ColumnInfo(name = A_extension)                                 public String extension;
    @ColumnInfo(name = A_isVirtualUser)                             public boolean isVirtualUser;

    public String additionalDetails_department;
    public boolean nameLooksLikeAPhoneNumber;
    public String additionalDetails_title;
    public String additionalDetails_emailAddress;
    public String additionalDetails_mobile;
    public String searchdata;
    public String alternate_sortName;
    public String sortName;
    public long phone_contact_id;

    /**
     * Rows built without setting source count as enterprise entries and match
     * AV_filter_enterprise.
     */
    @ColumnInfo(name = "source")                        public String source = AV_source_enterprise;
    @ColumnInfo(name = "bc_Active")                     public boolean bc_active;
    @ColumnInfo(name = "bc_BusyState")                  public String bc_BusyState;
    @ColumnInfo(name = "bc_ContactId")                  public String bc_ContactId;
    @ColumnInfo(name = "pa_Active")                     public boolean pa_active;
    @ColumnInfo(name = "pa_Presence")                   public String pa_presence;
    @ColumnInfo(name = "pa_ExpirationTime")             public String pa_expirationTime;
    /**
     * Changed in place by the DAO's updateFavorite and counted by countFavorites.
     */
    @ColumnInfo(name = "favorite")                      public boolean favorite;
    @ColumnInfo(name = A_DND)                           public boolean dnd;
    @ColumnInfo(name = "callState")                     public String callState;
    @ColumnInfo(name = A_hookStatus)                    public String hookStatus;

    /**
     * Fills searchdata in lower case with the first and last name, or with displayName only when
     * both names are empty, then department, email, mobile, number and extension, each followed by
     * a space except extension. Example: Ann, Lee and extension 204 give "ann lee 204". Callers
     * read searchdata; the return value is always empty.
     */
    public String concatenateSeearchableColumns() {
        StringBuilder out = new StringBuilder();
        if (firstName != null && firstName.length() > 0)
            out.append(firstName).append(" ");
        if (lastName != null && lastName.length() > 0)
            out.append(lastName).append(" ");
        if (out.length() == 0) {
            if (displayName != null && displayName.length() > 0)
                out.append(displayName).append(" ");
        }
        if (additionalDetails_department != null && additionalDetails_department.length() > 0)
            out.append(additionalDetails_department).append(" ");
        if (additionalDetails_emailAddress != null && additionalDetails_emailAddress.length() > 0)
            out.append(additionalDetails_emailAddress).append(" ");
        if (additionalDetails_mobile != null && additionalDetails_mobile.length() > 0)
            out.append(additionalDetails_mobile).append(" ");
        if (number != null && number.length() > 0)
            out.append(number).append(" ");
        if (extension != null && extension.length() > 0)
            out.append(extension);

        this.searchdata = out.toString().toLowerCase();
        return "";
    }

    /**
     * Builds two upper-case keys with no separator: alternate_sortName is last name then first
     * name, and sortName is first name then last name; each falls back to displayName when both
     * names are null or empty. Example: Ann Lee gives sortName "ANNLEE" and alternate_sortName
     * "LEEANN". Only sortName is returned, and only sortName can get the "_" prefix.
     */
    public String setSortName() {
        this.alternate_sortName = "";

        if (this.lastName != null)
            this.alternate_sortName += this.lastName;
        if (this.firstName != null)
            this.alternate_sortName += this.firstName;
        if (this.alternate_sortName.length() == 0)
            this.alternate_sortName = this.displayName == null ? "" : this.displayName.toUpperCase();
        else
            this.alternate_sortName = this.alternate_sortName.toUpperCase();

        this.sortName = "";
        if (this.firstName != null)
            this.sortName += this.firstName;
        if (this.lastName != null)
            this.sortName += this.lastName;
        if (this.sortName.length() == 0)
            this.sortName = this.displayName == null ? "" : this.displayName.toUpperCase();
        else
            this.sortName = this.sortName.toUpperCase();

        // An empty sortName yields an empty firstLetter, which contains always accepts, so it gets
        // no prefix; a name starting with a digit, such as "3RD FLOOR", becomes "_3RD FLOOR".
        String firstLetter = this.sortName.length() == 0 ? "" : this.sortName.substring(0, 1).toUpperCase(Locale.US);
        String allLetters = "ABCDEFGHIJKLMNOPQRTSUVWXYZ#";
        if (!allLetters.contains(firstLetter))
            this.sortName = "_" + this.sortName;  // special characters will be placed at the end.
        return this.sortName;
    }
    @Override
    public String toString() {
        // Names and flags always print, with null names shown as "null"; the optional details are
        // appended only when non-empty.
        String out = firstName + " " + lastName + " (" + displayName + ")" +
                "(" + this.userId + ")" +
                ", fav: " + this.favorite +
                ", bc_active: " + this.bc_active;
        out += ", pa_active: " + this.pa_active +  ", pa_presence: " +  this.pa_presence ;
        if( ! Util.isNullOrEmpty(this.pa_expirationTime))
            out += " (pa_expirationTime: " + this.pa_expirationTime + ")" ;
        out +=  ", dnd: " +  this.dnd  ;
        out +=  ", hookStatus: " +  this.hookStatus;
        if (! Util.isNullOrEmpty(this.bc_BusyState))
            out +=  ", bc_BusyState: " +  this.bc_BusyState ;
        out += ", source: " +  this.source ;
        out += ", isVirtualUser: " +  this.isVirtualUser;
        if (!Util.isNullOrEmpty(this.additionalDetails_department))
            out += ", department: " + this.additionalDetails_department;
        if (!Util.isNullOrEmpty(this.number))
            out += ", number: " + this.number;
        if (!Util.isNullOrEmpty(this.additionalDetails_mobile))
            out += ", mobile: " + this.additionalDetails_mobile;
        if (!Util.isNullOrEmpty(this.extension))
            out += ", extension: " + this.extension;
        return out;
    }
}
