/*
 * Parses an ACD DNIS settings block from JSON into two display settings and a list of DNIS
 * entries. The constructor looks under the "ACDDNIS" key and reads the display values from the
 * nested display-setting object. It then normalizes the "dnisInfo" child, which may arrive as a
 * single object or as an array, into one array and builds a BroadWorksDNISInfo for each element.
 * Entries with neither a phone number nor an extension are dropped. A null input or any missing
 * key leaves the matching fields null.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksACDDNIS {
    //ACD Settings Constants - mirrors [tag] elements - "ACDDNIS" tag
    public static final String A_ACDDNIS = "ACDDNIS";
    public static final String A_dnisInfoList = "dnisInfoList";
    static final String A_dnisDisplaySetting = "dnisDisplaySetting";
    static final String A_displayDNISName = "displayDNISName";
    static final String A_displayDNISNumber = "displayDNISNumber";

    public String displayDNISName;
    public String displayDNISNumber;
    /**
     * Stays null when the input has no dnisInfoList object; becomes an empty list when that object
     * exists but yields no usable entries.
     */
    public ArrayList<BroadWorksDNISInfo> dnisInfoList;


    /**
     * Interpret a JSONObject carrying Broadworks ACDDNIS setting data
     *
     * @param jsonObject The JSONObject containing the ACDDNIS data
     */
    public BroadWorksACDDNIS(JSONObject jsonObject) {
        if (jsonObject != null) {
            JSONObject obj = jsonObject.optJSONObject(A_ACDDNIS);
            if (obj != null) {
                JSONObject dnisDisplaySetting = obj.optJSONObject(A_dnisDisplaySetting);
                if (dnisDisplaySetting != null) {
                    this.displayDNISName = BroadworksSettings.getInstance().getBadgerFishValueIn(dnisDisplaySetting, A_displayDNISName);
                    this.displayDNISNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(dnisDisplaySetting, A_displayDNISNumber);
                }

                JSONObject dnisInfoListObj = obj.optJSONObject(A_dnisInfoList);
                if (dnisInfoListObj != null) {
                    this.dnisInfoList = new ArrayList<>();
                    // The array form is tried first; optJSONArray returns null for a lone object,
                    // so the object fallback covers the single-entry case.
                    Object o = dnisInfoListObj.optJSONArray(BroadWorksDNISInfo.A_dnisInfo);
                    if (o==null)
                        o = dnisInfoListObj.optJSONObject(BroadWorksDNISInfo.A_dnisInfo);

                    JSONArray dnisInfoListArr = null;
                    if (o != null) {
                        if (o instanceof JSONObject) {
                            dnisInfoListArr = new JSONArray();
                            dnisInfoListArr.put(o);
                        } else if (o instanceof JSONArray) {
                            dnisInfoListArr = (JSONArray) o;
                        }
                    }
                    if (dnisInfoListArr != null) {

                        for (int indx = 0; indx < dnisInfoListArr.length(); indx++) {
                            JSONObject dnisInfo = dnisInfoListArr.optJSONObject(indx);
                            BroadWorksDNISInfo info = new BroadWorksDNISInfo(dnisInfo);
                            // Keeps an entry only if it has something to dial; for example, an
                            // entry carrying just a name and priority is skipped.
                            if (info.phoneNumber!=null || info.extension!=null)
                                this.dnisInfoList.add(info);
                        }
                    }
                }
            }
        }
    }
}
