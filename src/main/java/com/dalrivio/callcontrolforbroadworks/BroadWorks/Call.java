/*
 * Builds a call record from a pull parser, reading from the parser's current event up to the
 * closing xsi:call tag, and renders the record as a one-line summary. The constructor remembers
 * the latest text and stores it in the field named by each end tag. At the start of xsi:redirect
 * or xsi:remoteParty it hands the same parser to parseRedirect or parseRemoteParty; each consumes
 * that subtree and leaves the parser on its closing tag. Element names are matched with their xsi:
 * prefix, so the parser must report prefixed names, as one with namespace processing off does.
 * Parse errors are logged, not thrown, which can leave a partly filled record.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import com.dalrivio.callcontrolforbroadworks.CCBWUtil;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Call {
    private static final String TAG = MainActivity.TAG_PREFIX + Call.class.getSimpleName();
    // Constants
    // personality values
    public static final String AV_Personality_Originator = "Originator";
    public static final String AV_Personality_Terminator = "Terminator";
    public static final String AV_Personality_Click_to_Dial = "Click-to-Dial";
    // state values
    public static final String AV_state_Active = "Active";
    public static final String AV_state_Released = "Released";
    public static final String AV_state_Remote_Held = "Remote Held";
    public static final String AV_state_Held = "Held";
    public static final String AV_state_Detached = "Detached";
    public static final String AV_state_Alerting = "Alerting";
    public static final String AV_state_Idle = "Idle";
    // recordingState values
    public static final String AV_recordingState_Started = "Started";
    public static final String AV_recordingState_Paused = "Paused";
    // allowedRecordingControls values
    public static final String AV_allowedRecordingControls_none = "none";
    public static final String AV_allowedRecordingControls_record = "record";
    public static final String AV_allowedRecordingControls_pause = "pause";
    public static final String AV_allowedRecordingControls_resume = "resume";
    public static final String AV_allowedRecordingControls_stop = "stop";
    // Members
    public String networkCallId;
    public String extTrackingId;
    public String callId;
    public String callState;
    // which user id owns this appearance
    public String userId;
    // this is the line/port that appeared for the owning user
    public long appearance;
    // the personality const, i.e. AV_Personality_Originator
    public String personality;
    // the state const, i.e. AV_state_Active
    public String state;
    public boolean allowRetrieve;
    public String endpoint_addressOfRecord;
    /**
     * startTime, answerTime and releaseTime are the element text parsed as long, and each stays 0
     * when its element is absent.
     */
    public long startTime;
    public long answerTime;
    public String internalReleaseCause;
    public long releaseTime;
    public boolean inConference;
    public boolean recorded;   // true if the call is being recorded
    public String recordingState;   // one of AV_recordingState_*
    public String allowedRecordingControls;
    public String endpoint_type;
    public String acdCallInfo_acdName;   // name of the ACD
    public String acdCallInfo_acdUserId;
    /**
     * Parsed with Integer.parseInt; stays 0 when the element is absent.
     */
    public int alternateAddressType;
    public String releasingParty;
    // remote party
    public String remoteParty_address;
    public String remoteParty_name;
    public String remoteParty_userId;
    public String remoteParty_userDN;
    /**
     * Taken from the countryCode attribute of xsi:userDN; null when the attribute is missing.
     */
    public String remoteParty_userDN_countryCode;
    public String remoteParty_callType;
    public static final String kEndConference = "EndConference";
    public static final String kPauseRecording = "PauseRecording";
    public static final String kResumeRecording = "ResumeRecording";
    public static final String kStopRecording = "StopRecording";
    public static final String kRelease = "Release";
    // public constants
    public static final String kTalk = "Talk";
    public static final String kRecord = "Record";
    public static final String kConference = "Conference";
    public static final String kNew = "New";
    public static final String kConsultTransfer = "ConsultTransfer";
    public static final String kBlindTransfer = "BlindTransfer";
    public static final String kIMRN = "imrn";
    public static final String kHold = "Hold";
    /**
     * The redirect fields are filled only by parseRedirect.
     */
    public String redirect_address;
    public String redirect_reason;
    public long redirect_redirectTime;
    /**
     * Element names as the parser reports them, prefix included. A_type carries its own xsi1
     * prefix and is read as an attribute name.
     */
    private static final String E_call = "xsi:call";
    private static final String E_callId = "xsi:callId";
    private static final String E_extTrackingId = "xsi:extTrackingId";
    private static final String E_networkCallId = "xsi:networkCallId";
    private static final String E_personality = "xsi:personality";
    private static final String E_state = "xsi:state";
    private static final String E_allowRetrieve = "xsi:allowRetrieve";
    private static final String E_addressOfRecord = "xsi:addressOfRecord";
    private static final String E_remoteParty = "xsi:remoteParty";
    private static final String E_address = "xsi:address";
    private static final String E_name = "xsi:name";
    private static final String E_userId = "xsi:userId";
    private static final String E_userDN = "xsi:userDN";
    private static final String E_callType = "xsi:callType";
    private static final String E_redirect = "xsi:redirect";
    private static final String E_reason = "xsi:reason";
    private static final String E_redirectTime = "xsi:redirectTime";
    private static final String E_endpoint = "xsi:endpoint";
    private static final String E_startTime = "xsi:startTime";
    private static final String E_answerTime = "xsi:answerTime";
    private static final String E_internalReleaseCause = "xsi:internalReleaseCause";
    private static final String E_inConference = "xsi:inConference";
    private static final String E_recordingState = "xsi:recordingState";
    private static final String E_recorded = "xsi:recorded";
    private static final String E_allowedRecordingControls = "xsi:allowedRecordingControls";
    private static final String E_alternateAddressType = "xsi:alternateAddressType";
    private static final String E_releaseTime = "xsi:releaseTime";
    private static final String E_releasingParty = "xsi:releasingParty";
    private static final String A_countryCode = "countryCode";
    private static final String A_type = "xsi1:type";
    private static final String E_appearance = "xsi:appearance";

    // Initializers
    public Call() { }
    public Call(XmlPullParser parser, String targetId) {
        try {
            // Starts from the current event rather than calling next(), so the caller may hand
            // over the parser while it sits on the xsi:call start tag.
            int event = parser.getEventType();
            String text = "";
            boolean eof = false;
            userId = targetId;
            // On the call's END_TAG the loop stops without advancing, so the caller continues from
            // that tag. If the call never closes, parsing stops at END_DOCUMENT.
            while (!eof && event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                // text keeps the most recent TEXT event, including whitespace between tags, until
                // the next end tag uses it.
                if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                }
                else if (event == XmlPullParser.END_TAG) {
                    // set this to true to break the while loop, start with end of tag or you'll break in the middle of something
                    if (E_call.equals(name)) {
                        eof = true;
                    }
                    else if (E_callId.equals(name)) {
                        callId = text;
                    }
                    else if (E_extTrackingId.equals(name)) {
                        extTrackingId = text;
                    }
                    else if (E_networkCallId.equals(name)) {
                        networkCallId = text;
                    }
                    else if (E_personality.equals(name)) {
                        personality = text;
                    }
                    else if (E_state.equals(name)) {
                        state = text;
                    }
                    else if (E_allowRetrieve.equals(name)) {
                        allowRetrieve = true;
                    }
                    else if (E_addressOfRecord.equals(name)) {
                        endpoint_addressOfRecord = text;
                    }
                    else if (E_appearance.equals(name)) {
                        // Text that is null, empty or whitespace, e.g. from an empty
                        // xsi:appearance, makes parseLong throw NumberFormatException. The catch
                        // below logs it, and the rest of the call is not read.
                        appearance = Long.parseLong(text);
                    }
                    else if (E_startTime.equals(name)) {
                        startTime = Long.parseLong(text);
                    }
                    else if (E_answerTime.equals(name)) {
                        answerTime = Long.parseLong(text);
                    }
                    else if (E_internalReleaseCause.equals(name)) {
                        internalReleaseCause = text;
                    }
                    else if (E_inConference.equals(name)) {
                        inConference = true;
                    }
                    else if (E_recorded.equals(name)) {
                        recorded = true;
                    }
                    else if (E_recordingState.equals(name)) {
                        recordingState = text;
                    }
                    else if (E_allowedRecordingControls.equals(name)) {
                        allowedRecordingControls = text;
                    }
                    else if ("xsi:acdName".equals(name)) {
                        acdCallInfo_acdName = text;
                    }
                    else if ("xsi:acdUserId".equals(name)) {
                        acdCallInfo_acdUserId = text;
                    }
                    else if (E_releasingParty.equals(name)) {
                        releasingParty = text;
                    }
                    else if (E_releaseTime.equals(name)) {
                        releaseTime = Long.parseLong(text);
                    }
                    else if (E_alternateAddressType.equals(name)) {
                        alternateAddressType = Integer.parseInt(text);
                    }
                    else if ( name != null && text != null ) {
                        // Any other end tag with pending text is only logged as name = text, e.g.
                        // a closing parent whose text is the whitespace after its last child.
                        Log.d(TAG, "Call(),  targetId: " + targetId + " - " + name + " = " + text);
                    }
                    // reset text
                    text = null;
                }
                else if (event == XmlPullParser.START_TAG) {
                    // The nested readers use the same parser and return on their element's closing
                    // tag. The next() below then steps past that tag, so this loop never sees
                    // inner end tags such as xsi:address.
                    if (E_redirect.equals(name)) {
                        parseRedirect(parser);
                    }
                    else if (E_remoteParty.equals(name)) {
                        parseRemoteParty(parser);
                    }
                    // this is nested inside remoteParty
                    else if (E_userDN.equals(name)) {
                        // parseRemoteParty consumes everything inside xsi:remoteParty, so this
                        // branch runs only for an xsi:userDN start tag that this loop meets
                        // directly.
                        remoteParty_userDN_countryCode = parser.getAttributeValue(null, A_countryCode);
                    }
                    else if (E_endpoint.equals(name)) {
                        // xsi:endpoint is not handed to a nested reader, so the end-tag branch
                        // above stores its children, such as xsi:addressOfRecord.
                        endpoint_type = parser.getAttributeValue(null, A_type);
                    }
                }
                if (!eof) {
                    event = parser.next();
                }
            }
        }
        catch (NullPointerException npe) {
            // Each listed failure is caught here and only logged, e.g. a NullPointerException from
            // a null parser. The object keeps the fields set before the error, and the parser
            // stays wherever the error happened.
            Log.d(TAG, "Call().NullPointerException: " + npe.getMessage());
        }
        catch (NumberFormatException nfe) {
            Log.d(TAG, "Call().NumberFormatException: " + nfe.getMessage());
        }
        catch (XmlPullParserException xppe) {
            Log.d(TAG, "Call().XmlPullParserException: " + xppe.getMessage());
        }
        catch (IOException ioe) {
            Log.d(TAG, "Call().IOException: " + ioe.getMessage());
        }
    }
    // main methods
    void parseRemoteParty(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Entered on the xsi:remoteParty start tag and stops on its end tag without advancing, so
        // the constructor's next() moves on after it. Exceptions propagate to the constructor,
        // which logs them.
        int event = parser.getEventType();
        String text = "";
        boolean eof = false;
        while (!eof && event != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if (event == XmlPullParser.TEXT) {
                text = parser.getText();
            }
            else if (event == XmlPullParser.END_TAG) {
                // set this to true to break the while loop, start with end of tag or you'll break in the middle of something
                if (E_remoteParty.equals(name)) {
                    eof = true;
                }
                else if (E_name.equals(name)) {
                    remoteParty_name = text;
                }
                else if (E_address.equals(name)) {
                    // The address is stored as returned by the shared utility's getNumberPartFrom,
                    // not as the raw text.
                    remoteParty_address = CCBWUtil.getInstance().getNumberPartFrom(text);
                }
                else if (E_userId.equals(name)) {
                    remoteParty_userId = text;
                }
                else if (E_userDN.equals(name)) {
                    remoteParty_userDN = text;
                }
                else if (E_callType.equals(name)) {
                    remoteParty_callType = text;
                }
            }
            else if (event == XmlPullParser.START_TAG && E_userDN.equals(name)) {
                // The country code must be read at the start tag, because attributes are available
                // only there; the number itself is taken at the end tag.
                remoteParty_userDN_countryCode = parser.getAttributeValue(null, A_countryCode);
            }
            if (!eof) {
                event = parser.next();
            }
        }
    }
    void parseRedirect(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Works like parseRemoteParty, but for xsi:redirect: it runs from that element's start tag
        // to its end tag and stops there.
        int event = parser.getEventType();
        String text = "";
        boolean eof = false;
        while (!eof && event != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if (event == XmlPullParser.TEXT) {
                text = parser.getText();
            }
            else if (event == XmlPullParser.END_TAG) {
                // set this to true to break the while loop, start with end of tag or you'll break in the middle of something
                if (E_redirect.equals(name)) {
                    eof = true;
                }
                else if (E_address.equals(name)) {
                    redirect_address = CCBWUtil.getInstance().getNumberPartFrom(text);
                }
                else if (E_reason.equals(name)) {
                    redirect_reason = text;
                }
                else if (E_redirectTime.equals(name)) {
                    // A missing or non-numeric redirect time throws NumberFormatException up to
                    // the constructor, which then stops reading the call.
                    redirect_redirectTime = Long.parseLong(text);
                }
            }
            if (!eof) {
                event = parser.next();
            }
        }
    }
    @Override
    public String toString() {
        // For example, callId c1 for user u1, personality Terminator, state Held, allowRetrieve
        // true and not recorded gives "callId: c1(u1), personality: Terminator, state: Held
        // (allowRetrieve: true), recorded: false". Null fields are left out, except callId and
        // userId, which print as null.
        String description = "callId: " + callId;
        description = description + "(" + userId + ")";   // indicate the target
        if (personality != null) {
            description += ", personality: " + personality;
        }
        if (state != null) {
            description += ", state: " + state;
            // allowRetrieve is shown only for held calls, and equals is reached only after the
            // null check on state.
            if (state.equals(AV_state_Held)) {
                description += " (allowRetrieve: " + allowRetrieve + ")";
            }
        }
        if (remoteParty_name != null) {
            description += ", remoteParty.name: " + remoteParty_name;
        }
        if (remoteParty_address != null) {
            description += ", remoteParty.address: " + remoteParty_address;
        }
        if (redirect_address != null) {
            description += ", redirect.address: " + redirect_address;
        }
        if (redirect_reason != null) {
            description += ", redirect.reason: " + redirect_reason;
        }
        if (allowedRecordingControls != null) {
            description += ", allowedRecordingControls: " + allowedRecordingControls;
        }
        if (recordingState != null) {
            description += ", recordingState: " + recordingState;
        }
        description += ", recorded: " + recorded;
        return description;
    }
}
