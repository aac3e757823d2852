/*
 * Keeps a process-wide map of BroadWorks calls and turns dial and call-control requests into
 * either a native Android ACTION_CALL intent or asynchronous BroadWorks requests. Query methods
 * filter the public calls map by user id, first for the Preferences username and, only when that
 * yields nothing, for the mobile username. The dial and transfer paths show a ProgressDialog, hand
 * the work to a task or a BroadWorks callback, dismiss the dialog when the reply arrives, and
 * report each outcome through sendBroadcast with a command name and reply. Number helpers strip
 * tel:/sip: URI parts and convert between local and international forms using the profile country
 * code.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Calls {

    public static final String kCommand = "command";
    /**
     * The tel: and sip: prefixes are stripped from incoming numbers, and tel: is prepended when
     * building native dial URIs.
     */
    public static final String AV_tel_prefix = "tel:";
    public static final String AV_sip_prefix = "sip:";

    private static final String TAG = "ccbw.Calls";
    /**
     * Created eagerly, and the constructor is private, so getInstance always returns this one
     * object and every caller shares the same calls map.
     */
    private static Calls ourInstance = new Calls();

    /**
     * Used only to build a probe intent that is queried through the PackageManager; that intent is
     * not started.
     */
    private static final String kTestNumber = "112";

    /**
     * Values are read for userId, state, startTime and callId; the methods here only read the map,
     * and no entry is added or removed in this class.
     */
    public Map<String, Call> calls = new HashMap<String, Call>();

    /**
     * Numbers of this length or shorter are treated as extensions and left untouched by fixPrefix.
     */
    private static int kMaxExtensionLength = 6;

    private static int kRequestCode_askPermissions = 20;

    // =============================================================================================

    public static Calls getInstance() {
        return ourInstance;
    }

    private Calls() {
    }

    // =============================================================================================

    //@param number "tel:something", with or without the tel:; with or without @, ;
    public String getNumberPartFrom(String number) {
        // Example: "tel:0501234567;phone-context=x" loses "tel:" and is cut at ';' to
        // "0501234567", and "sip:200@host" becomes "200". A separator at index 0 is kept, because
        // pos must be greater than 0; null is returned unchanged.
        if (number != null) {
            if (number != null && number.startsWith(AV_tel_prefix)) {
                number = number.replace("tel:","");
            }
            if (number != null && number.startsWith(AV_sip_prefix)) {
                number = number.replace("sip:","");
            }
            int pos = number.indexOf(";");
            if (pos > 0) {
                number = number.substring(0, pos);
            }
            pos = number.indexOf("@");
            if (pos > 0) {
                number = number.substring(0, pos);
            }
        }
        return number;
    }

    String fixPrefix(String number) {
        // Rewriting is skipped for null numbers, for a missing profile or country code, for
        // numbers of six characters or fewer, and for service codes starting with # or *.
        if (number != null &&
                BroadworksSettings.profile != null &&
                BroadworksSettings.profile.countryCode != null &&
                number.length() > kMaxExtensionLength &&
                !number.startsWith("#") &&
                !number.startsWith("*")) {

            // The "00" test must run before the single-"0" strip; in the other order
            // "0031501234567" would become "031501234567" and end up as "+31031501234567".
            if (number.startsWith("00")) {
                // 0031501234567 -> +31501234567
                number = number.replaceFirst("00", "+");
            }

            if (number.startsWith("0")) {
                // 0501234567 -> 501234567
                number = number.replaceFirst("0", "");
            }

            if (!number.startsWith("+")) {
                // 501234567 -> +31501234567
                number = "+" + BroadworksSettings.profile.countryCode + number;
            }

        }

        return number;
    }

    public String localize(String numberWithCountryCode) {
        // Delegates only when the profile holds a non-empty country code; otherwise the number is
        // returned unchanged.
        if (BroadworksSettings.profile != null &&
                BroadworksSettings.profile.countryCode != null &&
                BroadworksSettings.profile.countryCode.length() > 0) {
            return localize(numberWithCountryCode, BroadworksSettings.profile.countryCode);
        }
        return numberWithCountryCode;
    }

    public String localize(String number, String countryCode) {
        // With country code "31", "+31501234567" becomes "0501234567"; a number without "+31"
        // comes back as it was.
        if (number != null && countryCode != null && countryCode.length() > 0) {
            return number.replace("+" + countryCode, "0");
        }
        return number;
    }

    // =============================================================================

    void sendBroadcast(String command, String reply) {
        // Every call-control outcome in this class goes out through here, with command naming the
        // operation and reply carrying the server reply or an error text.
        CCBWBroadcast.sendBroadcast(null, TAG, "BroadcastFromCalls", command, null, null, reply);
    }

    // =============================================================================

    public int getActiveCallCount(String upn) {
        // Only these three states count, so a call in any other state is excluded even when it
        // belongs to upn.
        String kCallState_Active = "Active";
        String kCallState_Held = "Held";
        String kCallState_RHeld = "Remote Held";

        int res = 0;
        // Iterates the singleton's map, which is the same object as this instance.
        for (String key : Calls.getInstance().calls.keySet()) {
            Call call = Calls.getInstance().calls.get(key);
            if (call.userId.equals(upn)) {
                if (call.state.equals(kCallState_Active) ||
                        call.state.equals(kCallState_Held) ||
                        call.state.equals(kCallState_RHeld)) {
                    res++;
                }
            }
        }
        return res;
    }

    public int getActiveCallCount() {
        int res = 0;
        // The mobile username is consulted only when the primary username has no counted calls.
        res = getActiveCallCount(Preferences.getInstance().getUsername());
        if (res == 0 && Preferences.getInstance().getMobileUsername() != null) {
            res = getActiveCallCount(Preferences.getInstance().getMobileUsername());
        }
        return res;
    }

    // =============================================================================

    public int getCallCount() {
        return calls.size();
    }

    public ArrayList<Call> getCalls(String upn) {
        // Builds a new list, so sorting it leaves the shared map untouched.
        ArrayList<Call> res = new ArrayList<Call>();

        for (String key : Calls.getInstance().calls.keySet()) {
            Call call = Calls.getInstance().calls.get(key);
            if (call.userId.equals(upn)) {
                res.add(call);
            }
        }

        // Order by startTime descending aka newest on top
        Collections.sort(res, new Comparator<Call>() {
            @Override
            public int compare(Call lhs, Call rhs) {
                // The result is positive when rhs started later, which puts larger start times
                // first; with start times 100 and 200, the call at 200 comes first.
                return (int) (rhs.startTime - lhs.startTime);
            }
        });
        return res;
    }

    public ArrayList<Call> getCalls() {
        ArrayList<Call> res = getCalls(Preferences.getInstance().getUsername());
        // getCalls never returns null, so in practice the mobile fallback runs only when the
        // primary user has no calls at all.
        if (res == null || (res.size() == 0 && Preferences.getInstance().getMobileUsername() != null)) {
            res = getCalls(Preferences.getInstance().getMobileUsername());
        }
        return res;
    }

    // =============================================================================

    public Call getActiveCall() {
        Call res = getActiveCall(Preferences.getInstance().getUsername());
        // Falls back to the mobile user only when the primary user has no calls.
        if (res == null && Preferences.getInstance().getMobileUsername() != null) {
            res = getActiveCall(Preferences.getInstance().getMobileUsername());
        }
        return res;
    }

    public Call getActiveCall(String upn) {
        // Walks the newest-first list and returns the first call whose state is "Active"; if none
        // is active, it returns the newest call whatever its state, and null only when the user
        // has no calls.
        Call res = null;
        ArrayList<Call> calls = getCalls(upn);
        if (calls != null && calls.size() > 0) {
            for (int i = 0; i < calls.size() && res == null; i++) {
                if (calls.get(i).state.equals("Active")) {
                    res = calls.get(i);
                }
            }
            if (res == null) {
                res = calls.get(0);
            }
        }
        return res;
    }

    // =============================================================================

    private boolean isThisSupported(Intent intent) {
        PackageManager packageManager = MainActivity.getAppContext().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        // True when at least one installed activity resolves the intent.
        return activities.size() > 0;
    }

    // =============================================================================

    public boolean isNativeDialingSupported() {
        // Probes with a fixed number so that support is checked without depending on user input.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(AV_tel_prefix + kTestNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!isThisSupported(intent)) {
            return false;
        }
        return true;
    }

    // =============================================================================

    void dialNative(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        // With dial assist on, the number is first normalised by fixPrefix, so the tel: URI and
        // the log lines show the rewritten form.
        if (Preferences.getInstance().useDialAssist()) {
            number = fixPrefix(number);
        }
        intent.setData(Uri.parse(AV_tel_prefix + number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checks run in order: first an activity must resolve the intent, then CALL_PHONE must be
        // granted. Either failure broadcasts "error" with a localized text and returns without
        // dialing; on success "New" is broadcast with a null reply before the call activity
        // starts.
        if (!isThisSupported(intent)) {
            sendBroadcast("error", MainActivity.getAppContext().getString(R.string.dialing_not_supported));
            Log.d(TAG, "dialNative(" + number + "), isThisSupported() says no");
        } else if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            sendBroadcast("error", MainActivity.getAppContext().getString(R.string.dialing_not_permitted));
            Log.d(TAG, "dialNative(" + number + "), checkSelfPermission() says no");
        } else {
            Log.d(TAG, "dialNative(" + number + ")");
            sendBroadcast("New", null);
            MainActivity.getAppContext().startActivity(intent);
        }
    }

    // =============================================================================

    public boolean useNativeDialing() {
        boolean res = false;
        // True only for the Native or Callthrough dial method while the calls map is empty; any
        // known call forces false, so dialing goes through BroadWorks.
        if (Preferences.getInstance().getDialMethod().equals("Native") || Preferences.getInstance().getDialMethod().equals("Callthrough")) {
            res = true;
            if (calls.size() > 0) {
                res = false;
            }
        }
        return res;
    }

    // =============================================================================

    public void StopRecording(String callId) {
        // Null or empty call ids are ignored without any broadcast. Otherwise the task runs with
        // the command name and call id, and on completion the reply is logged and broadcast under
        // the same command name; the call-control methods below follow the same pattern.
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {
                @Override
                protected void onPostExecute(String reply) {
                    super.onPostExecute(reply);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + reply);
                    sendBroadcast("StopRecording", reply);
                }
            }.execute("StopRecording", callId);
        }
    }

    public void ResumeRecording(String callId) {
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {
                @Override
                protected void onPostExecute(String reply) {
                    super.onPostExecute(reply);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + reply);
                    sendBroadcast("ResumeRecording", reply);
                }
            }.execute("ResumeRecording", callId);
        }
    }

    public void PauseRecording(String callId) {
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {
                @Override
                protected void onPostExecute(String reply) {
                    super.onPostExecute(reply);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + reply);
                    sendBroadcast("PauseRecording", reply);
                }
            }.execute("PauseRecording", callId);
        }
    }

    public void Record(String callId) {
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {
                @Override
                protected void onPostExecute(String reply) {
                    super.onPostExecute(reply);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + reply);
                    sendBroadcast("Record", reply);
                }
            }.execute("Record", callId);
        }
    }

    void release(String callId) {
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {
                @Override
                protected void onPostExecute(String reply) {
                    super.onPostExecute(reply);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + reply);
                    sendBroadcast("Release", reply);
                }
            }.execute("Release", callId);
        }
    }

    void talk(String callId) {
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {
                @Override
                protected void onPostExecute(String reply) {
                    super.onPostExecute(reply);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + reply);
                    sendBroadcast("Talk", reply);
                }
            }.execute("Talk", callId);
        }
    }

    void hold(String callId) {
        if (callId != null && callId.length() > 0) {
            new XSIActionsCallsTask() {
                @Override
                protected void onPostExecute(String reply) {
                    super.onPostExecute(reply);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + reply);
                    sendBroadcast("Hold", reply);
                }
            }.execute("Hold", callId);
        }
    }

    void consultedTransfer(String callId, String numberToCall) {
        // Both the call id and the number must be non-empty; the number is passed as the task's
        // third argument.
        if (callId != null && callId.length() > 0 &&
                numberToCall != null && numberToCall.length() > 0) {
            new XSIActionsCallsTask() {
                @Override
                protected void onPostExecute(String reply) {
                    super.onPostExecute(reply);
                    Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + reply);
                    sendBroadcast("ConsultTransfer", reply);
                }
            }.execute("ConsultTransfer", callId, numberToCall);
        }
    }

    void conference() {
        // No call id is passed, so the task receives only the command name.
        new XSIActionsCallsTask() {
            @Override
            protected void onPostExecute(String reply) {
                super.onPostExecute(reply);
                Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + reply);
                sendBroadcast("Conference", reply);
            }
        }.execute("Conference");
    }

    void call(final String number, Context context) {

        // An empty or null number is only logged. Otherwise one of three paths is taken:
        // callthrough, callback through BroadWorks, or native dialing.
        if (number != null && number.length() > 0) {
            boolean useCallback = Preferences.getInstance().getDialMethod().equals("Callback");
            Log.d(TAG, "call(), number: " + number + ", calls.size(): " + calls.size() + ", useCallback: " + useCallback + ", ro: " + BroadworksSettings.getInstance().isActive("Remote Office"));

            // Callthrough applies only while no call is known: the server is asked for an IMRN for
            // the number, and that IMRN, not the number itself, is dialed natively.
            if (Preferences.getInstance().getDialMethod().equals("Callthrough") && calls.size() == 0) {
                // Callthrough

                final ProgressDialog progressDialog = ProgressDialog.show(context, null, String.format(context.getString(R.string.calls_dialing_using_callthrough), number), true);
                new XSIActionsGetIMRNTask() {
                    @Override
                    protected void onPostExecute(BroadWorksIMRNInfo result) {
                        super.onPostExecute(result);
                        // The dialog is dismissed before the result is examined, so it closes on
                        // success, on error and on a null result alike.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (result != null) {
                            // When the reply carries an error or no IMRN, the outcome is only
                            // logged; nothing is dialed and nothing is broadcast.
                            if (result.error != null) {
                                Log.d(TAG, "onPostExecute(), getIMRN(" + mCalledPartyAddress + "," + mCallingPartyAddress +") returned: " + result.imrn + " (" +  result.error + ")");
                            } else {
                                if (result.imrn != null) {
                                    Log.d(TAG, "onPostExecute(), getIMRN(" + mCalledPartyAddress + "," + mCallingPartyAddress +") returned: " + result.imrn);
                                    dialNative(result.imrn);
                                }
                            }
                        } else {
                            Log.d(TAG, "onPostExecute(), getIMRN(" + mCalledPartyAddress + "," + mCallingPartyAddress +") returned nada!");
                        }
                    }
                }.execute("imrn", number);

            } else {
                // BroadWorks places the call when the dial method is Callback, when a call already
                // exists and the TDCA preference is off, or when Remote Office is active; in every
                // other case the phone dials natively.
                if (useCallback ||
                        (calls.size() > 0 &&
                                !Preferences.getInstance().isTDCA()) ||
                        BroadworksSettings.getInstance().isActive("Remote Office")) {
                    // Callback, dial using CCBW
                    final ProgressDialog progressDialog = ProgressDialog.show(context, null, String.format(context.getString(R.string.calls_dialing_using_callback), number), true);
                    Call call = getActiveCall();
                    String fromUserId = Preferences.getInstance(context).getUsername();
                    // A new call is placed from the same user as the current call, so it lands on
                    // that line and not on the default username.
                    if (call != null) {
                        fromUserId = call.userId;
                    }
                    BroadWorks.getInstance(context).CallCommand("New", fromUserId, number, null, new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String reply) {
                            Log.d(TAG, "onPostExecute(), result for XSIActionsCallsTask(): " + reply);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Hide any callStartInfo detail
                            if (reply != null && reply.contains("CallStartInfo")) {
                                // Receivers of "New" then get a null reply, as they do after a
                                // successful native dial.
                                reply = null;
                            }
                            sendBroadcast("New", reply);
                        }
                    });

                } else {
                    // Native dial
                    dialNative(number);
                }
            }
        } else {
            Log.d(TAG, "call(), aborted - number is " + number);
        }
    }

    void transfer(final String transferTarget, final Context context) {
        // The mode and Remote Office state are computed only for the log line; the transfer path
        // does not depend on them.
        boolean useCallback = Preferences.getInstance().getDialMethod().equals("Callback");
        Log.d(TAG, "call(), number: " + transferTarget + ", calls.size(): " + calls.size() + ", useCallback: " + useCallback + ", ro: " + BroadworksSettings.getInstance().isActive("Remote Office"));
        if (transferTarget != null && transferTarget.length() > 0) {
            // show progressbar
            final ProgressDialog progressDialog = ProgressDialog.show(context, null, context.getString(R.string.active_call_transfer_requested), true);
            // getActiveCall picks an Active call or else the newest call of either user, so that
            // is the call that gets transferred.
            Call call = getActiveCall();
            if (call != null) {
                // ask BWKS to transfer the call
                BroadWorks.getInstance(context).CallCommand("BlindTransfer", call.userId, call.callId, transferTarget, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String reply) {
                        Log.d(TAG, "onPostExecute(), result from CallCommand(): " + reply);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        sendBroadcast("BlindTransfer", reply);
                    }
                });
            } else {
                Log.e(TAG, "transfer(" + transferTarget + "), did not find an active call to transfer");
                // Without a call nothing is sent and nothing is broadcast; the dialog is closed at
                // once so it does not stay on screen.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } else {
            // An empty target is rejected before any dialog is shown.
            Log.e(TAG, "transfer(" + transferTarget + "), aborted");
        }
    }

    // =============================================================================================
}
