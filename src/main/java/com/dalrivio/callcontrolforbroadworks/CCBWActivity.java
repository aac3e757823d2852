/*
 * Base activity that keeps an in-call status strip in step with call-update broadcasts, and signs
 * the user back in when the event stream is down. While resumed, it listens for XSI-events
 * broadcasts. Each call update either shows the status button or hides it. Showing it starts a
 * one-second timer that redraws the active call's name, duration and recording icon; hiding it
 * cancels that timer. With more than one active call and the new mid-call control off, it offers a
 * consult transfer once per run of calls, tracked in the shared
 * MainActivity.mHaveShownTransferDialog flag. login() shows a blocking dialog while fetching
 * services, then either reconnects events or sends the user to account settings.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CCBWActivity extends AppCompatActivity {

    String TAG = "ccbw.CCBWActivity";

    /**
     * When true, onResume registers updateReceiver and onPause unregisters it, and onResume may
     * raise the transfer prompt. Registration and unregistration must stay paired on this same
     * flag, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    boolean mCheckCallStatus = true;
    Context mContext = null;
    boolean mBound = false;

    /**
     * Set by login() and nulled by dismissProgressDialog, onPause and onResume. While it is
     * non-null, the transfer button in showTransferNowDialog does nothing.
     */
    ProgressDialog mProgressDialog = null;
    private Handler handler = new Handler();
    /**
     * Repeating one-second refresh timer, created lazily by showInCallStatusButton; null means no
     * refresh is scheduled. Every stop path both cancels and nulls it. A cancelled Timer cannot be
     * scheduled again, so the next show must be able to create a fresh one.
     */
    Timer mUpdateCallStatusSheetTimer = null;
    /**
     * Non-null only while the transfer prompt exists. Both the receiver and onResume check it,
     * which stops a second call update from stacking another prompt.
     */
    AlertDialog mTransferDialog = null;
    /**
     * True from the start of login()'s getServices request until either response arrives.
     */
    boolean mSigninInProgress = false;

    static String kAction = "Action";
    static String kDelete = "Delete";
    static String kPlay = "Play";
    static String kShare = "Share";


    /**
     * Acts only on call-update events from the XSI events channel. With any calls present, it may
     * prompt for transfer and then shows the status button. With none, it hides the button and
     * re-arms the one-time transfer prompt.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String userId = intent.getStringExtra(CCBWBroadcast.kUserId);
            String event = intent.getStringExtra(CCBWBroadcast.kEventType);

            if (action.equals(CCBWBroadcast.kFromXSIEvents)) {
                if (event.equals(CCBWBroadcast.kEventType_callUpdate)) {
                    Log.d(TAG, "CCBWActivity.updateReceiver, action: " + action + ", event: " + event + ", userId: " + userId + ", getCallCount(): " + Calls.getInstance().getCallCount());

                    if (Calls.getInstance().getCallCount() > 0) {
                        // All four must hold: more than one active call, no prompt currently open,
                        // the prompt not yet shown for this run of calls, and the new mid-call
                        // control preference off.
                        if ( Calls.getInstance().getActiveCallCount() > 1 && mTransferDialog == null && !MainActivity.mHaveShownTransferDialog && !Preferences.getInstance().shouldShowNewMidcallControl()) {
                            // we got two active calls, ask if user want to transfer now
                            Log.d(TAG, "CCBWActivity.updateReceiver, we got two active calls, ask if user want to transfer now");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "CCBWActivity.updateReceiver, via runOnUiThread, doing the AlertDialog() now ");
                                    showTransferNowDialog();
                                }
                            });
                        }
                        showInCallStatusButton();
                    } else {
                        hideInCallStatusButton();

                        // Clearing the shared flag only when the call count reaches zero lets the
                        // prompt appear again the next time two calls are active.
                        MainActivity.mHaveShownTransferDialog = false;
                    }
                }
            }
        }
    };

    private void hideInCallStatusButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "hideInCallStatusButton().runOnUiThread()");

                if (mUpdateCallStatusSheetTimer != null) {
                    mUpdateCallStatusSheetTimer.cancel();
                }
                mUpdateCallStatusSheetTimer = null;

                View v = findViewById(R.id.active_call_status_button);
                if (v != null) {
                    v.setVisibility(View.GONE);
                    Log.d(TAG, "hideInCallStatusButton().runOnUiThread() - active_call_status_button.isShown(): " + v.isShown());

                    v = findViewById(R.id.account_copyright_notice);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                } else {
                    Log.d(TAG, "hideInCallStatusButton() could not find active_call_status_button");
                }
            }
        });
    }

    private void showInCallStatusButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "showInCallStatusButton().runOnUiThread()");

                View v = findViewById(R.id.active_call_status_button);
                if (v != null) {
                    // The touch listener is attached only when the button was not already shown,
                    // so repeated call updates do not rebind it.
                    if (!v.isShown()) {
                        v.setVisibility(View.VISIBLE);

                        v.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                // Only ACTION_DOWN opens a call screen and consumes the touch;
                                // every other action returns false, leaving the event unconsumed.
                                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                    Log.d(TAG, "active_call_status_button.onTouch, event.getAction(): MotionEvent.ACTION_DOWN");

                                    // on touch open the active call activity
                                    if ( Preferences.getInstance().shouldShowNewMidcallControl()) {
                                        Intent intent = new Intent(CCBWActivity.this, ActiveCallNewActivity.class);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(CCBWActivity.this, ActiveCallActivity.class);
                                        startActivity(intent);
                                    }
                                    return true;
                                }
                                Log.e(TAG, "active_call_status_button.onTouch, event.getAction():" + motionEvent.getAction());

                                return false;
                            }
                        });
                    } else {
                        Log.d(TAG, "showInCallStatusButton().runOnUiThread() - active_call_status_button already visible");
                    }

                    v = findViewById(R.id.account_copyright_notice);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                } else {
                    Log.d(TAG, "showInCallStatusButton() could not find active_call_status_button");
                }
            }
        });

        // The null check keeps a single timer. With a 0 ms delay and a 1000 ms period, the sheet
        // is drawn at once and then every second. Each tick hops to the UI thread because a
        // TimerTask runs on the Timer's own background thread.
        if ( mUpdateCallStatusSheetTimer == null) {
            mUpdateCallStatusSheetTimer = new Timer();
            mUpdateCallStatusSheetTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCallStatusSheet();
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Sets the shared flag before showing, so neither onResume nor the receiver raises a second
     * prompt. The positive button asks the server to consult-transfer between the first two listed
     * calls.
     */
    void showTransferNowDialog() {
        Log.d(TAG, "CCBWActivity.showTransferNowDialog()");
        MainActivity.mHaveShownTransferDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.active_call_transfer_now_title);
        builder.setMessage(R.string.active_call_transfer_now_question);
        builder.setPositiveButton(R.string.active_call_transfer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "CCBWActivity.showTransferNowDialog(), transfer selected ");
                if (mTransferDialog.isShowing()) {
                    mTransferDialog.dismiss();
                }
                mTransferDialog = null;

                // The call list is read again at click time, because calls may have ended while
                // the prompt was open.
                List<Call> calls = Calls.getInstance().getCalls();
                View view = CCBWActivity.this.findViewById(android.R.id.content);

                // While a progress dialog is up, for example during login, the click sends nothing
                // and shows no message.
                if (view != null && mProgressDialog == null) {
                    if (calls != null && calls.size() > 1) {

                        Snackbar.make(view, R.string.active_call_transfer_requested, Snackbar.LENGTH_LONG).show();

                        // Uses the first call's userId plus the callIds of calls 0 and 1; the
                        // command's result is only logged.
                        BroadWorks.getInstance().CallCommand("ConsultTransfer", calls.get(0).userId, calls.get(0).callId, calls.get(1).callId, new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String result) {
                                Log.d(TAG, "showTransferNowDialog(), active_call_transfer, result: " + result);
                            }
                        });
                    } else {
                        Snackbar.make(view, R.string.active_call_two_call_needed_for_transfer, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mTransferDialog.isShowing()) {
                    mTransferDialog.dismiss();
                }
                mTransferDialog = null;

                Log.d(TAG, "CCBWActivity.showTransferNowDialog(), cancel selected ");
            }
        });
        // Back or an outside tap cancels without going through either button, so the reference is
        // cleared here as well.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mTransferDialog = null;
            }
        });
        mTransferDialog = builder.create();

        mTransferDialog.show();
    }

    /**
     * Redraws the sheet from the current active call on each timer tick. When there is no active
     * call, it cancels and nulls the timer instead, so refreshing stops until
     * showInCallStatusButton runs again.
     */
    void updateCallStatusSheet() {
        Call call = Calls.getInstance().getActiveCall();
        if (call != null) {
            ImageButton callrecording = (ImageButton)findViewById(R.id.activecall_callrecording);
            if ( callrecording != null) {
                // The recording button is shown only if the preference allows it and the call
                // carries some recording information. The icon reads "on" only when the call is
                // recorded and its state is exactly "Started". The button is enabled only when
                // allowedRecordingControls is present and not "none". Example: recorded true,
                // state "Paused", controls "none" gives the off icon, disabled, at alpha 95 of
                // 255.
                if ( Preferences.getInstance(CCBWActivity.this).shouldShowCallRecordingControls() &&
                        (call.recorded || call.allowedRecordingControls != null || call.recordingState != null)) {
                    callrecording.setVisibility(View.VISIBLE);
                    if (call.recorded && "Started".equals(call.recordingState)) {
                        callrecording.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_callrecording_on));
                    } else {
                        callrecording.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_callrecording_off));
                    }

                    if (call.allowedRecordingControls != null && !"none".equals(call.allowedRecordingControls) ) {
                        callrecording.setEnabled(true);
                        callrecording.setImageAlpha(255);
                    } else {
                        callrecording.setEnabled(false);
                        callrecording.setImageAlpha(95);
                    }
                } else {
                    callrecording.setVisibility(View.GONE);
                }
            }

            TextView name = (TextView)findViewById(R.id.activecall_name);
            if (name != null) {
                // Falls back to the address when the name is null or empty. A Click-to-Dial
                // personality replaces the text with its translated label, but an ACD name then
                // overwrites it with the caller plus a via line, e.g. "1001\nvia Sales".
                String caller = call.remoteParty_name;
                if ( caller == null || caller.length() == 0) {
                    caller = call.remoteParty_address;
                }
                name.setText(caller);

                if ( call.personality != null && call.personality.equals("Click-to-Dial")) {
                    name.setText(Translator.getInstance().getString("Click-to-Dial"));
                }

                if (call.acdCallInfo_acdName != null) {
                    caller += "\nvia " + call.acdCallInfo_acdName;
                    name.setText(caller);
                }

            }
            TextView duration = (TextView)findViewById(R.id.activecall_duration);
            if (duration != null) {
                // An Active call shows elapsed time since startTime; any other state shows the
                // translated state name.
                if (call.state.equals("Active")) {
                    duration.setText(DateTimeUtils.calculateCallDurationFrom(call.startTime));
                } else {
                    duration.setText(Translator.getInstance().getString(call.state));
                }
            }
        } else {
            Log.d(TAG, "CCBWActivity.updateCallStatusSheet, no active call ");
            if (mUpdateCallStatusSheetTimer != null) {
                mUpdateCallStatusSheetTimer.cancel();
            }
            mUpdateCallStatusSheetTimer = null;
        }
    }

    /**
     * Locks the screen to portrait and sets a custom action bar background when isTDCA is set.
     * findViewById returns null until a content view is set, in which case the notice keeps its
     * existing text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContext = this;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            if (Preferences.getInstance(CCBWActivity.this).isTDCA()) {
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_background));
            }
        }

        TextView copyrightNotice = (TextView) findViewById(R.id.account_copyright_notice);
        if (copyrightNotice != null) {
            copyrightNotice.setText(Preferences.getInstance(CCBWActivity.this).getAppName());
        }
    }

    /**
     * Adds no items itself, but returns true so the options menu is still displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");

        return true;
    }

    /**
     * Home finishes the activity. The refresh item calls refresh(), which does nothing in this
     * class unless overridden.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected(), home pressed");
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected(), refresh pressed");
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Undoes what onResume set up: dismisses any progress dialog, stops the sheet timer, and
     * unregisters the receiver under the same mCheckCallStatus condition used to register it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "CCBWActivity.onPause()");

        if ( mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;

        if ( mUpdateCallStatusSheetTimer != null) {
            mUpdateCallStatusSheetTimer.cancel();
        }
        mUpdateCallStatusSheetTimer = null;

        if (mCheckCallStatus) {
            unregisterReceiver(updateReceiver);
        }
    }
    /**
     * Registers the receiver as not exported, then signs in again if the event stream is
     * disconnected while the user is still marked signed in. It then resets the status button and
     * either prompts for transfer or reshows the button, based on the current call counts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "CCBWActivity.onResume()");

        if ( mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;

        if (mCheckCallStatus) {
            ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter(CCBWBroadcast.kFromXSIEvents), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (XSIEvents.getInstance(this).isConnected() == false && Preferences.getInstance(CCBWActivity.this).isSignedIn()) {
            login(getString(R.string.account_signing_in));
        }

        // Hiding first resets the view and timer, so the following show starts a fresh timer. When
        // the transfer prompt is chosen instead, the button stays hidden until the next call
        // update.
        hideInCallStatusButton();

        if (mCheckCallStatus && Calls.getInstance().getActiveCallCount() > 1 && mTransferDialog == null && !MainActivity.mHaveShownTransferDialog && !Preferences.getInstance().shouldShowNewMidcallControl()) {
            // we got two active calls, ask if user want to transfer now
            Log.d(TAG, "CCBWActivity.onResume(), we got two active calls, ask if user want to transfer now");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "CCBWActivity.onResume(), we have two active calls, doing the AlertDialog() now (in runOnUiThread)");
                    showTransferNowDialog();
                }
            });
        } else if (Calls.getInstance().getActiveCallCount() > 0) {
            showInCallStatusButton();
        }
    }

    /**
     * Blocks the UI with an indeterminate, non-cancelable dialog and turns off HTTP redirect
     * following process-wide, since the setter is static. It then requests the user's services. On
     * success it reports usage, clears cached hook status and presence both in memory and in the
     * database, and connects the event stream. On error it marks the user signed out, stores the
     * error as the disconnect reason, and opens account settings.
     */
    void login(String message) {
        Log.d(TAG, "login(), message: " + message);

        hideInCallStatusButton();

        mSigninInProgress = true;
        mProgressDialog = ProgressDialog.show(CCBWActivity.this, null, message, true, false);
        HttpURLConnection.setFollowRedirects(false);
        final Context context = CCBWActivity.this;
        BroadWorks.getInstance(CCBWActivity.this).getServices(new BroadWorks.Callback() {
            @Override
            public void onSuccessResponse(String response) {
                Log.d(TAG, "getServices().onSuccessResponse()");
                mSigninInProgress = false;
                dismissProgressDialog();
                CCBWRequest.report_usage(context);

                XSIEvents.getInstance(context).mHookStatus.clear();
                CCBWDatabase.getInstance(mContext).detailsDao().clearAllHookStatusAndPresence();

                XSIEvents.getInstance(context).connect();
            }

            @Override
            public void onErrorResponse(String error) {
                Log.e(TAG, "getServices().onErrorResponse(), error: " + error.toString());
                mSigninInProgress = false;
                dismissProgressDialog();

                Preferences.getInstance().setSignedIn(false);

                BroadWorks.getInstance(context).mDisconnectReason = error;

                Intent intent = new Intent(context, SettingAccountActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Safe to call from any thread, because the dismiss is posted to the UI thread. The runnable
     * re-checks the field, since it may have been nulled before the runnable ran. It skips dismiss
     * when the dialog's owning activity is finishing or destroyed. Any exception is logged, and
     * the field is nulled in finally on every path.
     */
    void dismissProgressDialog() {
        if (mProgressDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if ( mProgressDialog != null ) {
                            if ( mProgressDialog.isShowing() ) {
                                boolean valid = true;

                                // The dialog's context is unwrapped once to reach the activity.
                                // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older
                                // devices check isFinishing alone.
                                Context context = ((ContextWrapper) mProgressDialog.getContext()).getBaseContext();
                                if (context instanceof Activity) {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                                            valid = false;
                                        }
                                    } else {
                                        if (((Activity) context).isFinishing()) {
                                            valid = false;
                                        }
                                    }
                                }

                                if (valid) {
                                    mProgressDialog.dismiss();
                                }
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        Log.d(TAG, "mProgressDialog.dismiss() gave IllegalArgumentException: " + e.getMessage());
                    } catch (Exception e) {
                        Log.d(TAG, "mProgressDialog.dismiss() gave Exception: " + e.getMessage());
                    } finally {
                        mProgressDialog = null;
                    }
                }
            });
        }
    }

    /**
     * Empty hook called by the refresh menu item.
     */
    void refresh() {
    }
}
