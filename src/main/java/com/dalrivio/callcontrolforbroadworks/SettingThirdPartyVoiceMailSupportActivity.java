/*
 * Shows the Third-Party Voice Mail Support setting held in the shared BroadworksSettings singleton
 * through four switches and a spinner for the number of rings, and writes each change back at
 * once. update_view copies the stored values into the controls with their listeners detached, so
 * only user changes reach the listeners. A changed switch or spinner value is stored in the shared
 * object and write then starts XSIActionsWriteSettingsTask. On an error the message is shown in a
 * Snackbar and the inherited refresh is called; on success the screen simply stays open.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

public class SettingThirdPartyVoiceMailSupportActivity extends CCBWActivity implements AdapterView.OnItemSelectedListener {

    String TAG = "ccbw.SettingThirdPartyVoiceMailSupportActivity";
    Context mContext = null;
    /**
     * False until onItemSelected has run once; that first call is ignored, so the selection the
     * spinner reports for its initial setting does not trigger a write.
     */
    boolean mSpinnerIsInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;
        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_thirdpartyvoicemailsupport);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_ThirdPartyVoiceMailSupport);

        // Controls are filled before the listeners below are attached; update_view also reattaches
        // them itself.
        update_view();

        Switch aSwitch = findViewById(R.id.setting_voicemessaging_active_switch);
        if (aSwitch != null) aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);

        aSwitch = findViewById(R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch);
        if (aSwitch != null) aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);

        aSwitch = findViewById(R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch);
        if (aSwitch != null) aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);

        aSwitch = findViewById(R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch);
        if (aSwitch != null) aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);

        TextView textView = findViewById(R.id.account_copyright_notice);
        if (textView != null) textView.setText(Preferences.getInstance().getAppName());

        if (BroadworksSettings.getInstance().haveVisualVoicemail()) {
            BroadworksSettings.getInstance().isAssigned("MWI Delivery to Mobile Endpoint");
        }
    }


    void update_view() {

        Switch aSwitch = findViewById(R.id.setting_voicemessaging_active_switch);
        if (aSwitch != null) {
            // Detaching the listener keeps this redraw out of switchCheckedChangeListener; the
            // same pattern is repeated for each switch.
            aSwitch.setOnCheckedChangeListener(null);
            aSwitch.setChecked(BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.active);
            aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        aSwitch = findViewById(R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch);
        if (aSwitch != null) {
            aSwitch.setOnCheckedChangeListener(null);
            aSwitch.setChecked(BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail);
            aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        aSwitch = findViewById(R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch);
        if (aSwitch != null) {
            aSwitch.setOnCheckedChangeListener(null);
            aSwitch.setChecked(BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail);
            aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        aSwitch = findViewById(R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch);
        if (aSwitch != null) {
            aSwitch.setOnCheckedChangeListener(null);
            aSwitch.setChecked(BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail);
            aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        Spinner spinner = findViewById(R.id.settings_voicemessaging_rings_spinner);
        if (spinner != null) {
            if (BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport != null) {
                int rings = BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerNumberOfRings;
                // Rings outside 2 to 15 are shown as 2; the spinner position is rings minus 2, so
                // 5 rings selects position 3 and 15 selects position 13.
                if (rings < 2 || rings > 15) rings = 2;
                spinner.setOnItemSelectedListener(null);
                spinner.setSelection(rings - 2);
                spinner.setOnItemSelectedListener(this);
            } else {
                Log.d(TAG, "update_view(), BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport is null");
            }
        } else {
            Log.d(TAG, "update_view(), settings_voicemessaging_rings_spinner not found");
        }
    }


    void write() {

        // A dialog still showing from an earlier write is dismissed first, so quick successive
        // changes do not stack dialogs and the field holds only the newest one.
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_saving_voicemessaging), true);
        new XSIActionsWriteSettingsTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                mProgressDialog.dismiss();
                mProgressDialog = null;
                // On success nothing further happens; the refresh called on an error is the base
                // class's, since this class does not override it.
                if (result != null) {
                    Log.d(TAG, "error changing ThirdPartyVoiceMailSupport : " + result);
                    View view = findViewById(android.R.id.content);
                    if (view != null) {
                        Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                    }
                    refresh();
                }
            }
        }.execute("Third-Party Voice Mail Support");
    }


    CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only a switch whose state differs from the stored value is copied and written;
            // unknown ids and unchanged values are only logged. For example, turning busy redirect
            // on while it is already stored as true writes nothing.
            boolean changed = false;
            if (buttonView.getId() == R.id.setting_voicemessaging_active_switch && BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.active != isChecked) {
                BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.active = isChecked;
                Log.d(TAG, "switch active isChecked changed to: " + isChecked);
                changed = true;
            } else if (buttonView.getId() == R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch && BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail != isChecked) {
                BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail = isChecked;
                Log.d(TAG, "switch alwaysRedirectToVoiceMail isChecked changed to: " + isChecked);
                changed = true;
            } else if (buttonView.getId() == R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch && BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail != isChecked) {
                BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail = isChecked;
                Log.d(TAG, "switch busyRedirectToVoiceMail isChecked changed to: " + isChecked);
                changed = true;
            } else if (buttonView.getId() == R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch && BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail != isChecked) {
                BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail = isChecked;
                Log.d(TAG, "switch noAnswerRedirectToVoiceMail isChecked changed to: " + isChecked);
                changed = true;
            } else Log.d(TAG, "switch " + buttonView.getId() + " isChecked changed to: " + isChecked);
            // write is called once for each real change.
            if (changed) write();
        }
    };



    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The values array serves only the log line and the upper bound on position.
        String values[] = getResources().getStringArray(R.array.settings_callforwarding_no_answer_rings_spinner_values);
        Log.d(TAG, "onItemSelected(), position: " + position + ", value:" + values[position]);
        if (mSpinnerIsInitialized && position < values.length) {
            // Position maps back to rings by adding 2, the inverse of update_view: position 0
            // stores 2 rings and position 13 stores 15.
            BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerNumberOfRings = (position + 2);
            write();
        }
        // Set after the check, so the very first call stores and writes nothing, whatever its
        // position.
        mSpinnerIsInitialized = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d(TAG, "onNothingSelected()");
    }

}
