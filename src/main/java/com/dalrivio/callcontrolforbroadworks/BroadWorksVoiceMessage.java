/*
 * Builds a voice message from two parts, message info and media content, taken from one of three
 * sources: an info object already in hand, a BadgerFish JSON object holding a VoiceMessage entry,
 * or an XML string whose root element is VoiceMessage. Each constructor sets the two fields on its
 * own, and any part it cannot find or parse stays null, so callers must check both before use.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class BroadWorksVoiceMessage {
    public static final String TAG = "ccbw.VoiceMessage";
    public static final String kVoiceMessage = "VoiceMessage";

    BroadWorksMessageInfo messageInfo;
    BroadWorksMessageMediaContent messageMediaContent;

    public BroadWorksVoiceMessage(BroadWorksMessageInfo _messageInfo) {
        messageInfo = _messageInfo;
        messageMediaContent = null;
    }

    public BroadWorksVoiceMessage(JSONObject badgerFishObj) {

        JSONObject voiceMessageObj = badgerFishObj.optJSONObject(kVoiceMessage);

        try {
            // toString(1) indents by one space; a JSONException here only changes what is logged
            // and does not stop parsing.
            Log.d(TAG, "BroadWorksVoiceMessage(), json: " + badgerFishObj.toString(1));
        } catch (JSONException e) {
            Log.d(TAG, "json gave exception");
        }

        // Both parts are read from inside the VoiceMessage entry, and a missing or non-object
        // entry leaves that part null instead of failing.
        JSONObject msgInfoObject = voiceMessageObj.optJSONObject("messageInfo");
        if (msgInfoObject != null) {
            messageInfo = new BroadWorksMessageInfo(msgInfoObject);
        }

        JSONObject msgMediaObject = voiceMessageObj.optJSONObject("messageMediaContent");
        if (msgMediaObject != null) {
            messageMediaContent = new BroadWorksMessageMediaContent(msgMediaObject);
        }
    }

    public BroadWorksVoiceMessage(String xmlString) {
        // A null or empty string leaves both parts null and only logs.
        if (xmlString != null && xmlString.length() > 0) {
            Log.d(TAG, "BroadWorksVoiceMessage(xml),  xml.length(): " + xmlString.length());

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                //  Refuse DOCTYPE declarations where the parser supports it, and never expand entities
                try {
                    // Parsers that do not know this feature throw ParserConfigurationException,
                    // which is ignored so parsing still goes ahead with entity expansion turned
                    // off on the next line.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))));
                // Merges adjacent text nodes so each element's text is read as a single node.
                doc.getDocumentElement().normalize();

                Element voiceMessageElement = doc.getDocumentElement();
                // Any other root tag leaves both parts null without a log entry.
                if (voiceMessageElement != null && voiceMessageElement.getTagName() != null && voiceMessageElement.getTagName().equals(kVoiceMessage)) {

                    Element msgInfoElement = XML.getElement("messageInfo", voiceMessageElement);
                    // Unlike the JSON path, both parts are built whether or not the child element
                    // was found.
                    messageInfo = new BroadWorksMessageInfo(msgInfoElement);

                    Element msgMediaElement = XML.getElement("messageMediaContent", voiceMessageElement);
                    messageMediaContent = new BroadWorksMessageMediaContent(msgMediaElement);
                }
            } catch (Exception e) {
                // Because the fields are set in order, an exception while building the media part
                // still leaves messageInfo set.
                Log.d(TAG, "BroadWorksVoiceMessage(), iznogood - parsing xml (" + xmlString + ") gave an exception: " + e.getLocalizedMessage());
            }
        } else {
            Log.d(TAG, "BroadWorksVoiceMessage(), iznogood - xml is empty");
        }

    }
}
