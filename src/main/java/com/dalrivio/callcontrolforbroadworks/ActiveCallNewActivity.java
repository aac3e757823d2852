/*
 * Shows the user's current calls and the in-call controls: hold, resume, swap, merge, transfer,
 * add call, keypad, hang up and call recording. A one-second timer reads the call list from the
 * Calls singleton. Each tick, updateCalls re-applies button states through setButtonAvailability
 * and redraws one line or two lines through update_line. Button taps go through button_click,
 * which either sends a CallCommand with the chosen call's userId and callId, or opens
 * ActiveCallContactPicker in one of the PickerMode modes. A broadcast receiver is active between
 * onResume and onPause; it shows error text and closes the screen once a call update leaves no
 * calls.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActiveCallNewActivity extends CCBWActivity {
    private static final String TAG = "ccbw.ActiveCallNewActivity";
    /**
     * Selects which of the first two calls is highlighted and which one hangup releases. It is 0
     * or 1: line taps set it, and updateCalls resets it to 0 whenever only one call remains.
     */
    int active_call_index;

    TextView activecall_status;
    TextView activecall_error;
    LinearLayout lines;
    LinearLayout line;

    ImageView activecall_icon;
    ImageView activecall_line1_icon;
    ImageView activecall_line2_icon;

    TextView activecall_name;
    TextView activecall_line1_name;
    TextView activecall_line2_name;

    TextView activecall_duration;
    TextView activecall_line1_duration;
    TextView activecall_line2_duration;

    AppCompatButton activecall_transfer;
    AppCompatButton activecall_keypad;
    AppCompatButton activecall_add;
    AppCompatButton activecall_merge;
    AppCompatButton activecall_swap;
    ImageButton activecall_hangup;

    /**
     * Non-null only while the activity is resumed. onResume creates it only when it is null and
     * onPause cancels it and sets it back to null, so at most one ticking timer exists.
     */
    Timer mUpdateDurationsTimer = null;
    ProgressDialog mProgressDialog = null;
    /**
     * Values handed to ActiveCallContactPicker through its mode field so the picker knows which
     * action to perform with the chosen contact or number.
     */
    public static int PickerModeAddCall = 1;
    public static int PickerModeTransfer = 2;
    public static int PickerModeBlindTransfer = 3;
    public static int PickerModeKeypad = 4;
    /**
     * Replaced on every timer tick by the list from Calls.getInstance(). Until the first tick it
     * is the empty list, so setButtonAvailability leaves the buttons as the layout defines them.
     */
    List<Call> mCalls = new ArrayList<Call>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // The theme is set before setContentView so the layout is inflated with the picker style.
        setTheme(R.style.PickerTheme);
        setContentView(R.layout.activecall);

        // The action bar is hidden, so the title set in updateCalls for conferences is not visible
        // on screen; the status view made visible in setButtonAvailability is what shows a
        // conference.
        getSupportActionBar().hide();

        activecall_status = findViewById(R.id.activecall_status);
        
        activecall_error = findViewById(R.id.activecall_error);
        activecall_error.setVisibility(View.GONE);

        lines = findViewById(R.id.lines);
        line = findViewById(R.id.line);

        activecall_icon = findViewById(R.id.activecall_icon);
        activecall_line1_icon = findViewById(R.id.activecall_line1_icon);
        activecall_line2_icon = findViewById(R.id.activecall_line2_icon);

        activecall_name = findViewById(R.id.activecall_name);
        activecall_line1_name = findViewById(R.id.activecall_line1_name);
        activecall_line2_name = findViewById(R.id.activecall_line2_name);

        activecall_duration = findViewById(R.id.activecall_duration);
        activecall_line1_duration = findViewById(R.id.activecall_line1_duration);
        activecall_line2_duration = findViewById(R.id.activecall_line2_duration);

        activecall_transfer = findViewById(R.id.activecall_transfer);
        activecall_keypad = findViewById(R.id.activecall_keypad);
        activecall_add = findViewById(R.id.activecall_add);
        activecall_merge = findViewById(R.id.activecall_merge);
        activecall_swap = findViewById(R.id.activecall_swap);
        activecall_hangup = findViewById(R.id.activecall_hangup);

        active_call_index = 0;
    }

    /**
     * Puts the icon above the button text (top slot of the compound drawables) and sets the label
     * from a string resource. The tag 0 is what the swap and hangup logs print as position.
     */
    void setButton(AppCompatButton button, Drawable icon, int resid) {
        if (icon != null)
            button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        else
            Log.d(TAG, "drawable is null");

        button.setText(resid);
        button.setTag(0);
    }

    /**
     * Tints the top compound drawable black when enabled and light gray when disabled, then
     * enables or disables the button itself. It relies on setButton or the layout having put the
     * icon in the top slot.
     */
    void setEnabled(AppCompatButton button, boolean enabled) {
        Drawable[] currentDrawables = button.getCompoundDrawables();
        if (currentDrawables != null && currentDrawables.length == 4) {
            if (enabled)
                currentDrawables[1].setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            else
                currentDrawables[1].setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            // Setting the drawables again applies the changed tint to the button.
            button.setCompoundDrawables(currentDrawables[0], currentDrawables[1], currentDrawables[2], currentDrawables[3]);
        }
        button.setEnabled(enabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        IntentFilter filter = new IntentFilter("BroadcastFromCalls");
        filter.addAction("BroadcastFromXSIActions");
        filter.addAction("BroadcastFromXSIEvents");
        // Calls, XSI actions and XSI events all report through these three actions. The receiver
        // is unregistered in onPause, so broadcasts sent while the screen is paused are not
        // handled here.
        registerReceiver(updateReceiver, filter);

        // Uses whatever mCalls holds from the previous resume; the timer below runs its first
        // update at once, with zero delay, and refreshes the list.
        setButtonAvailability();

        if (mUpdateDurationsTimer == null) {
            mUpdateDurationsTimer = new Timer();
            mUpdateDurationsTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, and Android views may only be
                    // changed on the UI thread, so the update is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCalls();
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    @Override
    protected  void onPause() {
        super.onPause();
        Log.d(TAG,"onPause()");

        // Matches the registerReceiver in onResume. Each pause must follow a resume, or Android
        // throws for an unregistered receiver.
        unregisterReceiver(updateReceiver);

        if (mUpdateDurationsTimer != null) {
            mUpdateDurationsTimer.cancel();
            mUpdateDurationsTimer = null;
        }
    }

    /**
     * Called periodically to update the durations.
     */
    void updateCalls() {
        // Takes a fresh list on every tick so that state changes from events show within a second.
        mCalls = Calls.getInstance().getCalls();

        // Buttons are updated before the lines are drawn, so both reflect the same list.
        setButtonAvailability();

        if (mCalls != null && mCalls.size() > 0) {
            if (XSIEvents.getInstance(this).mInConference) {
                getSupportActionBar().setTitle(R.string.active_call_in_conference);
            }

            // With two or more calls, only the first two are shown. The highlighted one follows
            // active_call_index, which starts at 0, so the first call is highlighted until a line
            // is tapped.
            if (mCalls.size() > 1) {
                Call call = null;
                line.setVisibility(View.GONE);
                lines.setVisibility(View.VISIBLE);

                call = mCalls.get(0);
                update_line(call, activecall_line1_icon, activecall_line1_name, activecall_line1_duration, active_call_index == 0);

                call = mCalls.get(1);
                update_line(call, activecall_line2_icon, activecall_line2_name, activecall_line2_duration, active_call_index == 1);
            } else {
                Call call = mCalls.get(0);
                // With a single call the index is forced to 0 so hangup and line taps cannot point
                // past the end of the list.
                active_call_index = 0;
                line.setVisibility(View.VISIBLE);
                lines.setVisibility(View.GONE);
                update_line(call, activecall_icon, activecall_name, activecall_duration, true);
            }
        } else {
            // An empty or null list means no call is left to control, so the screen closes.
            finish();
        }
    }

    /**
     * Called to update the controls for a line.
     */
    void update_line(Call call, ImageView icon, TextView name, TextView duration, boolean call_active) {
        int color;

        if (call != null) {
            if (icon != null) {
                // Calls whose userId equals the configured mobile username get the mobile icon;
                // every other call gets the phone icon.
                if (call.userId.equals(Preferences.getInstance().getMobileUsername()))
                    icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mobile));
                else
                    icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_call_white_24dp));

                // Active line is drawn black; the other line is light gray. The same rule is
                // applied to name and duration below.
                color = call_active ? Color.BLACK : Color.LTGRAY;
                icon.setColorFilter(color);
            }

            if (name != null) {
                String label = call.remoteParty_name;
                if (label == null || label.length() == 0)
                    label = call.remoteParty_address;
                name.setText(label);
                // Label rules, in order: remote name, else remote address; a Click-to-Dial
                // personality replaces the text with its translated label; an ACD name then sets
                // the text again from the original label. Example: empty name, address 1234, ACD
                // Sales gives 1234, a new line, then "via Sales". That ACD text wins over the
                // Click-to-Dial text when both apply.
                if (call.personality != null && call.personality.equals("Click-to-Dial"))
                    name.setText(Translator.getInstance().getString("Click-to-Dial"));
                if (call.acdCallInfo_acdName != null) {
                    label += "\nvia " + call.acdCallInfo_acdName;
                    name.setText(label);
                }

                color = call_active ? Color.BLACK : Color.LTGRAY;
                name.setTextColor(color);
            }

            if (duration != null) {
                // Only an Active call shows a running duration computed from startTime on each
                // tick. Any other state shows its translated state name instead of a time.
                if (call.state.equals("Active")) {
                    duration.setText(DateTimeUtils.calculateCallDurationFrom(call.startTime));
                } else {
                    duration.setText(Translator.getInstance().getString(call.state));
                }
                color = call_active ? Color.BLACK : Color.LTGRAY;
                duration.setTextColor(color);
            }
        }
    }

    void setButtonAvailability() {

        // With no calls nothing is changed; updateCalls closes the screen in that case.
        if (mCalls != null && mCalls.size() > 0) {
            activecall_status.setVisibility(View.INVISIBLE);

            // In a conference every control but hangup is disabled and the status view is shown.
            // The early return also skips relabeling the swap button.
            if (XSIEvents.getInstance(this).mInConference) {
                activecall_status.setVisibility(View.VISIBLE);
                setEnabled(activecall_transfer, false);
                setEnabled(activecall_keypad, false);
                setEnabled(activecall_add, false);
                setEnabled(activecall_merge, false);
                setEnabled(activecall_swap, false);
                return;
            }

            // Two calls: swap, merge and consulted transfer are enabled, while add call and keypad
            // are disabled. Hangup is never changed here.
            if (mCalls.size() > 1) {
                // mutate gives this button its own copy of the drawable state, so the tint from
                // setEnabled does not carry over to other users of the same resource.
                setButton(activecall_swap, getResources().getDrawable(R.drawable.activecall_swap).mutate(), R.string.activecall_swap);
                setEnabled(activecall_swap, true);

                setEnabled(activecall_merge, true);
                setEnabled(activecall_add, false);
                setEnabled(activecall_keypad, false);

                activecall_transfer.setText(R.string.activecall_consultedtransfer);
                setEnabled(activecall_transfer, true);
            } else {
                activecall_transfer.setText(R.string.activecall_blindtransfer);

                setEnabled(activecall_merge, false);
                // When neither Preferences check is true, transfer, add and keypad are enabled
                // whatever the call state. When either is true, they follow the hold state below:
                // disabled while Held, enabled otherwise.
                if (!Preferences.getInstance().isVodafoneOne() && !Preferences.getInstance().isCCBW()) {
                    setEnabled(activecall_transfer, true);
                    setEnabled(activecall_add, true);
                    setEnabled(activecall_keypad, true);
                }

                if ("Held".equals(mCalls.get(0).state)) {
                    setButton(activecall_swap, getResources().getDrawable(R.drawable.activecall_resume).mutate(), R.string.activecall_resume);
                    if (Preferences.getInstance().isVodafoneOne() || Preferences.getInstance().isCCBW()) {
                        setEnabled(activecall_transfer, false);
                        setEnabled(activecall_add, false);
                        setEnabled(activecall_keypad, false);
                    }
                } else {
                    setButton(activecall_swap, getResources().getDrawable(R.drawable.activecall_hold).mutate(), R.string.activecall_hold);
                    if (Preferences.getInstance().isVodafoneOne() || Preferences.getInstance().isCCBW()) {
                        setEnabled(activecall_transfer, true);
                        setEnabled(activecall_add, true);
                        setEnabled(activecall_keypad, true);
                    }
                }

                // The hold or resume button stays enabled for any state of a single call;
                // button_click reports states it cannot toggle.
                setEnabled(activecall_swap, true);
            }
        }
    }

    /**
     * Called when a button is clicked.
     */
    public void button_click(View view) {
        Call call;

        // Taps are dispatched on the view id. Each branch that sends a CallCommand gets its
        // outcome back through a DoneCallback.
        if (view.getId() == R.id.activecall_transfer) {
            Log.d(TAG, "button_click(), activecall_transfer");

            // With exactly two calls the transfer joins them: the first call's userId and both
            // callIds go to ConsultTransfer. Any other count opens the picker for a blind
            // transfer.
            if (mCalls.size() == 2) {
                BroadWorks.getInstance().CallCommand("ConsultTransfer", mCalls.get(0).userId, mCalls.get(0).callId, mCalls.get(1).callId, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String result) {
                        Log.d(TAG, "button_click(), active_call_transfer, result: " + result);
                    }
                });
            } else {
                ActiveCallContactPicker pickcontact = new ActiveCallContactPicker();
                pickcontact.mode = PickerModeBlindTransfer;
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The picker is added to the back stack, so Back removes it and shows the call
                // controls again.
                ft.addToBackStack("");
                ft.replace(R.id.activecall_view, pickcontact);
                ft.commit();
            }
        } else if (view.getId() == R.id.activecall_add) {
            ActiveCallContactPicker pickcontact = new ActiveCallContactPicker();
            pickcontact.mode = PickerModeAddCall;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.addToBackStack("");
            ft.replace(R.id.activecall_view, pickcontact);
            ft.commit();
        } else if (view.getId() == R.id.activecall_keypad) {
            ActiveCallContactPicker pickcontact = new ActiveCallContactPicker();
            pickcontact.mode = PickerModeKeypad;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.addToBackStack("");
            ft.replace(R.id.activecall_view, pickcontact);
            ft.commit();
        } else if (view.getId() == R.id.activecall_merge) {
            Log.d(TAG, "button_click(), activecall_merge");
            if (mCalls.size() > 1) {
                // Merges the first two calls into a conference. Any non-empty result text is shown
                // to the user.
                BroadWorks.getInstance().CallCommand("Conference", mCalls.get(0).userId, mCalls.get(0).callId, mCalls.get(1).callId, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String result) {
                        Log.d(TAG, "button_click(), activecall_merge, result: " + result);
                        if (result != null && result.length() > 0) {
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                Snackbar.make(view, getString(R.string.active_call_two_call_needed_for_merge), Snackbar.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.line2 || view.getId() == R.id.line1) {
            // line2 selects index 1 and line1 selects index 0. The new index drives the highlight
            // on the next tick and decides which call hangup releases.
            active_call_index = view.getId() == R.id.line2  ? 1 : 0;
            call = mCalls.get(active_call_index);
            if (call != null && "Held".equals(call.state)) {
                // A held line is only resumed with Talk when the call allows retrieval; otherwise
                // a dialog explains why. Tapping a line that is not Held only changes the
                // selection.
                if (call.allowRetrieve) {
                    BroadWorks.getInstance().CallCommand("Talk", call.userId, call.callId, null, new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String result) {
                            Log.d(TAG, "button_click(), line" + active_call_index + "1, result:" + result);
                            if (result != null && result.length() > 0) {
                                Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    show_error(getString(R.string.error_allowRetrieve_missing_header), getString(R.string.error_allowRetrieve_missing));
                }
            }
        } else if (view.getId() == R.id.activecall_swap) {
            Log.d(TAG, "button_click(), activecall_swap, position: " + view.getTag());

            if (mCalls.size() > 1) {
                Call call1 = mCalls.get(0);
                Call call2 = mCalls.get(1);

                call = null;

                // The call to resume is chosen from the first two states. Active with Held picks
                // call2. Any Held call1 picks call1, so Held with Held picks call1. Otherwise a
                // Held call2 is picked. Two Active calls leave call null and a snackbar names both
                // states.
                if (call1.state.equals("Active") && call2.state.equals("Held")) {
                    call = call2;
                } else if ((call1.state.equals("Held") && call2.state.equals("Active")) || call1.state.equals("Held")) {
                    call = call1;
                } else if (call2.state.equals("Held")) {
                    call = call2;
                }

                if (call != null) {
                    if (call.allowRetrieve) {
                        // The button stays disabled until the callback runs, so a second tap
                        // cannot send another Talk while one is pending.
                        setEnabled(activecall_swap, false);
                        BroadWorks.getInstance().CallCommand("Talk", call.userId, call.callId, null, new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String result) {
                                setEnabled(activecall_swap, true);
                                Log.d(TAG, "button_click(), activecall_swap, result:" + result);
                                // Results containing "State for call" are not shown; any other
                                // non-empty result is.
                                if (result != null && result.length() > 0 && !result.contains("State for call"))
                                    Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        show_error(getString(R.string.error_allowRetrieve_missing_header), getString(R.string.error_allowRetrieve_missing));
                    }
                } else
                    Snackbar.make(view, "cannot swap calls in state " + call1.state + " and " + call2.state, Snackbar.LENGTH_LONG).show();
            } else if (mCalls.size() == 1){
                call = mCalls.get(0);
                if (call != null) {
                    String command = null;

                    // A single call toggles: Active sends Hold and Held sends Talk. Any other
                    // state leaves command null, and a snackbar names the state.
                    if (call.state.equals("Active"))
                        command = "Hold";
                    else if (call.state.equals("Held"))
                        command = "Talk";

                    if (command != null) {
                        // Resuming needs allowRetrieve, just as on the two-call path; holding does
                        // not.
                        if ("Talk".equals(command) && !call.allowRetrieve) {
                            show_error(getString(R.string.error_allowRetrieve_missing_header), getString(R.string.error_allowRetrieve_missing));
                        } else {
                            setEnabled(activecall_swap, false);
                            BroadWorks.getInstance().CallCommand(command, call.userId, call.callId, null, new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String result) {
                                    setEnabled(activecall_swap, true);
                                    Log.d(TAG, "button_click(), activecall_swap, result:" + result);
                                    if (result != null && result.length() > 0 && !result.contains("State for call"))
                                        Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        Snackbar.make(view, getString(R.string.error_cannot_hold_resume_call_in_state) + CCBWUtil.getInstance(mContext).translate(call.state), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } else if (view.getId() == R.id.activecall_hangup) {
            Log.d(TAG, "button_click(), activecall_hangup, position: " + view.getTag() + ", mInConference: " + XSIEvents.getInstance(this).mInConference);

            // In a conference, hangup ends the conference using the first call's ids instead of
            // releasing one call.
            if (XSIEvents.getInstance(this).mInConference) {
                BroadWorks.getInstance().CallCommand("EndConference", mCalls.get(0).userId, mCalls.get(0).callId, null, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String result) {
                        Log.d(TAG, "button_click(), activecall_hangup (end conference), result: " + result);
                        if (result != null && result.length() > 0) {
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // Outside a conference the call at active_call_index is released; with two calls
                // that is the highlighted line.
                call = mCalls.get(active_call_index);
                if (call != null) {
                    BroadWorks.getInstance().CallCommand("Release", call.userId, call.callId, null, new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String result) {
                            Log.d(TAG, "button_click(), activecall_hangup, result:" + result);
                        }
                    });
                } else
                    Snackbar.make(view, "call is null", Snackbar.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.activecall_callrecording) {
            // This branch reads the view's tag as an Integer index into mCalls.
            call = mCalls.get((Integer)view.getTag());
            if (call != null) {
                Log.d(TAG, "button_click(), activecall_callrecording, position: " + view.getTag() + ", " + call.allowedRecordingControls);
                Log.d(TAG, "button_click(), activecall_callrecording, call.toString(): " + call.toString());

                String command = null;

                // Map the allowed recording control to the recording command.
                if ("pause".equals(call.allowedRecordingControls))
                    command = "PauseRecording";

                if ("resume".equals(call.allowedRecordingControls))
                    command = "ResumeRecording";

                if ("record".equals(call.allowedRecordingControls))
                    command = "Record";

                if ("resume".equals(call.allowedRecordingControls))
                    command = "ResumeRecording";

                // allowedRecordingControls values other than pause, resume and record leave
                // command null, and nothing is sent.
                if (command != null) {
                    BroadWorks.getInstance().CallCommand(command, call.userId, call.callId, null, new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String result) {
                            Log.d(TAG, "button_click(), activecall_activity_holdresume, done");
                        }
                    });
                }
            } else
                Log.d(TAG, "button_click(), activecall_callrecording, position: " + view.getTag() );
        } else {
            Log.d(TAG, "button_click(), unhandled button...");
        }
    }

    void show_error(String title, String message) {
        // The dialog is themed with the Dialog style through a ContextThemeWrapper. A null title
        // is skipped, and OK only dismisses it.
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ActiveCallNewActivity.this, R.style.Dialog)).create();
        if (title != null)
            alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Called when an event is broadcasted by BroadWorks e.g.
     * when a call is updated.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String errorMessage = intent.getStringExtra("error");
            String action = intent.getAction();
            String event = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");
            View contentView;

            // A null, empty or "OK" error extra counts as success and shows nothing.
            if (errorMessage != null && errorMessage.length() > 0 && !errorMessage.equals("OK")) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + event +  ", userId: " + userId + ", error: " + errorMessage);
                contentView = findViewById(android.R.id.content);
                // The snackbar is attached to the window content view and is not shown while
                // mProgressDialog is set.
                if (contentView != null && mProgressDialog == null) {
                    Snackbar.make(contentView, errorMessage, Snackbar.LENGTH_LONG).show();
                }
            }

            // Close the screen once the last call has ended.
            if ("BroadcastFromXSIEvents".equals(action)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", error: " + errorMessage + ", Calls: " + Calls.getInstance().getCallCount());
                // Only call updates from the event stream are checked; the other two actions only
                // surface errors. Closing here does not wait for the next timer tick.
                if ("kEventType_callUpdate".equals(event)) {
                    if (Calls.getInstance().getCallCount() == 0) {
                        finish();
                    }
                }
            }
        }
    };
}
