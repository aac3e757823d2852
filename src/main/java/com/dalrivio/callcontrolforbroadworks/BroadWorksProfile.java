/*
 * Builds the user's profile from a parsed JSON response. Identity fields come from the details
 * node, contact fields from additionalDetails, and passwordExpiresDays and countryCode from the
 * top level. A display name is then derived from the first and last names. When the
 * localize-numbers preference is on and a country code is present, the phone fields are rewritten
 * through Calls.localize. Other classes read the resulting number and extension through
 * BroadworksSettings.profile.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksProfile {

    public String 		userId;
    public String 		firstName;
    public String 		lastName;
    public String 		groupId;
    public String 		serviceProvider;
    public boolean 	isEnterprise;
    public String 		number;
    public String 		extension;
    /**
     * Parsed from the top-level passwordExpiresDays node.
     */
    public int 		passwordExpiresDays;
    
    /**
     * Derived from firstName and lastName, never read from the response.
     */
    public String 		name;
    
    public String 		additionalDetails_mobile;
    public String 		additionalDetails_department;
    public String 		additionalDetails_emailAddress;

    
    // Country Code
    public static String kCountryCode = "countryCode";
    public String       countryCode;
    
    public BroadWorksProfile(JSONObject res) {
        
        // details Node
        JSONObject details = res.optJSONObject("details");
        // Without a details node, the identity fields stay null and isEnterprise stays false.
        if (details != null) {
            userId = BroadworksSettings.getInstance().getBadgerFishValueIn(details, "userId");
            firstName = BroadworksSettings.getInstance().getBadgerFishValueIn(details, "firstName");
            lastName = BroadworksSettings.getInstance().getBadgerFishValueIn(details, "lastName");
            groupId = BroadworksSettings.getInstance().getBadgerFishValueIn(details, "groupId");
            serviceProvider = BroadworksSettings.getInstance().getBadgerFishValueIn(details, "serviceProvider");
            
            if (details.has("isEnterprise")) {
                // Only the exact, case-sensitive text "true" sets the flag, so "True" or "1" gives
                // false.
                isEnterprise = BroadworksSettings.getInstance().getBadgerFishValueIn(details, "isEnterprise").equals("true");
            } else {
                isEnterprise = false;
            }
            number = BroadworksSettings.getInstance().getBadgerFishValueIn(details, "number");
            extension = BroadworksSettings.getInstance().getBadgerFishValueIn(details, "extension");
            
        }
        
        // passwordExpiresDays
        passwordExpiresDays = Integer.parseInt(BroadworksSettings.getInstance().getBadgerFishValueIn(res, "passwordExpiresDays"));
        
        // additionalDetails Node
        JSONObject additionalDetails = res.optJSONObject("additionalDetails");
        if (additionalDetails != null) {
            additionalDetails_mobile = BroadworksSettings.getInstance().getBadgerFishValueIn(additionalDetails, "mobile");
            additionalDetails_department = BroadworksSettings.getInstance().getBadgerFishValueIn(additionalDetails, "department");
            additionalDetails_emailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(additionalDetails, "emailAddress");
            
        }
        
        
        // Joins the names with a space only when both are present. "A" and "B" give "A B", "A"
        // alone gives "A", "B" alone gives "B", and neither gives "".
        if (firstName != null) {
            name = firstName;
        }
        else {
            name = "";
        }
        if (lastName != null) {
            if (name.length() > 0) {
                name += " ";
            }
            name += lastName;
        }
        
        // Country Code
        countryCode = BroadworksSettings.getInstance().getBadgerFishValueIn(res, kCountryCode);
        
        // Localize Phone Numbers
        if (Preferences.getInstance().shouldLocalizeNumbers()  &&
                countryCode != null  &&  countryCode.length() > 0) {
            // Runs after countryCode is read, because localization needs it. Fields not listed
            // here, such as the extension and email address, keep their raw values.
            number = Calls.getInstance().localize(number, countryCode);
            additionalDetails_mobile = Calls.getInstance().localize(additionalDetails_mobile, countryCode);
            additionalDetails_department = Calls.getInstance().localize(additionalDetails_department, countryCode);
        }
    }

}
