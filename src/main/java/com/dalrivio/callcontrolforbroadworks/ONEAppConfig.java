package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;

import java.io.StringReader;
import java.util.Properties;

/**
 * VodafoneOne configuration from the primary device's ONEAppDeviceFile.txt: "key=value" lines such
 * as "CALLER_ID_CHANGE_ALLOWED=true" or "VF_FixedNumber=0201234567". Missing numbers stay null and
 * missing flags false. The current calling line ids are not in the file; they come from the ONEApp
 * middleware and are kept in ONEAppService.
 */
public class ONEAppConfig {
    String TAG = "ccbw.ONEAppConfig";

    // Number type keys (the CLID rows and identity rows); Translator maps them to labels
    public static final String A_private = "private";
    public static final String A_fixed = "fixed";
    public static final String A_mobile = "mobile";
    // These are also the device file keys of the numbers
    public static final String A_VF_GroupNumber = "VF_GroupNumber";
    public static final String A_VF_DepartmentNumber = "VF_DepartmentNumber";
    public static final String A_VF_EnterpriseNumber = "VF_EnterpriseNumber";

    /**
     * True when the text held a fixed number. DMS returns the body of an error answer too, so this
     * tells a device file from anything else.
     */
    public boolean initialized = false;

    public boolean CALLER_ID_CHANGE_ALLOWED = false;
    public boolean VF_GrNumChangeAllowed = false;
    public boolean VF_DepNumChangeAllowed = false;
    public boolean VF_EntNumChangeAllowed = false;

    public String VF_FixedNumber = null;
    public String VF_MobileNumber = null;
    public String VF_GroupNumber = null;
    public String VF_DepartmentNumber = null;
    public String VF_EnterpriseNumber = null;

    public ONEAppConfig(String deviceFileText) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(deviceFileText));
        } catch (Exception e) {
            Log.e(TAG, "ONEAppConfig(), Exception: " + e.getMessage());
            return;
        }

        CALLER_ID_CHANGE_ALLOWED = Boolean.parseBoolean(getValue(properties, "CALLER_ID_CHANGE_ALLOWED"));
        VF_GrNumChangeAllowed = Boolean.parseBoolean(getValue(properties, "VF_GrNumChangeAllowed"));
        VF_DepNumChangeAllowed = Boolean.parseBoolean(getValue(properties, "VF_DepNumChangeAllowed"));
        VF_EntNumChangeAllowed = Boolean.parseBoolean(getValue(properties, "VF_EntNumChangeAllowed"));

        VF_FixedNumber = getValue(properties, "VF_FixedNumber");
        VF_MobileNumber = getValue(properties, "VF_MobileNumber");
        VF_GroupNumber = getValue(properties, A_VF_GroupNumber);
        VF_DepartmentNumber = getValue(properties, A_VF_DepartmentNumber);
        VF_EnterpriseNumber = getValue(properties, A_VF_EnterpriseNumber);

        initialized = (VF_FixedNumber != null);
    }

    /**
     * Trimmed value, or null when the key is missing or empty.
     */
    private String getValue(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    public boolean haveMobileDevice() {
        return VF_MobileNumber != null;
    }

    /**
     * The current calling line id for "CLID_Mobile"; any other type is the fixed one. Null until
     * ONEAppService has read it.
     */
    public String getCallingLineIdPhoneNumber(Context context, String clidType) {
        if ("CLID_Mobile".equals(clidType)) {
            return ONEAppService.getInstance().callingLineIdPhoneNumber_mobile;
        }
        return ONEAppService.getInstance().callingLineIdPhoneNumber_fixed;
    }

    /**
     * Keeps the number the middleware has just accepted, so the screens show it without reading it
     * again.
     */
    public void setCallingLineIdPhoneNumber(Context context, String clidType, String number) {
        if ("CLID_Mobile".equals(clidType)) {
            ONEAppService.getInstance().callingLineIdPhoneNumber_mobile = number;
        } else {
            ONEAppService.getInstance().callingLineIdPhoneNumber_fixed = number;
        }
    }

    /**
     * "<type> (<number>)" for one of the configured numbers, checked in the order of the CLID list,
     * e.g. "Fixed number (0201234567)". Any other number is returned as it is.
     */
    public String getLabelFor(Context context, String number) {
        String label = null;
        if (number.equals(VF_FixedNumber)) {
            label = context.getString(R.string.contactdetail_fragment_row_identity_fixed);
        } else if (number.equals(VF_MobileNumber)) {
            label = context.getString(R.string.contactdetail_fragment_row_identity_mobile);
        } else if (number.equals(VF_GroupNumber)) {
            label = context.getString(R.string.contactdetail_fragment_row_identity_group);
        } else if (number.equals(VF_DepartmentNumber)) {
            label = context.getString(R.string.contactdetail_fragment_row_identity_department);
        } else if (number.equals(VF_EnterpriseNumber)) {
            label = context.getString(R.string.contactdetail_fragment_row_identity_enterprise);
        }
        if (label == null) {
            return number;
        }
        return label + " (" + number + ")";
    }

    public String toString() {
        String result = "initialized: " + initialized;
        result += ", CALLER_ID_CHANGE_ALLOWED: " + CALLER_ID_CHANGE_ALLOWED;
        result += ", VF_FixedNumber: " + VF_FixedNumber;
        result += ", VF_MobileNumber: " + VF_MobileNumber;
        result += ", VF_GroupNumber: " + VF_GroupNumber + " (change allowed: " + VF_GrNumChangeAllowed + ")";
        result += ", VF_DepartmentNumber: " + VF_DepartmentNumber + " (change allowed: " + VF_DepNumChangeAllowed + ")";
        result += ", VF_EnterpriseNumber: " + VF_EnterpriseNumber + " (change allowed: " + VF_EntNumChangeAllowed + ")";
        return result;
    }
}
