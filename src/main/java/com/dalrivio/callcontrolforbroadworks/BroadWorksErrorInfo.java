/*
 * Turns a BroadWorks error reply, given either as XML text or as a JSON object, into public
 * summaryEnglish, summary and code fields. The XML constructor parses with external entities and
 * external DTD loading turned off where the parser allows it. It accepts only an ErrorInfo root
 * and reads each value from the first matching descendant through getTagValue. The JSON
 * constructor reads the ErrorInfo child object through BroadworksSettings helpers. Errors are
 * logged, and any field not yet assigned keeps its default of null or 0.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BroadWorksErrorInfo {
    public BroadWorksErrorInfo() {
    }

    private String TAG = "ccbw.BroadWorksErrorInfo";
    private static final String kErrorInfo = "ErrorInfo";
    private static final String kSummaryEnglish = "summaryEnglish";
    private static final String kSummary = "summary";
    private static final String kCode = "errorCode";

    public String summaryEnglish;
    public String summary;
    public int code;

    public BroadWorksErrorInfo(String xmlData) {
        // Null or empty input is never parsed and leaves every field at its default.
        if (xmlData != null && xmlData.length() > 0) {
            try {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // setFeatureIfSupported ignores a feature name the parser does not know, so on
                // such a parser that setting stays as it was.
                setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
                setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
                setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder db = factory.newDocumentBuilder();

                Document doc = db.parse(new InputSource(new ByteArrayInputStream(xmlData.getBytes("utf-8"))));
                doc.getDocumentElement().normalize();
                Element documentElement = doc.getDocumentElement();

                // A root with any other name leaves the fields at their defaults without a log
                // line.
                if (documentElement != null && documentElement.getTagName() != null && documentElement.getTagName().equals(kErrorInfo)) {
                    // A missing tag yields "" rather than null, which the emptiness check further
                    // down treats as absent.
                    summaryEnglish = getTagValue(kSummaryEnglish, documentElement);
                    summary = getTagValue(kSummary, documentElement);
                    String codeStr = getTagValue(kCode, documentElement);
                    if (codeStr != null && codeStr.length() > 0) {
                        // Integer.parseInt rejects surrounding spaces and non-digits, e.g. "123"
                        // gives 123 but " 123" throws, lands in the catch below and leaves code at
                        // 0.
                        code = Integer.parseInt(codeStr);
                    } else {
                        code = 0;
                    }
                    if (summaryEnglish == null || summaryEnglish.length() == 0) { // english may not have been present, set summary
                        summaryEnglish = summary;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "BroadWorksErrorInfo(), iznogood - parsing xml (" + xmlData + ") gave an exception: " + e.getLocalizedMessage() );
            }
        }
    }

    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser implementation
        }
    }

    /**
     * Searches all descendants, not only direct children, and returns the text of the first match
     * in document order, including text inside nested elements; returns "" when there is no match.
     */
    private static String getTagValue(String sTag, Element eElement) {
        String result = "";
        NodeList list = eElement.getElementsByTagName(sTag);
        if (list != null && list.getLength() > 0 && list.item(0) != null) {
            result = list.item(0).getTextContent();
        }
        return result;
    }

    /**
     * Expects the wrapper that holds an ErrorInfo object; unlike the XML path it does not copy
     * summary into an empty summaryEnglish, and a null argument leaves all fields at defaults with
     * no log.
     */
    public BroadWorksErrorInfo(JSONObject json) {
        if (json != null) {
            JSONObject errorinfo = json.optJSONObject(kErrorInfo);
            if (errorinfo != null) {
                summaryEnglish = BroadworksSettings.getInstance().getBadgerFishValueIn(errorinfo, kSummaryEnglish);
                summary = BroadworksSettings.getInstance().getBadgerFishValueIn(errorinfo, kSummary);
                try {
                    // A null, empty or non-numeric value makes parseInt throw
                    // NumberFormatException, so code becomes 0.
                    code = Integer.parseInt(BroadworksSettings.getInstance().getBadgerFishValueIn(errorinfo, kCode));
                } catch (NumberFormatException e) {
                    code = 0;
                    Log.d(TAG, "BroadWorksErrorInfo(), iznogood - no numeric errorCode in json: " + e.getLocalizedMessage() );
                }
            } else {
                Log.d(TAG, "BroadWorksErrorInfo(), iznogood - no BroadWorksErrorInfo in json" );
            }
        }

    }
}
