/*
 * Shows and edits four call forwarding services (Always, Busy, No Answer, Not Reachable), using
 * the BroadworksSettings singleton as the cache between the screen and the server. update_view
 * copies cached values into each section's number field and switch, plus a ring-count spinner for
 * No Answer, and hides the sections of services that are not assigned. Each user edit (Enter in a
 * number field, a switch flip, a spinner pick) first writes the new value into the cache, then
 * shows a progress dialog and runs an XSIActionsWriteSettingsTask for that service. A non-null
 * task result is shown in a Snackbar and the settings are fetched again.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

/**
 * The activity is its own key, switch and spinner listener, so each handler maps the view id back
 * to a service name before acting.
 */
public class SettingCallForwardingActivity extends CCBWActivity implements View.OnKeyListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * Assigned to the base class TAG in onCreate, so shared base-class logging uses this screen's
     * tag.
     */
    String TAG = "ccbw.SettingCallForwardingActivity";
    /**
     * Holds the activity so ProgressDialog.show can be called from inside the anonymous task
     * classes, where this would refer to the task.
     */
    Context mContext = null;
    /**
     * Starts false and is set on the first onItemSelected call, which is then ignored. That first
     * call is the one the spinner fires when it is first laid out or set from the cache, not a
     * user choice.
     */
    boolean mSpinnerIsInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so that the tag is already in place for whatever the base
        // onCreate logs.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d( TAG, "onCreate()");

        setContentView(R.layout.setting_callforwarding);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_callforwarding);

        // The view is optional in the layout, so the app name is only written when the view
        // exists.
        TextView copyrightTextView = (TextView)findViewById(R.id.account_copyright_notice);
        if (copyrightTextView != null) {
            copyrightTextView.setText(Preferences.getInstance().getAppName());
        }
        // Keeps the soft keyboard closed when the screen opens, even though the layout contains
        // editable number fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d( TAG, "onResume()");

        // Repaints from the cache only; no server request is made on resume.
        update_view();
    }

    /**
     * Fetches one service from the server, but only if it is assigned; unassigned names start no
     * task. When the task completes, the shared progress dialog is closed and the whole screen is
     * repainted, not just this service's section.
     */
    void refresh(String call_forwarding_type) {
        Log.d( TAG, "refresh("+call_forwarding_type+")");

        if (BroadworksSettings.getInstance().isAssigned(call_forwarding_type)) {
            new XSIActionsGetTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);

                    // Whichever task finishes first closes and clears the dialog, so when
                    // refresh() starts several fetches the dialog goes away at the first
                    // completion.
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();

                    mProgressDialog = null;

                    update_view();
                }
            }.execute(call_forwarding_type);
        }
    }

    @Override
    void refresh() {
        Log.d( TAG, "refresh()");

        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Always")
                || BroadworksSettings.getInstance().isAssigned("Call Forwarding Busy")
                || BroadworksSettings.getInstance().isAssigned("Call Forwarding No Answer")
                || BroadworksSettings.getInstance().isAssigned("Call Forwarding Not Reachable"))
            mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.refreshing), true);

        // The isAssigned checks here repeat the one inside refresh(String); either alone keeps
        // unassigned services from being fetched.
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Always"))
            refresh("Call Forwarding Always");

        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Busy"))
            refresh("Call Forwarding Busy");

        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding No Answer"))
            refresh("Call Forwarding No Answer");

        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Not Reachable"))
            refresh("Call Forwarding Not Reachable");
    }

    /**
     * Runs on resume and after every completed fetch, so it must be safe to call repeatedly. Each
     * assigned service is filled from its cached JSON object; unassigned services get their
     * container set to GONE.
     */
    void update_view() {
        Log.d( TAG, "update_view()");

        /*
            setting:    Call Forwarding Always
            values:     forwardToPhoneNumber, isActive
         */
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Always")) {
            // Values are read from the cache with getBadgerFishValueIn, which pulls a named field
            // out of the cached JSON for that service.
            JSONObject settings = BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Forwarding Always");

            EditText phonenumberEditText = findViewById(R.id.settings_callforwarding_always_phonenumber);
            if (phonenumberEditText != null) {
                // The key listener is detached while the field is refilled from the cache and
                // attached again afterwards.
                phonenumberEditText.setOnKeyListener(null);
                phonenumberEditText.setText(BroadworksSettings.getInstance().getBadgerFishValueIn(settings, "forwardToPhoneNumber"));
                phonenumberEditText.setOnKeyListener(this);
            }

            Switch switchView = findViewById(R.id.settings_callforwarding_always_switch);
            if (switchView != null) {
                // setChecked fires onCheckedChanged, so the listener is removed first. Otherwise
                // filling the switch from the cache would be treated as a user toggle and could
                // start a write.
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(BroadworksSettings.getInstance().isActive("Call Forwarding Always"));
                switchView.setOnCheckedChangeListener(this);
            }
        } else {
            LinearLayout container = findViewById(R.id.setting_callforwarding_always);
            if (container != null)
                container.setVisibility(View.GONE);
        }

        /*
            setting:    Call Forwarding Busy
            values:     forwardToPhoneNumber, isActive
         */
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Busy")) {
            JSONObject settings = BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Forwarding Busy");

            EditText phonenumberEditText = findViewById(R.id.settings_callforwarding_busy_phonenumber);
            if (phonenumberEditText != null) {
                phonenumberEditText.setOnKeyListener(null);
                phonenumberEditText.setText(BroadworksSettings.getInstance().getBadgerFishValueIn(settings, "forwardToPhoneNumber"));
                phonenumberEditText.setOnKeyListener(this);
            }

            Switch switchView = findViewById(R.id.settings_callforwarding_busy_switch);
            if (switchView != null) {
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(BroadworksSettings.getInstance().isActive("Call Forwarding Busy"));
                switchView.setOnCheckedChangeListener(this);
            }
        } else {
            LinearLayout container = findViewById(R.id.setting_callforwarding_busy);
            if (container != null)
                container.setVisibility(View.GONE);
        }

        /*
            setting:    Call Forwarding No Answer
            values:     forwardToPhoneNumber, isActive, numberOfRings
         */
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding No Answer")) {
            JSONObject settings = BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Forwarding No Answer");

            EditText phonenumberEditText = findViewById(R.id.settings_callforwarding_no_answer_phonenumber);
            if (phonenumberEditText != null) {
                phonenumberEditText.setOnKeyListener(null);
                phonenumberEditText.setText(BroadworksSettings.getInstance().getBadgerFishValueIn(settings, "forwardToPhoneNumber"));
                phonenumberEditText.setOnKeyListener(this);
            }

            Switch switchView = findViewById(R.id.settings_callforwarding_no_answer_switch);
            if (switchView != null) {
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(BroadworksSettings.getInstance().isActive("Call Forwarding No Answer"));
                switchView.setOnCheckedChangeListener(this);
            }

            // The spinner lists ring counts starting at 2, so a count maps to position rings - 2.
            Spinner spinnerView = findViewById(R.id.settings_callforwarding_no_answer_spinner);
            if (spinnerView != null) {
                // Detached while the cached selection is set. Spinner selection callbacks can
                // still arrive later, which mSpinnerIsInitialized accounts for.
                spinnerView.setOnItemSelectedListener(null);
                String rings_string = BroadworksSettings.getInstance().getBadgerFishValueIn(settings, "numberOfRings");
                // A missing or empty numberOfRings leaves the spinner at its current selection.
                if (rings_string != null && rings_string.length() > 0) {
                    int rings = Integer.parseInt(rings_string);
                    if (!(rings >= 2 && rings <= 15))  // valid range is 2 to 15 rings
                        rings = 2;  // set default value of 2 rings

                    // Example: a cached value of 5 selects position 3. A cached 20 is outside
                    // 2..15, is reset to 2, and selects position 0.
                    spinnerView.setSelection(rings-2);  // set spinner selection at correct position in array
                }
                spinnerView.setOnItemSelectedListener(this);
            }
        } else {
            LinearLayout container = findViewById(R.id.setting_callforwarding_no_answer);
            if (container != null)
                container.setVisibility(View.GONE);
        }

        /*
            setting:    Call Forwarding Not Reachable
            values:     forwardToPhoneNumber, isActive
         */
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Not Reachable")) {
            JSONObject settings = BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Forwarding Not Reachable");

            EditText phonenumberEditText = findViewById(R.id.settings_callforwarding_not_reachable_phonenumber);
            if (phonenumberEditText != null) {
                phonenumberEditText.setOnKeyListener(null);
                phonenumberEditText.setText(BroadworksSettings.getInstance().getBadgerFishValueIn(settings, "forwardToPhoneNumber"));
                phonenumberEditText.setOnKeyListener(this);
            }

            Switch switchView = findViewById(R.id.settings_callforwarding_not_reachable_switch);
            if (switchView != null) {
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(BroadworksSettings.getInstance().isActive("Call Forwarding Not Reachable"));
                switchView.setOnCheckedChangeListener(this);
            }
        } else {
            LinearLayout container = findViewById(R.id.setting_callforwarding_not_reachable);
            if (container != null)
                container.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            // Only the four number fields register this listener, so the cast holds for every
            // caller.
            final EditText editText = (EditText)v;
            String setting = null;
            Switch explicitSwitch = null;

            // get switch & setting values
            if (v.getId() == R.id.settings_callforwarding_always_phonenumber) {
                explicitSwitch = findViewById(R.id.settings_callforwarding_always_switch);
                setting = "Call Forwarding Always";
            } else if (v.getId() == R.id.settings_callforwarding_busy_phonenumber) {
                explicitSwitch = findViewById(R.id.settings_callforwarding_busy_switch);
                setting = "Call Forwarding Busy";
            } else if (v.getId() == R.id.settings_callforwarding_no_answer_phonenumber) {
                explicitSwitch = findViewById(R.id.settings_callforwarding_no_answer_switch);
                setting = "Call Forwarding No Answer";
            } else if (v.getId() == R.id.settings_callforwarding_not_reachable_phonenumber) {
                explicitSwitch = findViewById(R.id.settings_callforwarding_not_reachable_switch);
                setting = "Call Forwarding Not Reachable";
            }

            // hide soft keyboard & set focus elsewhere
            hideSoftKeyBoard();
            // Focus moves to the content view only after hideSoftKeyBoard, because hiding uses the
            // window token of the view that currently has focus, which is still the number field.
            findViewById(android.R.id.content).requestFocus();

            Log.d(TAG, "onKey(), ACTION_DOWN, KEYCODE_ENTER on " + editText.getText() + " for " + setting);

            if (setting != null) {
                // The new number goes into the cache before the write task starts, and the task is
                // given only the service name.
                BroadworksSettings.getInstance().setAttribute(setting, "forwardToPhoneNumber", editText.getText().toString());

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // The message format takes the service name translated through Translator, so the
                // name in the dialog matches the user's language.
                mProgressDialog = ProgressDialog.show(
                        mContext, null, String.format(getString(R.string.progress_setting_callforwarding_number), (Translator.getInstance().getString(setting))), true);

                // On success nothing more happens, since the cache already holds the new number.
                // On failure the fetch replaces the edited cache entry with the server's values
                // and repaints.
                new XSIActionsWriteSettingsTask() {
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);

                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();

                        mProgressDialog = null;

                        if (result != null) {
                            // operation failed
                            Log.d(TAG, "error changing callforwarding number: " + result);

                            // Snackbar.make cannot be used with a NULL view
                            View view = findViewById(android.R.id.content);
                            if (view != null) {
                                Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                            }

                            // revert to old settings
                            refresh(mService);   // get settings again from xsp & update cache
                        }
                    }
                }.execute(setting);
            }

            // The Enter key-down event is consumed even when the view id matched none of the four
            // fields.
            return true;
        }

        return false;
    }

    /**
     * hideSoftInputFromWindow needs a window token, so it is only called when the keyboard is
     * accepting text and a focused view with a token exists; otherwise this only logs.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager.isAcceptingText() && getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } else {
            Log.d(TAG, "hideSoftKeyBoard(), nothing to hide");
        }
    }

    /**
     * Runs for user toggles and for any setChecked call made while the listener is attached. It
     * compares the new state with the cached isActive so only real changes cause a write.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        EditText phonenumberEditText = null;
        String setting = null;

        if (compoundButton.getId() == R.id.settings_callforwarding_always_switch) {
            phonenumberEditText = findViewById(R.id.settings_callforwarding_always_phonenumber);
            setting = "Call Forwarding Always";
        } else if (compoundButton.getId() == R.id.settings_callforwarding_busy_switch) {
            phonenumberEditText = findViewById(R.id.settings_callforwarding_busy_phonenumber);
            setting = "Call Forwarding Busy";
        } else if (compoundButton.getId() == R.id.settings_callforwarding_no_answer_switch) {
            phonenumberEditText = findViewById(R.id.settings_callforwarding_no_answer_phonenumber);
            setting = "Call Forwarding No Answer";
        } else if (compoundButton.getId() == R.id.settings_callforwarding_not_reachable_switch) {
            phonenumberEditText = findViewById(R.id.settings_callforwarding_not_reachable_phonenumber);
            setting = "Call Forwarding Not Reachable";
        }

        // If the cache already agrees with the switch, for example after a refresh has changed it,
        // nothing is sent.
        if (isChecked != BroadworksSettings.getInstance().isActive(setting)) {
            String number = phonenumberEditText.getText().toString();

            // Turning forwarding on or off requires a number in the field. Without one, the switch
            // is restored by fetching the service again, and update_view then sets the switch from
            // the server's value.
            if (number == null || number.isEmpty()) {
                Log.d(TAG, "onCheckedChanged(), isActive for " + setting + " changed to: " + isChecked + ", but number is: " + number);

                View view = findViewById(android.R.id.content);
                if (view != null) {
                    Snackbar.make(view, R.string.error_this_service_requires_a_number, Snackbar.LENGTH_LONG).show();
                }

                // revert to old settings
                refresh(setting);   // get settings again from xsp & update cache

                return;
            }

            Log.d(TAG, "onCheckedChanged(), isActive for " + setting + " changed to: " + isChecked + ". number is: " + number);

            // Defaults to the turning-off message and is replaced by the turning-on message when
            // isChecked is true.
            String progressString = String.format(getString(R.string.progress_setting_callforwarding_off), (Translator.getInstance().getString(setting)));
            if (isChecked) {
                progressString = String.format(getString(R.string.progress_setting_callforwarding_on), (Translator.getInstance().getString(setting)));
            }

            // Both isActive and the current text of the number field go into the cache, so the
            // write for this service carries the number shown on screen even if Enter was never
            // pressed.
            BroadworksSettings.getInstance().setIsActive(setting, isChecked);   // do we need this? we do a request
            BroadworksSettings.getInstance().setAttribute(setting, "forwardToPhoneNumber", phonenumberEditText.getText().toString());

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // this is the activity here because the call is outside the anonymous task class.
            mProgressDialog = ProgressDialog.show(this, null, progressString, true);

            // Same completion handling as the number write: close the dialog, and on a non-null
            // result show it and fetch the settings again to undo the cached change.
            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();

                    mProgressDialog = null;

                    if (result != null) {
                        // operation failed
                        Log.d(TAG, "error changing call forwarding: " + result);

                        // Snackbar.make cannot be used with a NULL view
                        View view = findViewById(android.R.id.content);
                        if (view != null) {
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                        }

                        // revert to old settings
                        refresh(mService);   // get settings again from xsp & update cache
                    }
                }
            }.execute(setting);
        } else {
            // Reached when the cache already matches the switch, for example when update_view sets
            // a switch while its listener is attached.
            Log.d(TAG, "onCheckedChanged(), isChecked for " + setting + " changed to: " + isChecked + ", but isActive is already "+ BroadworksSettings.getInstance().isActive(setting));
        }
    }

    /**
     * Handles picks on the No Answer ring spinner, the only spinner that uses this listener. The
     * position indexes the resource array of ring values, whose strings are what gets written.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long id) {

        // These are the raw values stored for the server, not the display labels, which is why the
        // log prints from this array.
        String[] spinner_values = getResources().getStringArray(R.array.settings_callforwarding_no_answer_rings_spinner_values);

        Log.d(TAG, "onItemSelected(), position: " + position + ", " + spinner_values[position] + "("+mSpinnerIsInitialized+")"); // show value set in R.array, not R.string for i18n

        // The first callback only sets the flag, so the selection made while filling the spinner
        // is not sent as a change.
        if (mSpinnerIsInitialized == false) {
            mSpinnerIsInitialized = true;
        } else {
            // Compares with the cached numberOfRings string, so reselecting the current count
            // sends nothing. For example, if the cache holds "3" and the user picks the entry "3",
            // no task runs.
            String cachedRings = BroadworksSettings.getInstance().getBadgerFishValueIn(
                    BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Forwarding No Answer"), "numberOfRings");
            // Positions past the end of the array are ignored and nothing is written. A selection
            // that matches the cached ring count is not written either.
            if (position < spinner_values.length && !spinner_values[position].equals(cachedRings)) {
                // The cache is changed before the task runs, and a failure fetches the service
                // again to restore the server's value.
                BroadworksSettings.getInstance().setAttribute("Call Forwarding No Answer", "numberOfRings", spinner_values[position]);

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Uses mContext because the same dialog pattern is used from inside the anonymous
                // task classes.
                mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_setting_callforwarding_number_of_rings), true);

                new XSIActionsWriteSettingsTask() {
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);

                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();

                        mProgressDialog = null;

                        if (result != null) {
                            // operation failed
                            Log.d(TAG, "error changing Call Forwarding No Answer  number of rings: " + result);

                            // Snackbar.make cannot be used with a NULL view
                            View view = findViewById(android.R.id.content);
                            if (view != null) {
                                Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                            }

                            // revert to old settings
                            refresh(mService);   // get settings again from xsp & update cache
                        }
                    }
                }.execute("Call Forwarding No Answer");
            }
        }
    }

    /**
     * Nothing is written when the spinner loses its selection; only the event is logged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        Log.d(TAG, "onNothingSelected()");
    }

}
