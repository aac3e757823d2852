/*
 * Stores the app's settings, credentials and per-user favorites in one private preferences file
 * named after the package, always reached through an ObscuredSharedPreferences wrapper, and works
 * out per-build behavior from the running package name. One instance is created by
 * getInstance(Context) and then shared; most accessors use the cached wrapper sp, while some build
 * a fresh wrapper over the same file on each call. Feature flags combine the package-prefix checks
 * such as isCCBW() and isTDCA(), sometimes with a stored value. Setting the username or hostname,
 * and reading the hostname, all run adjust_hostname(), which rewrites the stored XSP hostname and
 * XSI prefixes for branded builds and applies the certificate checking mode. The default domain is
 * kept with a leading "@" and appended to usernames that have none.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Preferences {

    /**
     * Keys under which values are kept in the preferences file. A few constants are stored values
     * or defaults rather than keys: the XSI prefix defaults, the dial method choices and the sort
     * order choices.
     */
    public static final String kSignedIn = "kSignedIn";
    public static final String kSignedInUser = "kSignedInUser";
    public static final String kUsername = "kUsername";
    public static final String kXSPHostname = "kXSPHostname";
    public static final String kXSPActionsRedirectedToHostname = "kXSPActionsRedirectedToHostname";
    public static final String kXSPEventsRedirectedToHostname = "kXSPEventsRedirectedToHostname";
    public static final String kXSPRedirectedToHostname = "kXSPRedirectedToHostname";
    public static final String kPassword = "kPassword";
    public static final String kMobileUsername = "kMobileUsername";
    public static final String kMobilePassword = "kMobilePassword";
    public static final String kDirectoryOwner = "kDirectoryOwner";
    public static final String kXSIEventsPrefix = "kXSIEventsPrefix";
    public static final String kXSIActionsPrefix = "kXSIActionsPrefix";
    /**
     * Returned by the prefix getters whenever no prefix is stored, including after a branded
     * build's adjust_hostname() has removed the stored prefixes.
     */
    public static final String kXSIEventsPrefix_default = "/com.broadsoft.xsi-events";
    public static final String kXSIActionsPrefix_default ="/com.broadsoft.xsi-actions";
    public static final String kSelectedServiceProvider = "kSelectedServiceProvider";
    public static final String kSelectedServiceProvider_Other = "kSelectedServiceProvider_Other";
    public static final String kAppName = "kAppName";
    /**
     * The key strings differ from the constant names; kLastTransferredToNumber holds the consulted
     * transfer target read by getLastConsultedTransferToNumber().
     */
    public static final String kLastCalledNumber = "LastCalledNumber";
    public static final String kLastTransferredToNumber = "LastConsultedTransferToNumber";
    public static final String kLastTransferToNumber = "LastTransferToNumber";
    public static final String kSortOrder = "Sort order";
    public static final String kNewPassword = "kNewPassword";
    public static final String kShowUpgradeNotice = "kShowUpgradeNotice";
    public static final String kShowIntroSliders = "ShowIntroSliders3098";
    public static final String kDialMethod = "Dial Method";
    public static final String kDialMethod_Native = "Native";
    public static final String kDialMethod_Callback = "Callback";
    public static final String kDialMethod_Callthrough = "Callthrough";
    public static final String kProviderName = "ProviderName";
    public static final String kDomain = "kDomain";
    public static final String kAccountInformation = "Account Information";
    public static final String kV1_Username = "username";
    public static final String kV1_Password = "password";
    public static final String kSpeakerMode = "SpeakerMode";
    public static final String kDialAssist = "Dial Assist";
    public static final String kAppSettings = "App settings";
    public static final String kSortOrder_Lastname_first = "LastName, FirstName";
    public static final String kSortOrder_Firstname_first = "Firstname, LastName";

    public static final String kAbout = "About";
    public static final String kDisplayOrder = "Display order";
    public static final String kCallForwarding = "Call Forwarding";

    public static final String kPushNotification_token = "PushNotification_token";
    public static final String kNewVM = "newVM";
    public static final String kFavorites = "kFavorites";
    public static final String kAppcore_md5 = "2e6bfdf2be3f10205881fdb4aa35e321";
    public static final String kTDCA_md5 = "5a8fd03c0d08c5f964e854f430807fd4";
    public static final String kTDC_CredentialsServiceNumber = "+4500000";
    public static final String kCCBW_md5 = "2dfe7cc528421a896f6ae3855ba5b135";
    public static final String kTele2HV_md5 = "d4240f1105ba7661bdf395b3bfc42a15";
    public static final String kActiveTab = "kActiveTab";
    public static final String kSynchronizeEnterpriseContacts = "Synchronize Enterprise Contacts";
    public static final String kRequestPushNotifications = "RequestPushNotifications";

    public static final String kTrue = "true";
    public static final String kFalse = "false";

    static String TAG = "ccbw.Preferences";
    /**
     * The shared instance. It stays null, and getInstance() returns null, until
     * getInstance(Context) has run once.
     */
    private static Preferences mInstance;
    /**
     * Main store, created once in the constructor over the package-named file. Several methods
     * still check it for null before use.
     */
    private SharedPreferences sp;

    private Context mContext;
    /**
     * Lazy in-memory copy of the current user's favorites, mapping a number or name to the
     * username it was added under. It is null until the first favorites call loads it.
     */
    private Map<String, String> mFavorites;

    /**
     * Keys used only inside this class; their values live in the same file as the public keys.
     */
    private static final String
            A_isPasswordOneWeekNoticeShown = "isPasswordOneWeekNoticeShown",
            kAllowInvalidCertificates = "AllowInvalidCertificates",
            A_isPasswordTwoWeekNoticeShown = "isPasswordTwoWeekNoticeShown",
            kEnableDebugLogging = "EnableDebugLogging",
            kAndroidAudioConverterWorking = "AndroidAudioConverterWorking",
            kIncludeVON = "kIncludeVON",
            kIncludeCommonContacts = "IncludeCommonContacts",
            kIncludePersonalContacts = "IncludePersonalContacts",
            kShowDNDReminder = "ShowDNDReminder",
            kUseBlueCloudStatus = "UseBlueCloudStatus",
            kShouldFilterContactsOnGroupId = "shouldFilterContactsOnGroupId";

    public boolean isPasswordTwoWeekNoticeShown() {
        return sp.getBoolean(A_isPasswordTwoWeekNoticeShown, false);
    }

    public boolean isPasswordOneWeekNoticeShown() {
        return sp.getBoolean(A_isPasswordOneWeekNoticeShown, false);
    }

    /**
     * Uses apply() rather than the commit() used by most setters here, so later reads see the
     * change at once while the disk write happens in the background.
     */
    public void setIsPasswordOneWeekNoticeShown(boolean isShown) {
        sp.edit().putBoolean(A_isPasswordOneWeekNoticeShown, isShown).apply();
    }

    public void setIsPasswordTwoWeekNoticeShown(boolean isShown) {
        sp.edit().putBoolean(A_isPasswordTwoWeekNoticeShown, isShown).apply();
    }

    /**
     * Read at the end of every adjust_hostname() run to choose between disabling and enabling
     * certificate checking. Branded builds may overwrite this flag during that run.
     */
    public boolean allowInvalidCertificates() {
        return sp.getBoolean(kAllowInvalidCertificates, false);
    }

    public void setAllowInvalidCertificates(boolean allow) {
        sp.edit().putBoolean(kAllowInvalidCertificates, allow).apply();
    }

    public boolean enableDebugLogging() {
        return sp.getBoolean(kEnableDebugLogging, false);
    }

    public void setEnableDebugLogging(boolean enable) {
        sp.edit().putBoolean(kEnableDebugLogging, enable).commit();
    }

    /**
     * Only isTDCA() builds can show the sliders, defaulting to true until the flag is set false.
     * Every other build gets false whatever is stored.
     */
    public boolean shouldShowIntroSliders() {
        if (isTDCA()) {
            return sp.getBoolean(kShowIntroSliders, true);
        }
        return false;
    }

    public void setShouldShowIntroSliders(boolean show) {
        sp.edit().putBoolean(kShowIntroSliders, show).commit();
    }

    /**
     * Same pattern as the intro sliders: false outside isTDCA() builds, otherwise the stored flag,
     * which is true if never set.
     */
    public boolean shouldShowUpgradeNotice() {
        if (!isTDCA()) return false;
        return sp.getBoolean(kShowUpgradeNotice, true);
    }

    public void setShouldShowUpgradeNotice(boolean show) {
        sp.edit().putBoolean(kShowUpgradeNotice, show).commit();
    }

    /**
     * Returns 0 both when nothing is stored and when the store is null, so callers can't tell the
     * two apart.
     */
    public int getLastNewVM() {
        int ret = 0;
        if (sp != null) {
            ret = sp.getInt(kNewVM, 0);
        } else {
            Log.d(TAG, "getLastNewVM(), sp is null");
        }
        return ret;
    }

    public void setLastNewVM(int lastNewVM) {
        if (sp != null) {
            sp.edit().putInt(kNewVM, lastNewVM).commit();
        } else {
            Log.d(TAG, "setLastNewVM(" + lastNewVM + "), sp is null");
        }
    }

    /**
     * isTDCA() builds always report true, ignoring what setUsePushNotifications() stored. Other
     * builds return the stored flag, default false.
     */
    public boolean getUsePushNotifications() {
        boolean kRet = sp.getBoolean(kRequestPushNotifications, false);
        if (isTDCA()) {
            kRet = true;
        }
        return kRet;
    }

    public void setUsePushNotifications(boolean usePushNotifications) {
        sp.edit().putBoolean(kRequestPushNotifications, usePushNotifications).commit();
    }

    /**
     * Depends only on the build, not on any stored setting.
     */
    public boolean havePushNotificationSupport() {
        if (isTDCA() || isCCBW()) {
            return true;
        }
        return false;
    }

    public boolean shouldLocalizeNumbers() {
        return isTele2HostedVoice();
    }

    /**
     * Null when no token is stored. The setter removes the key for a null or empty token, so an
     * empty string is never stored.
     */
    public String getDeviceTokenForPushNotifications() {
        return sp.getString(kPushNotification_token, null);
    }

    public void setDeviceTokenForPushNotifications(String deviceToken) {
        if (deviceToken != null && !(deviceToken.length() <= 0)) {
            sp.edit().putString(kPushNotification_token, deviceToken).commit();
        } else {
            sp.edit().remove(kPushNotification_token).commit();
        }
    }

    public boolean getSpeakerMode() {
        return sp.getBoolean(kSpeakerMode, false);
    }

    public void setSpeakerMode(boolean isOn) {
        sp.edit().putBoolean(kSpeakerMode, isOn).commit();
    }

    /**
     * Falls back to the last called number when no consulted transfer target is stored. Java
     * evaluates the fallback argument first, so it is computed on every call even when a stored
     * value exists.
     */
    public String getLastConsultedTransferToNumber() {
        return sp.getString(kLastTransferredToNumber, getLastCalledNumber());
    }

    public void setLastConsultedTransferToNumber(String number) {
        if (number != null && number.length() > 0) {
            sp.edit().putString(kLastTransferredToNumber, number).commit();
        } else {
            sp.edit().remove(kLastTransferredToNumber).commit();
        }
    }

    /**
     * Uses the same last-called-number fallback as the consulted transfer getter.
     */
    public String getLastTransferToNumber() {
        return sp.getString(kLastTransferToNumber, getLastCalledNumber());
    }

    public void setLastTransferToNumber(String number) {
        if (number != null && number.length() > 0) {
            sp.edit().putString(kLastTransferToNumber, number).commit();
        } else {
            sp.edit().remove(kLastTransferToNumber).commit();
        }
    }

    /**
     * The default comes from the BroadworksSettings singleton, which is fetched on every call
     * before the lookup.
     */
    public String getLastCalledNumber() {
        return sp.getString(kLastCalledNumber, BroadworksSettings.getInstance().getLastCalledNumber());
    }

    /**
     * A null or empty number removes the key, so the next read falls back to the
     * BroadworksSettings value rather than returning an empty string.
     */
    public void setLastCalledNumber(String number) {
        if (number != null && number.length() > 0) {
            sp.edit().putString(kLastCalledNumber, number).commit();
        } else {
            sp.edit().remove(kLastCalledNumber).commit();
        }
    }

    /**
     * Defaults to last name first both when nothing is stored and when the store is null.
     */
    public String getSortOrder() {
        return sp != null ? sp.getString(kSortOrder, kSortOrder_Lastname_first) : kSortOrder_Lastname_first;
    }

    public void setSortOrder(String order) {
        if (order != null && order.length() > 0) {
            sp.edit().putString(kSortOrder, order).commit();
        } else {
            sp.edit().remove(kSortOrder).commit();
        }
    }

    /**
     * Null when there is no context. Otherwise it returns the stored provider, or the string
     * resource for the "other" entry when nothing is stored or the store is null.
     */
    public String getServiceProvider() {
        return mContext != null ? (sp != null ? sp.getString(kSelectedServiceProvider, mContext.getResources().getString(R.string.serviceprovider_list_other)) : mContext.getResources().getString(R.string.serviceprovider_list_other)) : null;
    }

    public void setServiceProvider(String serviceProvider) {
        if (sp != null) {
            sp.edit().putString(kSelectedServiceProvider, serviceProvider).commit();
        }
    }

    /**
     * Null only when the store is null; otherwise the stored name, or the footer app name resource
     * if none is stored.
     */
    public String getAppName() {
        return sp != null ? sp.getString(kAppName, mContext.getResources().getString(R.string.app_name_in_footer)) : null;
    }

    /**
     * Matches a substring of the lower-cased hostname, so any host containing it counts. Calling
     * getHostname() here also runs adjust_hostname(), which writes to the store.
     */
    public boolean isHostedByRoutIT() {
        boolean kRet = false;
        if (mContext != null) {
            String hostname = getHostname();
            hostname = hostname.toLowerCase();
            if (hostname.contains("voipit")) {
                kRet = true;
            }
        }
        return kRet;
    }

    /**
     * This and the package checks below use startsWith, so longer package names that extend a
     * prefix also match, and each returns false without a context. No prefix starts with another,
     * so at most one of these checks is true for a given package.
     */
    public boolean isCCBW() {
        if (mContext != null) {
            String appName = mContext.getPackageName();
            if (appName != null) {
                if (appName.startsWith("com.dalrivio.ccbw")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isTDCA() {
        if (mContext != null) {
            String appName = mContext.getPackageName();
            if (appName != null) {
                if (appName.startsWith("dk.ixrelin.scaleassistent")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDeanRemote() {
        if (mContext != null) {
            String appName = mContext.getPackageName();
            if (appName != null) {
                if (appName.startsWith("com.onexs.remote")) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean isVodafoneOne() {
        if (mContext != null) {
            String appName = mContext.getPackageName();
            if (appName != null) {
                if (appName.startsWith("nl.vodafone.oneapp")) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean isTele2HostedVoice() {
        if (mContext != null) {
            String appName = mContext.getPackageName();
            if (appName != null) {
                if (appName.startsWith("com.tele2.hostedvoice")) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean isQSC() {
        if (mContext != null) {
            String appName = mContext.getPackageName();
            if (appName != null) {
                if (appName.startsWith("com.qsc")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean haveGoogleAnalytics() {
        return isCCBW() || isTDCA();
    }

    /**
     * The isQSC() term is cancelled by the check below, so the result is true only for isCCBW() or
     * isTele2HostedVoice() builds.
     */
    public boolean shouldShowIncludeCommonContacts() {
        boolean ret = isQSC() || isCCBW() || isTele2HostedVoice();

        if (isQSC()) {
            ret = false;
        }

        return ret;
    }

    public boolean shouldShowIncludePersonalContacts() {
        boolean ret = isTele2HostedVoice() || isCCBW();

        if (isQSC()) {
            ret = false;
        }

        return ret;
    }

    public boolean shouldShowOpenSupportWebsiteButton() {
        return !isVodafoneOne();
    }

    public boolean shouldShowBroadworksCallControl() {
        return !isDeanRemote();
    }

    public boolean shouldShowFavorites() {
        boolean ret = false;
        if (isTDCA()) {
            ret = true;
        } else if (isCCBW()) {
            ret = true;
        }
        return ret;
    }

    public boolean shouldShowPersonalDirectory() {
        return isCCBW() || isQSC();
    }

    public boolean shouldShowCallWaiting() {
        return isTele2HostedVoice() || isCCBW();
    }

    public boolean shouldShowThirdPartyVoiceMailSupport() {
        return isTele2HostedVoice() || isCCBW();
    }

    /**
     * True for isVodafoneOne() builds and, through shouldShowMeTab(), for isQSC() and isCCBW()
     * builds.
     */
    public boolean shouldShowCCInSettings() {
        return isVodafoneOne() || !shouldShowMeTab();
    }

    public boolean shouldShowCCCLID() {
        return isVodafoneOne() || isCCBW();
    }

    public boolean shouldShowCallthroughDialMethod() {
        return isCCBW();
    }

    public boolean shouldShowMobileFirst() {
        return !isQSC();
    }

    public boolean shouldShowMeTab() {
        return !isQSC() && !isCCBW();
    }

    public boolean shouldUsePersonalAssistant() {
        return isCCBW() || isTDCA() || isTele2HostedVoice();
    }

    /**
     * Reads through a fresh wrapper over the same package-named file that the setter writes
     * through sp.
     */
    public boolean isAndroidAudioConverterWorking() {
        SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        return sp.getBoolean(kAndroidAudioConverterWorking, false);
    }

    public void setIsAndroidAudioConverterWorking(boolean b) {
        sp.edit().putBoolean(kAndroidAudioConverterWorking, b).commit();
    }

    /**
     * Builds a fresh wrapper on each call instead of using sp, and returns false without a
     * context.
     */
    public boolean isSignedIn() {
        boolean kRet = false;
        if (mContext != null && mContext.getPackageName() != null) {
            SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
            kRet = lsp.getBoolean(kSignedIn, false);
        }
        return kRet;
    }

    /**
     * Signing out also removes the stored XSI actions redirect, so
     * getRedirectedToXSIActionsHostname() falls back to the configured hostname. The events
     * redirect and the general redirect are left as stored.
     */
    public void setSignedIn(boolean isSignedIn) {
        if (mContext != null && mContext.getPackageName() != null) {
            SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
            lsp.edit().putBoolean(kSignedIn, isSignedIn).commit();
        }
        if (!isSignedIn) {
            setRedirectedToXSIActionsHostname(null);
        }
    }

    /**
     * Recomputes the SHA-256 digest, via Util, of the stored username, password and hostname
     * joined with no separator, and compares it with the digest setOwner() stored. It uses the raw
     * stored values rather than getUsername() or getHostname(), so no domain is appended and
     * adjust_hostname() does not run. Changing any of the three after setOwner() makes this false
     * until setOwner() runs again.
     */
    public boolean isOwner() {
        boolean result = false;
        if (mContext != null && mContext.getPackageName() != null) {
            SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
            String username = lsp.getString(kUsername, "");
            String password = lsp.getString(kPassword, "");
            String hostname = lsp.getString(kXSPHostname, "");

            String digest = Util.sha256MessageDigest(username + password + hostname);
            result = lsp.getString(kSignedInUser, "").equals(digest);

            Log.v(TAG, "isOwner, result:" + result);
        } else {
            Log.v(TAG, "isOwner, result:" + result);
        }
        return result;
    }

    /**
     * Digests whatever username, password and hostname are stored when it is called, so those must
     * be set first for isOwner() to match them later.
     */
    public void setOwner() {
        if (mContext != null && mContext.getPackageName() != null) {
            SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
            String username = lsp.getString(kUsername, "");
            String password = lsp.getString(kPassword, "");
            String hostname = lsp.getString(kXSPHostname, "");

            String digest = Util.sha256MessageDigest(username + password + hostname);
            lsp.edit().putString(kSignedInUser, digest).commit();

            Log.v(TAG, "setOwner, digest stored");
        }
    }

    /**
     * Returns the stored prefix or the default. Branded builds clear the stored prefixes in
     * adjust_hostname(), so after any hostname read they get the default.
     */
    public String xsi_actions_prefix() {
        return sp.getString(kXSIActionsPrefix, kXSIActionsPrefix_default);
    }

    public String xsi_events_prefix() {
        return sp.getString(kXSIEventsPrefix, kXSIEventsPrefix_default);
    }

    /**
     * Null or empty removes the key, so the getter returns the default prefix.
     */
    public void set_xsi_events_prefix(String prefix) {
        if (prefix != null && prefix.length() > 0) {
            sp.edit().putString(kXSIEventsPrefix, prefix).commit();
        } else {
            sp.edit().remove(kXSIEventsPrefix).commit();
        }
    }

    public void set_xsi_actions_prefix(String prefix) {
        if (prefix != null && prefix.length() > 0) {
            sp.edit().putString(kXSIActionsPrefix, prefix).commit();
        } else {
            sp.edit().remove(kXSIActionsPrefix).commit();
        }
    }

    // Branded builds force their own XSP hostname (chosen by username for test accounts)
    // and reset the XSI prefixes; finally the certificate checking mode is applied.
    private void adjust_hostname() {
        mContext.getPackageName();

        // Each branded block first writes the build's production hostname and clears both XSI
        // prefixes, then lets a username match overwrite the hostname. Since the package prefixes
        // can't overlap, at most one block runs; when none does, the stored hostname stays as set
        // and only the certificate mode at the end applies.
        if (isVodafoneOne()) {
            sp.edit().putString(kXSPHostname, ONEAppService.kXSPHostnameProduction).commit();
            sp.edit().remove(kXSIActionsPrefix).commit();
            sp.edit().remove(kXSIEventsPrefix).commit();
            // getUsername() may append the default domain, and through getDefaultDomain() may also
            // write one, so the prefix checks see that full form.
            String username = getUsername();
            if (username != null && !username.isEmpty()) {
                if (username.startsWith(ONEAppService.kPrefixPreProd)) {
                    sp.edit().putString(kXSPHostname, ONEAppService.kXSPHostnamePreProd).commit();
                }
                // Checked after the pre-production prefix, so a username matching both prefixes
                // ends on the test hostname.
                if (username.startsWith(ONEAppService.kPrefixTest)) {
                    sp.edit().putString(kXSPHostname, ONEAppService.kXSPHostnameTest).commit();
                }
            }

            // Passes these four certificate file names and a host prefix to Util.pinCertificates
            // on every run of this method in this build.
            String[] certs = {"DigiCertGlobalRootCA.crt", "DigiCertHighAssuranceEVRootCA.crt", "letsencryptauthorityx3.crt", "lets-encrypt-r3.der"};
            String hostnamePrefix = "provider-e.example";
            Util.pinCertificates(certs, hostnamePrefix);
        }

        if (isQSC()) {
            sp.edit().putString(kXSPHostname, "https://xsi-api.provider-c.example").commit();
            sp.edit().remove(kXSIActionsPrefix).commit();
            sp.edit().remove(kXSIEventsPrefix).commit();
            String username = getUsername();
            if (username != null && !username.isEmpty()) {
                // Plain case-sensitive prefix checks on the username.
                if (username.startsWith("ProviderC_Lab1")) {
                    sp.edit().putString(kXSPHostname, "https://lab1.provider-c.example").commit();
                }
                if (username.startsWith("ProviderC_Lab2")) {
                    sp.edit().putString(kXSPHostname, "https://lab3.provider-c.example").commit();
                }
            }
            // Below API level 21 this build sets the stored flag to true. Nothing here sets it
            // back to false, so it persists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setAllowInvalidCertificates(true);
            }
        }
        if (isTele2HostedVoice()) {
            sp.edit().putString(kXSPHostname, "https://hv.provider-b.example").commit();
            sp.edit().remove(kXSIActionsPrefix).commit();
            sp.edit().remove(kXSIEventsPrefix).commit();
            String username = getUsername();
            if (username != null && !username.isEmpty()) {
                if (username.endsWith("hvlab.provider-b.example") || username.startsWith("test")) {
                    sp.edit().putString(kXSPHostname, "https://hvlab.provider-b.example").commit();
                }
            }
        }
        if (isDeanRemote()) {
            sp.edit().putString(kXSPHostname, "https://xsi-remote.provider-d.example").commit();
            sp.edit().remove(kXSIActionsPrefix).commit();
            sp.edit().remove(kXSIEventsPrefix).commit();
        }
        if (isTDCA()) {
            sp.edit().remove(kXSIActionsPrefix).commit();
            sp.edit().remove(kXSIEventsPrefix).commit();
            sp.edit().putString(kXSPHostname, "https://xsi-pp.provider-a.example").commit();
            // Reset to false on each run, then set to true only for the dev groups below. Lab
            // groups keep it false.
            setAllowInvalidCertificates(false);
            String username = getUsername();
            if (username != null && !username.isEmpty()) {
                if (username.endsWith("devgroup1.voip.provider-a.example")
                        || username.endsWith("devgroup2.voip.provider-a.example")
                        || username.endsWith("devgroup3.voip.provider-a.example")
                        || username.endsWith("devgroup4.voip.provider-a.example")
                        || username.endsWith("devgroup5.voip.provider-a.example")
                        || username.endsWith("devgroup6.voip.provider-a.example")
                        || username.endsWith("devgroup7.voip.provider-a.example")) {
                    sp.edit().putString(kXSPHostname, "https://xsp1.dev.provider-a.example").commit();
                    setAllowInvalidCertificates(true);
                } else if (username.endsWith("labgroup1.voip.provider-a.example")
                        || username.endsWith("labgroup2.voip.provider-a.example")
                        || username.endsWith("labgroup3.voip.provider-a.example")
                        || username.endsWith("labgroup4.voip.provider-a.example")
                        || username.endsWith("labgroup5.voip.provider-a.example")
                        || username.endsWith("labgroup6.voip.provider-a.example")) {
                    sp.edit().putString(kXSPHostname, "https://xsilab.dev.provider-a.example").commit();
                }
            }
        }

        // Runs on every call and for every build, so the Util certificate mode follows the flag as
        // last written above.
        if (allowInvalidCertificates()) {
            Util.disableSSLCertificateChecking();
        } else {
            Util.enableSLCertificateChecking();
        }
    }

    public void setRedirectedToXSIEventsHostname(String newHostname) {
        if (newHostname != null) {
            if (!newHostname.toLowerCase().startsWith("http://") && !newHostname.toLowerCase().startsWith("https://")) {
                newHostname = "https://" + newHostname;
            }
            Log.v(TAG, "setRedirectedToXSIEventsHostname(), new hostname:" + newHostname);
            sp.edit().putString(kXSPEventsRedirectedToHostname, newHostname).commit();
        } else {
            Log.v(TAG, "setRedirectedToXSIEventsHostname(), removing hostname");
            sp.edit().remove(kXSPEventsRedirectedToHostname).commit();
        }
    }

    /**
     * Falls back to getHostname(), which runs adjust_hostname() on every call even when a redirect
     * is stored.
     */
    public String getRedirectedToXSIEventsHostname() {
        String result = sp.getString(kXSPEventsRedirectedToHostname, getHostname());
        Log.v(TAG, "getRedirectedToXSIEventsHostname(), returning:" + result);
        return result;
    }

    public String getRedirectedToXSIActionsHostname() {
        return sp.getString(kXSPActionsRedirectedToHostname, getHostname());
    }

    /**
     * Same scheme rule and null handling as the events variant; setSignedIn(false) calls this with
     * null.
     */
    public void setRedirectedToXSIActionsHostname(String newHostname) {
        if (newHostname != null) {
            if (!newHostname.toLowerCase().startsWith("http://") && !newHostname.toLowerCase().startsWith("https://")) {
                newHostname = "https://" + newHostname;
            }
            Log.v(TAG, "setRedirectedToXSIActionsHostname(), new hostname:" + newHostname);
            sp.edit().putString(kXSPActionsRedirectedToHostname, newHostname).commit();
        } else {
            Log.v(TAG, "setRedirectedToXSIActionsHostname(), removing hostname");
            sp.edit().remove(kXSPActionsRedirectedToHostname).commit();
        }
    }

    /**
     * adjust_hostname() runs afterwards, so in branded builds the value just written is replaced
     * by the build's own hostname.
     */
    public void setHostname(String hostname) {
        if (hostname != null) {
            sp.edit().putString(kXSPHostname, hostname).commit();
        } else {
            sp.edit().remove(kXSPHostname).commit();
        }
        adjust_hostname();
    }

    /**
     * Running adjust_hostname() again lets branded builds pick their test or lab host from the new
     * username.
     */
    public void setUsername(String username) {
        if (username != null) {
            sp.edit().putString(kUsername, username).commit();
        } else {
            sp.edit().remove(kUsername).commit();
        }
        adjust_hostname();
    }

    public void setPassword(String password) {
        if (password != null) {
            sp.edit().putString(kPassword, password).commit();
        } else {
            sp.edit().remove(kPassword).commit();
        }
    }

    /**
     * Returns an empty string when no password is stored.
     */
    public String getPassword() {
        return sp.getString(kPassword, "");
    }

    /**
     * Every read first runs adjust_hostname(), which writes the branded hostname and certificate
     * mode before the stored value is returned. Returns an empty string when no hostname is
     * stored.
     */
    public String getHostname() {
        adjust_hostname();
        return sp.getString(kXSPHostname, "");
    }

    public String getUsername() {
        String result = "";
        if (sp != null) {
            result = sp.getString(kUsername, "");

            String defaultDomain = getDefaultDomain();
            if (result != null && !result.isEmpty() && !result.contains("@") && defaultDomain != null && !defaultDomain.isEmpty()) {
                // A domain lacking "@" still gets one separator, so the result always has exactly
                // one "@" between user and domain.
                if (!defaultDomain.startsWith("@")) {
                    result = result + "@";
                }
                result = result + defaultDomain;
            }
        } else {
            Log.v(TAG, "getUsername(), sp is null - that is no great!");
        }
        return result;
    }

    /**
     * Applies the same domain rule as getUsername() to the given value; null or empty input is
     * returned unchanged.
     */
    public String getBroadWorksUserId(String username) {
        String result = username;

        String defaultDomain = getDefaultDomain();
        if (username != null && !username.isEmpty() && !username.contains("@") && defaultDomain != null && !defaultDomain.isEmpty()) {
            if (!defaultDomain.startsWith("@")) {
                result = result + "@";
            }
            result = result + defaultDomain;
        }
        return result;
    }

    public void setDefaultDomainFromUsername(String username) {
        String tmp_domain = null;

        if (username != null && username.contains("@")) {
            tmp_domain = username.substring(username.indexOf("@"));
        }

        setDefaultDomain(tmp_domain);
    }

    /**
     * Fills the domain lazily. When none is stored it takes it from a stored username containing
     * "@", or else from a fixed domain for four of the branded builds; a stored value lacking "@"
     * is rewritten with one. The final read returns whatever is stored after that, which is null
     * for other builds whose username is bare or missing.
     */
    public String getDefaultDomain() {
        String result = sp.getString(kDomain, null);
        if (result == null || result.isEmpty()) {
            String username = sp.getString(Preferences.kUsername, null);
            if (username != null && username.contains("@")) {
                setDefaultDomainFromUsername(username);
            } else if (isDeanRemote()) {
                setDefaultDomain("xs2.provider-d.example");
            } else if (isVodafoneOne()) {
                setDefaultDomain("provider-e.example");
            } else if (isTele2HostedVoice()) {
                setDefaultDomain("hv.provider-b.example");
            } else if (isQSC()) {
                setDefaultDomain("provider-c.example");
            }
        } else if (!result.startsWith("@")) {
            setDefaultDomain("@" + result);
        }

        return sp.getString(kDomain, null);
    }

    public void setDefaultDomain(String domain) {
        String newDomain = domain;
        if (newDomain != null && !newDomain.isEmpty()) {
            if (!newDomain.startsWith("@")) {
                newDomain = "@" + domain;
            }
            sp.edit().putString(kDomain, newDomain).commit();
        } else {
            sp.edit().remove(kDomain).commit();
        }
    }

    /**
     * The default applies only when nothing is stored. isTDCA() and isTele2HostedVoice() builds
     * default to native dialing when Calls reports support for it and to callback otherwise; all
     * other builds default to callback.
     */
    public String getDialMethod() {
        if (isTDCA() || isTele2HostedVoice()) {
            return sp.getString(kDialMethod, Calls.getInstance().isNativeDialingSupported() ? kDialMethod_Native : kDialMethod_Callback);
        } else {
            return sp.getString(kDialMethod, kDialMethod_Callback);
        }
    }

    public void setDialMethod(String method) {
        sp.edit().putString(kDialMethod, method).commit();
    }

    public void setNewPassword(String password) {
        if (password != null) {
            sp.edit().putString(kNewPassword, password).commit();
        } else {
            sp.edit().remove(kNewPassword).commit();
        }
    }

    public String getNewPassword() {
        return sp.getString(kNewPassword, "");
    }

    public boolean useDNDPresenceIcon() {
        return isVodafoneOne() || isCCBW() || isQSC();
    }

    /**
     * Defaults to on, except in isTele2HostedVoice() builds.
     */
    public boolean useDialAssist() {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        return lsp.getBoolean(kDialAssist, !isTele2HostedVoice());
    }

    public void setUseDialAssist(boolean value) {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        lsp.edit().putBoolean(kDialAssist, value).commit();
    }

    public boolean synchronizeEnterpriseContacts() {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        return lsp.getBoolean(kSynchronizeEnterpriseContacts, false);
    }

    public void setSynchronizeEnterpriseContacts(boolean value) {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        lsp.edit().putBoolean(kSynchronizeEnterpriseContacts, value).commit();
    }

    public void setShouldIncludeCommonContacts(boolean value) {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        lsp.edit().putBoolean(kIncludeCommonContacts, value).commit();
    }

    public void setShouldIncludePersonalContacts(boolean value) {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        lsp.edit().putBoolean(kIncludePersonalContacts, value).commit();
    }

    /**
     * isQSC() builds always get true here, whatever is stored; the personal contacts getter below
     * does the same.
     */
    public boolean shouldIncludeCommonContacts() {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        boolean result = lsp.getBoolean(kIncludeCommonContacts, false);
        if (isQSC()) {
            result = true;
        }
        return result;
    }

    public boolean shouldIncludePersonalContacts() {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        boolean result = lsp.getBoolean(kIncludePersonalContacts, false);
        if (isQSC()) {
            result = true;
        }
        return result;
    }

    /**
     * Defaults to false for isTDCA() builds and to true for others until a value is stored.
     */
    public boolean shouldIncludeVON() {
        boolean default_value = true;

        if (isTDCA()) {
            default_value = false;
        }
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        return lsp.getBoolean(kIncludeVON, default_value);
    }

    /**
     * Same scheme normalization and null removal as the XSI redirect setters, under a separate
     * key.
     */
    public void setRedirectedToHostname(String newHostname) {
        if (newHostname != null) {
            if (!newHostname.toLowerCase().startsWith("http://") && !newHostname.toLowerCase().startsWith("https://")) {
                newHostname = "https://" + newHostname;
            }
            Log.v(TAG, "setRedirectedToHostname(), new hostname:" + newHostname);
            sp.edit().putString(kXSPRedirectedToHostname, newHostname).commit();
        } else {
            Log.v(TAG, "setRedirectedToHostname(), removing hostname");
            sp.edit().remove(kXSPRedirectedToHostname).commit();
        }
    }

    /**
     * Falls back to getHostname(), and so runs adjust_hostname() on every call.
     */
    public String getRedirectedToHostname() {
        return sp.getString(kXSPRedirectedToHostname, getHostname());
    }

    /**
     * Keeps the application context, so the singleton holds no shorter-lived context. sp is an
     * instance field and is always null here, so the wrapper is always created.
     */
    private Preferences(Context context) {
        mContext = context.getApplicationContext();
        if (sp == null) {
            sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        }
        mFavorites = null;
    }

    /**
     * Synchronized lazy creation. Later calls ignore the context passed in and return the first
     * instance.
     */
    public static synchronized Preferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Preferences(context);
        }

        return mInstance;
    }

    public static synchronized Preferences getInstance() {
        return mInstance;
    }

    /**
     * The entry maps to the username current at the time it is added, and the whole map is
     * rewritten under the current user's key. Adding the same entry again overwrites its value.
     */
    public void addFavorite(String dnOrName) {
        if (mFavorites == null) {
            mFavorites = loadFavorites();
        }
        // getUsername() may append the default domain, so the stored value is the full username
        // form.
        mFavorites.put(dnOrName, getUsername());
        saveFavorites();
    }

    public void removeFavorite(String dnOrName) {
        if (mFavorites == null) {
            mFavorites = loadFavorites();
        }
        mFavorites.remove(dnOrName);
        saveFavorites();
    }

    /**
     * Looks the number up as an exact key, so a number formatted differently from the stored one
     * gives false.
     */
    public boolean isFavorite(String phoneNumber) {
        if (mFavorites == null) {
            mFavorites = loadFavorites();
        }
        boolean result = (mFavorites.get(phoneNumber) != null) ? true : false;
        if (result) {
            Log.d(TAG, "isFavorite(" + phoneNumber + "): " + result);
        }
        return result;
    }

    /**
     * Serializes the map to a JSON object string. It removes the bare kFavorites key and commits,
     * then stores the string under kFavorites followed by the username and commits again, so each
     * user keeps a separate list.
     */
    private void saveFavorites() {
        if (sp != null) {
            String favoritesAsJsonString = new JSONObject(mFavorites).toString();
            final SharedPreferences.Editor editor = sp.edit();
            editor.remove(kFavorites).commit();
            editor.putString(kFavorites + getUsername(), favoritesAsJsonString);
            editor.commit();
            Log.d(TAG, "saveFavorites(" + getUsername() + "), done" + " - jsonString: " + favoritesAsJsonString);
        } else {
            Log.e(TAG, "saveFavorites(), sp is null - that is no great!");
        }
    }

    /**
     * Reads the current user's JSON string, defaulting to an empty object, and copies each key and
     * string value into a new map. Any exception, such as malformed JSON, is logged and whatever
     * was copied so far is returned; the result is never null.
     */
    private Map<String, String> loadFavorites() {
        Map<String, String> outputMap = new HashMap<String, String>();
        try {
            if (sp != null) {
                String jsonString = sp.getString(kFavorites + getUsername(), new JSONObject().toString());
                Log.d(TAG, "loadFavorites(" + getUsername() + "), done" + " - jsonString: " + jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    // A value that is not a String throws here, which ends the loop through the
                    // catch below.
                    String value = (String) jsonObject.get(key);
                    outputMap.put(key, value);
                }
                Log.d(TAG, "loadFavorites(" + getUsername() + "), done" + " - found " + outputMap.size() + " favorites");
                Log.d(TAG, "loadFavorites(), done - outputMap: " + outputMap.toString());
            } else {
                Log.e(TAG, "loadFavorites(), sp is null - that is no great!");
            }
        } catch (Exception e) {
            Log.e(TAG, "loadFavorites(), Exception: " + e.getMessage());
        }
        return outputMap;
    }

    /**
     * Null or empty removes the owner, so the getter returns null.
     */
    public void setDirectoryOwner(String owner) {
        if (owner != null && !owner.isEmpty()) {
            sp.edit().putString(kDirectoryOwner, owner).commit();
        } else {
            sp.edit().remove(kDirectoryOwner).commit();
        }
    }

    public String getDirectoryOwner() {
        return sp.getString(kDirectoryOwner, null);
    }

    public boolean shouldShowCallRecordingControls() {
        return isTDCA();
    }

    /**
     * Null removes the key; the mobile getters below return null when nothing is stored.
     */
    public void setMobileUsername(String username) {
        if (username != null) {
            sp.edit().putString(kMobileUsername, username).commit();
        } else {
            sp.edit().remove(kMobileUsername).commit();
        }
    }

    public void setMobilePassword(String password) {
        if (password != null) {
            sp.edit().putString(kMobilePassword, password).commit();
        } else {
            sp.edit().remove(kMobilePassword).commit();
        }
    }

    public String getMobileUsername() {
        return sp.getString(kMobileUsername, null);
    }

    public String getMobilePassword() {
        return sp.getString(kMobilePassword, null);
    }

    /**
     * The non-short-circuit "|" evaluates both checks; the result equals isCCBW() ||
     * isVodafoneOne().
     */
    public boolean shouldShowNewMidcallControl() {
        return (isCCBW() ? true : false) | (isVodafoneOne() ? true : false);
    }

    public boolean shouldOfferDNDReminder() {
        return isCCBW();
    }

    /**
     * Returns the stored flag, default false. shouldOfferDNDReminder() decides separately whether
     * the option is offered, and only isCCBW() builds offer it.
     */
    public boolean showDNDReminder() {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        return lsp.getBoolean(kShowDNDReminder, false);
    }

    public void setShowDNDReminder(boolean value) {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        lsp.edit().putBoolean(kShowDNDReminder, value).commit();
    }

    public boolean shouldSubscribeDND() {
        return !isDeanRemote();
    }

    public boolean shouldReportResponseTimes() {
        return isTDCA() || isCCBW();
    }

    /**
     * This flag and the group-id filter flag below are read and written through a fresh wrapper
     * over the same file, and both default to false.
     */
    public boolean shouldUseBlueCloudStatus() {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        return lsp.getBoolean(kUseBlueCloudStatus, false);
    }

    public void setUseBlueCloudStatus(boolean use) {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        lsp.edit().putBoolean(kUseBlueCloudStatus, use).commit();
    }

    public boolean shouldFilterContactsOnGroupId() {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        return lsp.getBoolean(kShouldFilterContactsOnGroupId, false);
    }

    public void setShouldFilterContactsOnGroupId(boolean sendFilterContactsOnGroupId) {
        SharedPreferences lsp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        lsp.edit().putBoolean(kShouldFilterContactsOnGroupId, sendFilterContactsOnGroupId).commit();
    }
}
