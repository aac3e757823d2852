/*
 * Holds only two element names for voice messaging message lists and keeps no state.
 */
package com.dalrivio.callcontrolforbroadworks;

public class BroadWorksVoiceMessagingMessages {

    //  XML Messages
    public static final String A_VoiceMessagingMessages = "VoiceMessagingMessages";
    public static final String A_messageInfoList = "messageInfoList";

}
