/*
 * Parses the user's mobility settings from a JSON object into flags, a ProfileIdentity and a list
 * of BroadWorksMobileIdentity entries. The mobileIdentity key is accepted as a single object or as
 * an array, and one loop handles both shapes. The first entry whose primary flag is set becomes
 * primaryMobileIdentity. ProfileIdentity reads the profileAlertingPolicy options from the
 * profileIdentity object. toString summarises only the active flag, the profile and the primary
 * identity.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadWorksMobility {
    String TAG = "ccbw.BroadWorksMobility";
    public static final String A_mobileIdentity = "mobileIdentity";
    public static final String A_profileIdentity = "profileIdentity";
    public static final String A_allowCallAnchoringControl = "allowCallAnchoringControl";
    public static final String A_preventCallsToOwnMobiles = "preventCallsToOwnMobiles";



    public static String A_profileAlertingPolicy = "profileAlertingPolicy";
    public static String A_mobileAlertingPolicy = "mobileAlertingPolicy";
    public static String A_devicesToRing = "devicesToRing";
    public static String AV_devicesToRing_Mobile = "Mobile";
    public static String AV_devicesToRing_Fixed = "Fixed";
    public static String AV_devicesToRing_Both = "Both";

    public static String A_mobileNumber = "mobileNumber";
    public static String A_useMobilityCallingLineID = "useMobilityCallingLineID";


    boolean active;
    public ProfileIdentity profileIdentity;
    boolean allowCallAnchoringControl;
    boolean preventCallsToOwnMobiles;
    public ArrayList<BroadWorksMobileIdentity> mobileIdentities;
    public BroadWorksMobileIdentity primaryMobileIdentity;

    public BroadWorksMobility(JSONObject json) {

        // json must be non-null: the log call and every lookup below dereference it.
        try {
           Log.d(TAG, "BroadWorksMobility(), json: " + json.toString(1));
        } catch (JSONException e) {
            Log.d(TAG, "cacheSettingsFor(json), json caused :" + e.getLocalizedMessage());
        }
        active = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, "active", false);
        // ProfileIdentity is built even when profileIdentity is missing, so this field is never
        // null after the constructor; its fields then keep their defaults.
        profileIdentity = new ProfileIdentity(json.optJSONObject(A_profileIdentity));
        allowCallAnchoringControl = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_allowCallAnchoringControl, false);
        preventCallsToOwnMobiles = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_preventCallsToOwnMobiles, false);

        mobileIdentities = new ArrayList<BroadWorksMobileIdentity>();
        // optJSONObject returns null when the value is an array, hence the second lookup with
        // optJSONArray.
        Object mobilityIdent = json.optJSONObject(A_mobileIdentity);
        if (mobilityIdent == null) {
            mobilityIdent = json.optJSONArray(A_mobileIdentity);
        }
        if (mobilityIdent != null) {
            JSONArray ja;
            if (mobilityIdent instanceof JSONArray) {
                ja = (JSONArray) mobilityIdent;
            } else {
                // Wrapping a single object in a new array lets the loop below handle both shapes.
                ja = new JSONArray();
                ja.put(mobilityIdent);
            }
            for (int i = 0; i < ja.length(); i++) {
                // A non-object array entry gives null here; BroadWorksMobileIdentity logs it and
                // the entry is still added with all fields at defaults.
                JSONObject jo = ja.optJSONObject(i);
                mobileIdentities.add(new BroadWorksMobileIdentity(jo));
            }
        }
        // Stops at the first primary entry; e.g. primary flags [false, true, true] select index 1,
        // and with none set the field stays null.
        for (int i = 0; i < mobileIdentities.size() && primaryMobileIdentity == null; i++) {
            if (mobileIdentities.get(i).primary) {
                primaryMobileIdentity = mobileIdentities.get(i);
            }
        }
    }

    @Override
    public String toString()  {
        String result = "active:  " + active;
        if (profileIdentity != null) {
            result += ", profileIdentity:  " + profileIdentity.toString();
        } else {
            result += ", profileIdentity:  null";
        }
        if (primaryMobileIdentity != null) {
            result += ", mobileIdentity:  " + primaryMobileIdentity.toString();
        } else {
            result += ", mobileIdentity:  null";
        }
        return result;
    }

    /**
     * An inner class, not static, so it is created through an enclosing BroadWorksMobility
     * instance, as the constructor does.
     */
    public class ProfileIdentity {

        public String  A_profileAlertingPolicy = "profileAlertingPolicy";
        public String A_includeExecutiveAssistant = "includeExecutiveAssistant";
        public boolean includeExecutiveAssistant;
        public String devicesToRing;
        public String A_includeSharedCallAppearance = "includeSharedCallAppearance";
        public boolean includeSharedCallAppearance;
        public String A_includeBroadWorksAnywhere = "includeBroadWorksAnywhere";
        public boolean includeBroadWorksAnywhere;

        /**
         * A null json or a missing profileAlertingPolicy leaves the booleans false and
         * devicesToRing null.
         */
        public ProfileIdentity(JSONObject json) {

            if (json != null) {

                JSONObject profileAlertingPolicy = json.optJSONObject(A_profileAlertingPolicy);
                if (profileAlertingPolicy != null) {

                    includeExecutiveAssistant = BroadworksSettings.getInstance().getBadgerFishBooleanIn(profileAlertingPolicy, A_includeExecutiveAssistant, false);

                    // Uses the outer class's static key, since this class declares no
                    // devicesToRing key of its own.
                    devicesToRing = BroadworksSettings.getInstance().getBadgerFishValueIn(profileAlertingPolicy, BroadWorksMobility.A_devicesToRing);

                    includeSharedCallAppearance = BroadworksSettings.getInstance().getBadgerFishBooleanIn(profileAlertingPolicy, A_includeSharedCallAppearance, false);

                    includeBroadWorksAnywhere = BroadworksSettings.getInstance().getBadgerFishBooleanIn(profileAlertingPolicy, A_includeBroadWorksAnywhere, false);
                }
            }
        }

        @Override
        public String toString() {
            String result = "devicesToRing:  " + devicesToRing;
            return result;
        }
    }
}
