/*
 * Holds one message attachment: description, mediaType and base64 content. The JSON constructor
 * just stores the three strings. The XML constructor URL-decodes the description and derives a
 * file name and an upper-case extension from it. It then decodes the content, writes it to a
 * private app file and clears content.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class BroadWorksMessageMediaContent {
    String TAG = "ccbw.Voice.messageMediaContent";
    public static final String A_messageMediaContent = "messageMediaContent";

    private static final String A_description = "description";
    private static final String A_mediaType = "mediaType";
    private static final String A_content = "content";

    String description;
    String mediaType;
    String filename;            // what the attachment/saved file is called
    String extension;           // extension of the attachment/saved file
    String content;             // base64-encoded audio, cleared once saved

    public BroadWorksMessageMediaContent(JSONObject json) {
        description = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_description);
        mediaType = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_mediaType);
        content = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_content);
    }

    public BroadWorksMessageMediaContent(Element messageMediaContent) {
        description = XML.getString(A_description, messageMediaContent);
        try {
            // On a malformed escape or a null description the raw value is kept; a null then makes
            // the file-name steps throw, so nothing is saved.
            description = URLDecoder.decode(description, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
            Log.d(TAG, "BroadWorksMessageMediaContent(), URLDecoder.decode(" + description + ") gave exception: " + e.getMessage());
        }

        mediaType = XML.getString(A_mediaType, messageMediaContent);

        content = XML.getString(A_content, messageMediaContent);
        try {
            extension = getExtensionFrom(description).toUpperCase();

            filename = description.replace("/", "_");
            filename = filename.replace("@", "_");
            filename = filename.replace(".wav", "");
            filename = filename.replace(".mp3", "");
            filename = filename.replace(".", "_");
            filename = filename + "." + extension;
            // Invalid or null content throws before any file is opened, and the generic catch logs
            // it, leaving content set.
            byte[] bytes = Base64.decode(content, Base64.DEFAULT);
            // MODE_PRIVATE replaces any earlier file of the same name.
            FileOutputStream stream = MainActivity.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                stream.write(bytes);
            } finally {
                stream.close();
            }
            Log.d(TAG, "saved " + bytes.length + "bytes  to " + filename + " (mediaType: " + mediaType + ")");
            // Reached only after the write and close succeed, so a non-null content after this
            // constructor means the file was not saved.
            content = null;
        } catch (IOException e) {
            Log.d(TAG, "IOException: " + e.getLocalizedMessage());
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getLocalizedMessage());
        }
    }
    /**
     * Returns the text after the last dot, or "" for a null, empty or dot-less name; "a.b.mp3"
     * gives "mp3".
     */
    String getExtensionFrom(String filename) {
        String extension = "";
        if (filename != null && !filename.equals("")) {
            int i = filename.lastIndexOf('.');
            if (i != -1) {
                extension = filename.substring(i+1);
            }
        }
        return extension;
    }
}
