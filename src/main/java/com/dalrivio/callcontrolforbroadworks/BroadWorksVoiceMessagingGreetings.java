/*
 * Holds voice messaging greeting settings read from a BadgerFish JSON object through the shared
 * BroadworksSettings lookups.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksVoiceMessagingGreetings {

    //  XML Messages
    public static final String A_VoiceMessagingGreetings = "VoiceMessagingGreetings";
    /**
     * Only the ring count has a named key here; the other fields are read with literal keys that
     * must match the element names exactly.
     */
    public static final String A_noAnswerNumberOfRings = "noAnswerNumberOfRings";

    public String busyAnnouncementSelection;
    public String noAnswerAnnouncementSelection;
    public boolean disableExtendedAwayMessageDeposit;
    public boolean disableMessageDeposit;
    public String disableMessageDepositAction;
    public String greetingOnlyForwardDestination;
    public int noAnswerNumberOfRings;
    public boolean useSystemNoAnswerGreeting;

    public BroadWorksVoiceMessagingGreetings(JSONObject messageJSONObject) {

        busyAnnouncementSelection = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, "busyAnnouncementSelection" );
        noAnswerAnnouncementSelection = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, "noAnswerAnnouncementSelection");
        disableExtendedAwayMessageDeposit = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, "disableExtendedAwayMessageDeposit", false);
        // Both disable flags pass false as fallback, while disableMessageDepositAction is kept as
        // text whatever disableMessageDeposit holds.
        disableMessageDeposit = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, "disableMessageDeposit", false);
        disableMessageDepositAction = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, "disableMessageDepositAction" );
        greetingOnlyForwardDestination = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, "greetingOnlyForwardDestination");
        // Read as an int with no fallback argument, so its value for a missing entry is whatever
        // getBadgerFishIntIn returns.
        noAnswerNumberOfRings = BroadworksSettings.getInstance().getBadgerFishIntIn(messageJSONObject, A_noAnswerNumberOfRings);
        useSystemNoAnswerGreeting = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, "useSystemNoAnswerGreeting", false);
    }
}
