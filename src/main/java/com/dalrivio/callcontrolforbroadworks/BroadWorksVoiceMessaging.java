/*
 * Holds a user's voice messaging settings, read once in the constructor from a BadgerFish JSON
 * object through the shared BroadworksSettings instance. The A_ strings are the element names used
 * as lookup keys, and the AV_ strings are spellings of values the processing setting can carry.
 * Text settings are stored as the lookup returns them, and each on/off setting is looked up with
 * false passed as its fallback argument.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksVoiceMessaging {

    //  XML Messages
    public static final String A_VoiceMessaging = "VoiceMessaging";
    /**
     * Element names used as JSON keys by the constructor; changing one changes which entry is
     * read.
     */
    public static final String A_processing = "processing";
    public static final String A_voiceMessageDeliveryEmailAddress = "voiceMessageDeliveryEmailAddress";
    public static final String A_usePhoneMessageWaitingIndicator = "usePhoneMessageWaitingIndicator";
    public static final String A_sendVoiceMessageNotifyEmail = "sendVoiceMessageNotifyEmail";
    public static final String A_voiceMessageNotifyEmailAddress = "voiceMessageNotifyEmailAddress";
    public static final String A_sendCarbonCopyVoiceMessage = "sendCarbonCopyVoiceMessage";
    public static final String A_voiceMessageCarbonCopyEmailAddress = "voiceMessageCarbonCopyEmailAddress";
    public static final String A_transferOnZeroToPhoneNumber = "transferOnZeroToPhoneNumber";
    public static final String A_transferPhoneNumber = "transferPhoneNumber";
    public static final String A_alwaysRedirectToVoiceMail = "alwaysRedirectToVoiceMail";
    public static final String A_busyRedirectToVoiceMail = "busyRedirectToVoiceMail";
    public static final String A_noAnswerRedirectToVoiceMail = "noAnswerRedirectToVoiceMail";
    public static final String A_outOfPrimaryZoneRedirectToVoiceMail = "outOfPrimaryZoneRedirectToVoiceMail";

    /**
     * processing is stored as raw text, so any comparison against these values must match their
     * exact spelling, spaces and capitals included.
     */
    public static final String AV_processing_UnifiedVoiceandEmailMessaging = "Unified Voice and Email Messaging";
    public static final String AV_processing_DeliverToEmailAddressOnly = "Deliver To Email Address Only";

    /**
     * Read from the literal key active, which has no A_ constant of its own.
     */
    public boolean active;
    public String processing;
    public String voiceMessageDeliveryEmailAddress;
    public boolean usePhoneMessageWaitingIndicator;
    /**
     * Each flag and its address are read separately; the constructor never checks that an address
     * is present when the flag is true.
     */
    public boolean sendVoiceMessageNotifyEmail;
    public String voiceMessageNotifyEmailAddress;
    public boolean sendCarbonCopyVoiceMessage;
    public String voiceMessageCarbonCopyEmailAddress;
    /**
     * transferPhoneNumber is likewise kept even when transferOnZeroToPhoneNumber is false.
     */
    public boolean transferOnZeroToPhoneNumber;
    public String transferPhoneNumber;
    /**
     * Four independent redirect flags, one per condition; nothing here enforces how they combine.
     */
    public boolean alwaysRedirectToVoiceMail;
    public boolean busyRedirectToVoiceMail;
    public boolean noAnswerRedirectToVoiceMail;
    public boolean outOfPrimaryZoneRedirectToVoiceMail;

    public BroadWorksVoiceMessaging(JSONObject messageJSONObject) {
        // getInstance() is called again for each field, so every lookup goes through the same
        // shared settings object.
        active = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, "active", false);
        processing = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, A_processing);
        voiceMessageDeliveryEmailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, A_voiceMessageDeliveryEmailAddress);
        usePhoneMessageWaitingIndicator = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, A_usePhoneMessageWaitingIndicator, false);
        sendVoiceMessageNotifyEmail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, A_sendVoiceMessageNotifyEmail, false);
        voiceMessageNotifyEmailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, A_voiceMessageNotifyEmailAddress);
        sendCarbonCopyVoiceMessage = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, A_sendCarbonCopyVoiceMessage, false);
        voiceMessageCarbonCopyEmailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, A_voiceMessageCarbonCopyEmailAddress);
        transferOnZeroToPhoneNumber = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, A_transferOnZeroToPhoneNumber, false);
        transferPhoneNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(messageJSONObject, A_transferPhoneNumber);
        alwaysRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, A_alwaysRedirectToVoiceMail, false);
        busyRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, A_busyRedirectToVoiceMail, false);
        noAnswerRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, A_noAnswerRedirectToVoiceMail, false);
        outOfPrimaryZoneRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(messageJSONObject, A_outOfPrimaryZoneRedirectToVoiceMail, false);
    }
}
