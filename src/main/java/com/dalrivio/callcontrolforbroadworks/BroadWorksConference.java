/*
 * Captures a conference's state and appearance from a DOM element by reading, for each name, the
 * first descendant tag that carries the "xsi:" prefix.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BroadWorksConference {
    //XML mirror constants
    public final static String A_conference             = "conference";

    public final static String A_endpoint               = "endpoint";
    public final static String A_conferenceParticipantList   = "conferenceParticipantList";
    public final static String A_conferenceParticipant  = "conferenceParticipant";
    public final static String A_state                  = "state";
    public final static String AV_state_Active          = "Active";
    public final static String A_appearance             = "appearance";
    public final static String A_callId                 = "callId";



    String state;
    String appearance;

    /**
     * getElementsByTagName matches the qualified name literally, so only tags written as
     * "xsi:state" or "xsi:appearance" are found. The first match in document order wins, and the
     * method returns null when there is no match.
     */
    private String getTagValue(String tag,Element element) {
        String result = null;
        NodeList nodes = element.getElementsByTagName("xsi:"+tag);
        if(null != nodes) {
            if( nodes.getLength() > 0 && nodes.item(0)!=null ){
                result = nodes.item(0).getTextContent();
            }
        }
        return result;
    }
    public BroadWorksConference(Element element) {
        this.state      = getTagValue(A_state, element);
        this.appearance = getTagValue(A_appearance, element);
    }
}
