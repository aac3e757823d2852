/*
 * Builds one message's details from either a JSON object or a DOM element: duration, time, message
 * id, four flags and the calling party. Each flag is true when its child merely exists, whatever
 * its value. The calling party's address is reduced to its number part and then replaced by a
 * number from the local directory database when a userId matches. Its name comes from the server
 * or from the device contacts. Both constructors use app-wide singletons and MainActivity's
 * context, so they can only run once those are available.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.net.Uri;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class BroadWorksMessageInfo {

    public static final String A_messageInfo = "messageInfo";
    public static String A_time = "time";
    public static String A_duration = "duration";
    public static String A_callingPartyInfo = "callingPartyInfo";
    public static String kUnavailable = "Unavailable";

    /**
     * Ends as the directory number, extension or mobile when a directory entry matches the userId;
     * otherwise it is the number part of the server address.
     */
    String callingPartyInfo_address;
    boolean callingPartyInfo_privacy;
    String callingPartyInfo_userId;
    String callingPartyInfo_name;
    public int duration;
    /**
     * Holds whatever getBadgerFishLongIn or XML.getLong returns for the time key; no unit
     * conversion happens here.
     */
    long time;

    public static String A_privacy = "privacy";
    public static String A_urgent = "urgent";
    public static String A_confidential = "confidential";
    public static String A_read = "read";
    public static String A_video = "video";
    public static String A_messageId = "messageId";

    boolean urgent;
    boolean confidential;
    boolean read;
    boolean video;
    String messageId;

    public static String A_address = "address";
    public static String A_name = "name";
    public static String A_userId = "userId";

    public BroadWorksMessageInfo(JSONObject messageInfo) {
        duration = BroadworksSettings.getInstance().getBadgerFishIntIn(messageInfo, A_duration);

        // Without a callingPartyInfo object, all calling-party fields stay null or false.
        JSONObject callingPartyInfo = messageInfo.optJSONObject(A_callingPartyInfo);
        if (callingPartyInfo != null) {
            callingPartyInfo_address = BroadworksSettings.getInstance().getBadgerFishValueIn(callingPartyInfo, A_address);
            callingPartyInfo_privacy = messageInfo.optJSONObject(A_privacy) != null;
            if (callingPartyInfo_address != null) {
                callingPartyInfo_address = Calls.getInstance().getNumberPartFrom(callingPartyInfo_address);
            }
            callingPartyInfo_userId = BroadworksSettings.getInstance().getBadgerFishValueIn(callingPartyInfo, A_userId);
            if (callingPartyInfo_userId != null && callingPartyInfo_userId.length() > 0) {
                DirectoryDetails detailsFor = CCBWDatabase.getInstance(MainActivity.getAppContext()).detailsDao()
                        .getDetailsFor(callingPartyInfo_userId);
                if (detailsFor != null ) {
                    // Takes the first non-null of number, extension and mobile; if all three are
                    // null the address keeps its earlier value.
                    if (detailsFor.number != null) {
                        callingPartyInfo_address = detailsFor.number;
                    } else if (detailsFor.extension != null) {
                        callingPartyInfo_address = detailsFor.extension;
                    } else if (detailsFor.additionalDetails_mobile != null) {
                        callingPartyInfo_address = detailsFor.additionalDetails_mobile;
                    }
                }
            }
            // A device contact name for the address wins; the server's name is used only when no
            // contact name is found.
            callingPartyInfo_name = ContactUtil.getInstance().findContactName(MainActivity.getAppContext(), callingPartyInfo_address);
            if (callingPartyInfo_name == null || callingPartyInfo_name.isEmpty()) {
                callingPartyInfo_name = BroadworksSettings.getInstance().getBadgerFishValueIn(callingPartyInfo, A_name);
            }
            if (callingPartyInfo_name == null || callingPartyInfo_name.isEmpty() || callingPartyInfo_name.equals(kUnavailable)) {
                callingPartyInfo_name = ContactUtil.getInstance().findContactName(MainActivity.getAppContext(), callingPartyInfo_address);
            }
        }
        time = BroadworksSettings.getInstance().getBadgerFishLongIn(messageInfo, A_time);
        // Each flag is true whenever its key holds a JSON object, whatever that object contains; a
        // plain value under the key reads as false.
        urgent = messageInfo.optJSONObject(A_urgent) != null;
        confidential = messageInfo.optJSONObject(A_confidential) != null;
        read = messageInfo.optJSONObject(A_read) != null;
        video = messageInfo.optJSONObject(A_video) != null;
        messageId = BroadworksSettings.getInstance().getBadgerFishValueIn(messageInfo, A_messageId);

    }

    /**
     * Fills the same fields from XML, but the name order is reversed: the server's name is kept
     * unless it is empty, "Unavailable" or just repeats the address, in which case the contact
     * lookup replaces it.
     */
    public BroadWorksMessageInfo(Element messageInfo) {
        duration = XML.getInt(A_duration, messageInfo);

        Element callingPartyInfoElt = XML.getElement(A_callingPartyInfo, messageInfo);
        if (callingPartyInfoElt != null) {
            callingPartyInfo_address = Calls.getInstance().getNumberPartFrom(XML.getString(A_address, callingPartyInfoElt));
            callingPartyInfo_userId = XML.getString(A_userId, callingPartyInfoElt);
            if (callingPartyInfo_userId != null && callingPartyInfo_userId.length() > 0) {
                DirectoryDetails detailsFor = CCBWDatabase.getInstance(MainActivity.getAppContext()).detailsDao()
                        .getDetailsFor(callingPartyInfo_userId);
                if (detailsFor != null ) {
                    if (detailsFor.number != null) {
                        callingPartyInfo_address = detailsFor.number;
                    } else if (detailsFor.extension != null) {
                        callingPartyInfo_address = detailsFor.extension;
                    } else if (detailsFor.additionalDetails_mobile != null) {
                        callingPartyInfo_address = detailsFor.additionalDetails_mobile;
                    }
                }
            }
            callingPartyInfo_name = XML.getString(A_name, callingPartyInfoElt);
            if (callingPartyInfo_name == null || callingPartyInfo_name.isEmpty() || callingPartyInfo_name.equals(kUnavailable) || callingPartyInfo_name.equals(callingPartyInfo_address)) {
                callingPartyInfo_name = ContactUtil.getInstance().findContactName(MainActivity.getAppContext(), callingPartyInfo_address);
            }
        }
        time = XML.getLong(A_time, messageInfo);
        urgent = XML.getElement(A_urgent, messageInfo) != null;
        confidential = XML.getElement(A_confidential, messageInfo) != null;
        read = XML.getElement(A_read, messageInfo) != null;
        video = XML.getElement(A_video, messageInfo) != null;
        messageId = XML.getString(A_messageId, messageInfo);
        //
        // strip the trailing last path segment from messageId
        //
        String lastPathSegment = messageId != null ? Uri.parse(messageId).getLastPathSegment() : null;
        String tmpMessageId = messageId;
        // lastPathSegment is null for a null id or one without path segments, and then messageId
        // stays as read apart from the trim.
        if (lastPathSegment != null) {
            if (tmpMessageId.endsWith(lastPathSegment)) {              // drop trailing string
                int last = tmpMessageId.lastIndexOf(lastPathSegment);
                tmpMessageId = tmpMessageId.substring(0, last);
            }
            if (tmpMessageId.contains(lastPathSegment)) {
                messageId = tmpMessageId;
            }
        }
        if (messageId != null) {
            // The trim runs on every non-null id, so surrounding whitespace never survives.
            messageId = messageId.trim();
        }
    }
}
