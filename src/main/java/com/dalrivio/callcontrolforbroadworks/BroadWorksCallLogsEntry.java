/*
 * Represents one call log entry, built either from a JSON object plus a type chosen by the caller,
 * or directly from field values. The JSON constructor reduces the phone number to its number part
 * through Calls and derives a dial string with separators stripped. When the server's name is
 * "Unavailable" or merely contains the number, the name is replaced with a contact name if
 * contacts permission is granted. Otherwise, the number itself becomes the name.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.telephony.PhoneNumberUtils;

import androidx.core.app.ActivityCompat;

import java.io.Serializable;

import org.json.JSONObject;

public class BroadWorksCallLogsEntry implements Serializable {

    //Calllog mirror constants
    public static final String  A_callLogsEntry              = "callLogsEntry";
    private static final String A_name              = "name";
    private static final String A_countryCode       = "countryCode";
    private static final String A_phoneNumber       = "phoneNumber";
    private static final String A_time              = "time";
    private static final String A_callLogId         = "callLogId";
    private static final String A_type              = "type";

    public final static String AV_Unavailable       = "Unavailable";

    public final static String AV_type_placed       = "placed";
    public final static String AV_type_received     = "received";
    public final static String AV_type_missed       = "missed";

    public  String name;
    public  String countryCode;
    public  String phoneNumber;
    /**
     * The phone number with separator characters removed by PhoneNumberUtils.stripSeparators. It
     * is null when there is no number, and in the field constructor also when Util.isDialable
     * rejects the number.
     */
    public  String dialstring;
    public  String time;
    public  String callLogId;
    public  String type;

    public BroadWorksCallLogsEntry(JSONObject jsonObject, String type) {
        this.name        = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_name);
        this.countryCode = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_countryCode);
        this.phoneNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_phoneNumber);
        this.phoneNumber = Calls.getInstance().getNumberPartFrom(this.phoneNumber);
        this.time        = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_time);
        this.callLogId   = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_callLogId);
        this.type        = type;
        
        if(this.phoneNumber!=null)
            this.dialstring = PhoneNumberUtils.stripSeparators(this.phoneNumber);

        // no useful caller name: look it up in the contacts, else show the number as name
        if(this.phoneNumber!=null && this.name!=null && (this.name.equals(AV_Unavailable) || this.name.contains(this.phoneNumber))) {

            // Without READ_CONTACTS granted, the lookup is skipped and the name is cleared, so the
            // fallback below applies.
            if(ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.READ_CONTACTS)  == PackageManager.PERMISSION_GRANTED)
                this.name = ContactUtil.getInstance().findContactName(MainActivity.getAppContext(), this.phoneNumber);
            else
                this.name = null;


            // Example: name "Unavailable", number "5551234", no contact found; name becomes
            // "5551234" and phoneNumber becomes null. dialstring was computed earlier and still
            // keeps the digits.
            if (this.name == null) {
                this.name = this.phoneNumber;
                this.phoneNumber = null;
            }

        }
    }
    /**
     * Unlike the JSON constructor, this one does no contact lookup and derives a dial string only
     * when Util.isDialable accepts the number.
     */
    public BroadWorksCallLogsEntry(String name, String countryCode, String phoneNumber, String time, String callLogId, String type) {
        this.name        = name;
        this.countryCode = countryCode;
        this.phoneNumber = Calls.getInstance().getNumberPartFrom(phoneNumber);
        if(this.phoneNumber!=null && Util.isDialable(this.phoneNumber))
            this.dialstring = PhoneNumberUtils.stripSeparators(this.phoneNumber);

        this.time        = time;
        this.callLogId   = callLogId;
        this.type        = type;
    }

}
