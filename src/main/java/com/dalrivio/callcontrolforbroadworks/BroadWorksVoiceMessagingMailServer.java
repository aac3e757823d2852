/*
 * Holds voice messaging mail server settings read from a BadgerFish JSON object through the shared
 * BroadworksSettings lookups. mailServerSelection names which of two field groups applies, group
 * or personal, yet the constructor reads both groups every time, so the other group holds whatever
 * the lookups return for its keys. Comparing mailServerSelection against the AV_ values tells
 * which group is meant.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksVoiceMessagingMailServer {

    //  XML Messages
    public static final String A_mailServerSelection = "mailServerSelection";
    public static final String A_groupMailServerUserId = "groupMailServerUserId";
    public static final String A_groupMailServerEmailAddress = "groupMailServerEmailAddress";
    public static final String A_groupMailServerFullMailboxLimit = "groupMailServerFullMailboxLimit";
    public static final String A_useGroupDefaultMailServerFullMailboxLimit = "useGroupDefaultMailServerFullMailboxLimit";
    public static final String A_personalMailServerNetAddress = "personalMailServerNetAddress";
    public static final String A_personalMailServerProtocol = "personalMailServerProtocol";
    public static final String A_personalMailServerRealDeleteForImap = "personalMailServerRealDeleteForImap";
    public static final String A_personalMailServerEmailAddress = "personalMailServerEmailAddress";
    public static final String A_personalMailServerUserId = "personalMailServerUserId";

    /**
     * Spellings of the two mailServerSelection values; the field is raw text, so matches must be
     * exact.
     */
    public static final String AV_mailServerSelection_GroupMailServer = "Group Mail Server";
    public static final String AV_mailServerSelection_PersonalMailServer = "Personal Mail Server";

    /**
     * Not checked against the AV_ values, so an unexpected value is stored as is.
     */
    public String mailServerSelection;

    public String groupMailServerUserId;
    public String groupMailServerEmailAddress;
    /**
     * Read as an int without a fallback argument; useGroupDefaultMailServerFullMailboxLimit is
     * read separately and does not change this value.
     */
    public int groupMailServerFullMailboxLimit;
    public boolean useGroupDefaultMailServerFullMailboxLimit;

    public String personalMailServerNetAddress;
    public String personalMailServerProtocol;
    /**
     * Stored whatever personalMailServerProtocol holds.
     */
    public boolean personalMailServerRealDeleteForImap;
    public String personalMailServerEmailAddress;
    public String personalMailServerUserId;


    public BroadWorksVoiceMessagingMailServer(JSONObject messageJSONObject) {

        // Uses a literal key equal to A_mailServerSelection, so both must change together.
        mailServerSelection = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, "mailServerSelection" );

        groupMailServerUserId = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, A_groupMailServerUserId );
        groupMailServerEmailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, A_groupMailServerEmailAddress );
        groupMailServerFullMailboxLimit = BroadworksSettings.getInstance().getBadgerFishIntIn(messageJSONObject, A_groupMailServerFullMailboxLimit );
        useGroupDefaultMailServerFullMailboxLimit = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, A_useGroupDefaultMailServerFullMailboxLimit, false);

        personalMailServerNetAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, A_personalMailServerNetAddress );
        personalMailServerProtocol = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, A_personalMailServerProtocol );
        personalMailServerRealDeleteForImap = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, A_personalMailServerRealDeleteForImap, false);
        personalMailServerEmailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, A_personalMailServerEmailAddress );
        personalMailServerUserId = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, A_personalMailServerUserId );
    }
}
