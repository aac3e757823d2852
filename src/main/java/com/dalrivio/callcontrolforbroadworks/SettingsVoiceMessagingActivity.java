/*
 * Shows and edits an account's voice messaging settings, held in the shared BroadworksSettings and
 * Preferences singletons. update_view copies the stored values into the switches and the rings
 * spinner, and onCreate calls it before wiring the listeners so the first fill writes nothing.
 * When a switch or the spinner changes, the shared model is updated first, a progress dialog is
 * shown, and an XSIActionsWriteSettingsTask is run with the service name to send. If the write
 * fails, a snackbar shows the error and refresh() is called. The push notification switch takes a
 * separate path through BroadWorks push registration instead of a settings write.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

// This is the activity for dealing with an account's Voice Messsaging settings.
public class SettingsVoiceMessagingActivity extends CCBWActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Passed to the base class in onCreate and used for every log line here.
     */
    String TAG="ccbw.SettingsVoiceMessagingActivity";
    /**
     * Set in onCreate and used as the context for the progress dialogs and BroadWorks.getInstance
     * inside the listeners, where "this" would mean the anonymous class.
     */
    Context mContext=null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so that code run by the base class during creation already
        // sees this activity's tag.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d(TAG,"onCreate()");
        setContentView(R.layout.setting_voicemessaging);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_voice_messaging_user);

        // Runs before the switch listeners are attached, so setting the four main switches from
        // the stored values cannot start a write here.
        update_view();

        Switch aSwitch = findViewById(R.id.setting_voicemessaging_active_switch);
        if (aSwitch != null) aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);

        aSwitch = findViewById(R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch);
        if (aSwitch != null) aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);

        aSwitch = findViewById(R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch);
        if (aSwitch != null) aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);

        aSwitch = findViewById(R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch);
        if (aSwitch != null) aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);

        // the delivery e-mail address is filled in but kept hidden
        EditText eText = findViewById(R.id.setting_voicemessaging_voiceMessageDeliveryEmailAddress);
        if (eText != null) {
            // Filled from the model even though the field and its hint are hidden just below.
            eText.setText(BroadworksSettings.getInstance().mVoiceMessaging.voiceMessageDeliveryEmailAddress);
            eText.setVisibility(View.GONE);
        }
        TextView textView = findViewById(R.id.setting_voicemessaging_voiceMessageDeliveryEmailAddress_hint);
        if (textView != null) textView.setVisibility(View.GONE);

        // Setup the copyright info:
        textView = findViewById(R.id.account_copyright_notice);
        if (textView != null) textView.setText(Preferences.getInstance().getAppName());

        // The MWI header, switch and description are shown only when the account has "MWI Delivery
        // to Mobile Endpoint" assigned; otherwise all three stay GONE.
        int visible = View.GONE;
        if(BroadworksSettings.getInstance().isAssigned("MWI Delivery to Mobile Endpoint")) {
            visible = View.VISIBLE;
        }

        textView = findViewById(R.id.setting_voicemessaging_mwi_header);
        if (textView!= null) textView.setVisibility(visible);

        // usePhoneMessageWaitingIndicator is not used.  do not delete.
        aSwitch = findViewById(R.id.setting_voicemessaging_usePhoneMessageWaitingIndicator_switch);
        if (aSwitch != null) {
            aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
            aSwitch.setVisibility(View.GONE);
        }

        // requestPushNotifications is not used.  do not delete.
        aSwitch = findViewById(R.id.setting_voicemessaging_requestPushNotifications_switch);
        if (aSwitch != null) {
            aSwitch.setVisibility(View.GONE);
        }

        aSwitch = findViewById(R.id.setting_voicemessaging_MWIDeliveryToMobileEndpoint_switch);
        if (aSwitch != null){
            aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
            aSwitch.setVisibility(visible);
        }

        textView = findViewById(R.id.description_for_MWI_Delivery_to_Mobile_Endpoint);
        if (textView!= null) textView.setVisibility(visible);
    }

    /**
     * Copies the model into the views and can be called again after a failed push registration.
     * The active and redirect switches keep their listener while being set, but the listener then
     * finds the stored value equal to isChecked and only logs, so no write starts.
     */
    void update_view()
    {
        Switch aSwitch;
        aSwitch = findViewById(R.id.setting_voicemessaging_active_switch);
        if (aSwitch != null) aSwitch.setChecked(BroadworksSettings.getInstance().mVoiceMessaging.active);

        aSwitch = findViewById(R.id.setting_voicemessaging_usePhoneMessageWaitingIndicator_switch);
        if (aSwitch != null) {
            // The listener is removed while setting the value and then put back, so this refresh
            // cannot trigger a change of its own.
            aSwitch.setOnCheckedChangeListener(null);
            aSwitch.setChecked(BroadworksSettings.getInstance().mVoiceMessaging.usePhoneMessageWaitingIndicator);
            aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        aSwitch = findViewById(R.id.setting_voicemessaging_requestPushNotifications_switch);
        if (aSwitch != null) {
            aSwitch.setOnCheckedChangeListener(null);
            aSwitch.setChecked(Preferences.getInstance().getUsePushNotifications());
            aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        aSwitch = findViewById(R.id.setting_voicemessaging_MWIDeliveryToMobileEndpoint_switch);
        if (aSwitch != null) {
            aSwitch.setOnCheckedChangeListener(null);
            // If the MWI settings were never loaded, the switch keeps whatever checked state it
            // already had.
            if (BroadworksSettings.mMWIDeliveryToMobileEndpoint != null) {
                aSwitch.setChecked(BroadworksSettings.mMWIDeliveryToMobileEndpoint.active);
            }
            aSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        aSwitch = findViewById(R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch);
        if (aSwitch != null) aSwitch.setChecked(BroadworksSettings.getInstance().mVoiceMessaging.alwaysRedirectToVoiceMail);

        aSwitch = findViewById(R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch);
        if (aSwitch != null) aSwitch.setChecked(BroadworksSettings.getInstance().mVoiceMessaging.busyRedirectToVoiceMail);

        aSwitch = findViewById(R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch);
        if (aSwitch != null) aSwitch.setChecked(BroadworksSettings.getInstance().mVoiceMessaging.noAnswerRedirectToVoiceMail);

        // Rings spinner:
        Spinner spinner = findViewById(R.id.settings_voicemessaging_rings_spinner);
        if ( spinner != null) {
            // safeguard the bounds of the number of rings; default to 2 rings if it is outside the bounds
            int rings=2;
            if (BroadworksSettings.getInstance().mVoiceMessagingGreetings != null) {
                rings=BroadworksSettings.getInstance().mVoiceMessagingGreetings.noAnswerNumberOfRings;
                if (rings < 2 || rings > 15) {
                    rings=2;
                }

                spinner.setOnItemSelectedListener(null); // needed to prevent endless loop
                spinner.setSelection(rings - 2);        // array starts at 2
                // The spinner listener is attached only here, so when the greetings settings are
                // null the spinner never calls onItemSelected.
                spinner.setOnItemSelectedListener(this); // needed to prevent endless loop
            }
            else {
                Log.d(TAG, "update_view(), BroadworksSettings.getInstance().mVoiceMessagingGreetings is null");
            }

        }
        else
        {
            Log.d(TAG,"update_view(), settings_voicemessaging_rings_spinner not found");
        }
    }

    /**
     * Handles every visible switch. Each branch matches only when the switch id fits and the new
     * state differs from the model, so a repeated or programmatic set to the same value reaches
     * the final else and is only logged.
     */
    CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        // This monitors the voice messaging switches.
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            // The service name sent to the write task. Every branch that sets changed keeps "Voice
            // Messaging User", except MWI, which sends its own service.
            String service="Voice Messaging User";
            boolean changed=false;

            if ( compoundButton.getId() == R.id.setting_voicemessaging_active_switch
                    && BroadworksSettings.getInstance().mVoiceMessaging.active != isChecked) {
                // The shared model is changed before the write. On a failed write, refresh() is
                // relied on to restore it.
                BroadworksSettings.getInstance().mVoiceMessaging.active=isChecked;
                Log.d(TAG, "switch active isChecked changed to: " + isChecked);
                changed = true;
            }
            else if ( compoundButton.getId() == R.id.setting_voicemessaging_alwaysRedirectToVoiceMail_switch
                    && BroadworksSettings.getInstance().mVoiceMessaging.alwaysRedirectToVoiceMail != isChecked) {
                BroadworksSettings.getInstance().mVoiceMessaging.alwaysRedirectToVoiceMail = isChecked;
                Log.d(TAG, "switch alwaysRedirectToVoiceMail isChecked changed to: " + isChecked);
                changed = true;
            }
            else if ( compoundButton.getId() == R.id.setting_voicemessaging_busyRedirectToVoiceMail_switch
                    && BroadworksSettings.getInstance().mVoiceMessaging.busyRedirectToVoiceMail != isChecked) {
                BroadworksSettings.getInstance().mVoiceMessaging.busyRedirectToVoiceMail = isChecked;
                Log.d(TAG, "switch busyRedirectToVoiceMail isChecked changed to: " + isChecked);
                changed = true;
            }
            else if ( compoundButton.getId() == R.id.setting_voicemessaging_noAnswerRedirectToVoiceMail_switch
                    && BroadworksSettings.getInstance().mVoiceMessaging.noAnswerRedirectToVoiceMail != isChecked) {
                BroadworksSettings.getInstance().mVoiceMessaging.noAnswerRedirectToVoiceMail = isChecked;
                Log.d(TAG, "switch noAnswerRedirectToVoiceMail isChecked changed to: " + isChecked);
                changed = true;
            }
            else if ( compoundButton.getId() == R.id.setting_voicemessaging_usePhoneMessageWaitingIndicator_switch
                    && BroadworksSettings.getInstance().mVoiceMessaging.usePhoneMessageWaitingIndicator != isChecked) {
                BroadworksSettings.getInstance().mVoiceMessaging.usePhoneMessageWaitingIndicator = isChecked;
                Log.d(TAG, "switch  usePhoneMessageWaitingIndicator isChecked changed to: " + isChecked);
                changed = true;
            }
            else if ( compoundButton.getId() == R.id.setting_voicemessaging_requestPushNotifications_switch
                    && Preferences.getInstance().getUsePushNotifications() != isChecked) {
                // New value
                if(Preferences.getInstance().getUsePushNotifications() != isChecked){

                    // The preference is saved before the token check, so it stays changed even
                    // when the token is null and no registration happens.
                    Preferences.getInstance().setUsePushNotifications(isChecked);

                    // register for the notifications
                    Log.d(TAG, "switch  requestPushNotifications isChecked changed to: " + isChecked);
                    if (Preferences.getInstance().getDeviceTokenForPushNotifications() != null){
                        if (isChecked) {
                            //show progress dialog
                            mProgressDialog= ProgressDialog.show(mContext,null,getString(R.string.progress_saving_voicemessaging), true);
                            // Registration reports through a callback, not a write task. changed
                            // stays false in this branch, so no settings write follows.
                            BroadWorks.getInstance(mContext).registerForPush( new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String error) {
                                    if (mProgressDialog != null) mProgressDialog.dismiss();
                                    mProgressDialog=null;

                                    if (error != null) {
                                        // error
                                        Log.d(TAG,"error during RegisterForPushNotifications: " + error);

                                        //show snackbar
                                        View contentView = SettingsVoiceMessagingActivity.this.findViewById(android.R.id.content);
                                        // A failed registration turns the preference off again,
                                        // and update_view then unchecks the switch with its
                                        // listener detached, so no new registration is started.
                                        Preferences.getInstance().setUsePushNotifications(false);

                                        if (contentView != null) {
                                            Snackbar.make(contentView, error, Snackbar.LENGTH_LONG).show();
                                        }

                                        update_view();

                                    }
                                }
                            } );

                        }
                        else {
                            // deregister for push notifications
                            BroadWorks.getInstance(mContext).unregisterForPush(null);
                        }
                    }
                    else {
                        Log.d(TAG,"getDeviceTokenForPushNotifications() returned null - cannot do anything ("+isChecked+")");
                    }
                }
            }
            else if ( compoundButton.getId() == R.id.setting_voicemessaging_MWIDeliveryToMobileEndpoint_switch
                    && BroadworksSettings.getInstance().mMWIDeliveryToMobileEndpoint != null
                    && BroadworksSettings.getInstance().mMWIDeliveryToMobileEndpoint.active != isChecked) {
                BroadworksSettings.getInstance().mMWIDeliveryToMobileEndpoint.active = isChecked;
                Log.d(TAG, "switch MWIDeliveryToMobileEndpoint isChecked changed to: " + isChecked);
                service = "MWI Delivery to Mobile Endpoint";
                changed = true;
            }
            else {
                // unknown switches and switches whose value did not change
                Log.d(TAG,"switch "+compoundButton.getId()+" isChecked changed to: "+isChecked);
            }

            // Only the model-backed branches get here. The dialog opened here is always closed in
            // onPostExecute, before the result is checked.
            if (changed) {
                // show progress dialog
                mProgressDialog= ProgressDialog.show(mContext,null,getString(R.string.progress_saving_voicemessaging), true);

                // write settings to bw
                new XSIActionsWriteSettingsTask(){
                    @Override
                    protected void onPostExecute(String error) {
                        super.onPostExecute(error);
                        mProgressDialog.dismiss();
                        mProgressDialog=null;

                        if (error != null) {
                            // error
                            Log.d(TAG,"error changing VoiceMessagingUser : " + error);

                            //show snackbar
                            View contentView = SettingsVoiceMessagingActivity.this.findViewById(android.R.id.content);

                            if (contentView != null) {
                                Snackbar.make(contentView, error, Snackbar.LENGTH_LONG).show();
                            }

                            // refresh to restore previous non-modified setting
                            refresh();
                        }
                    }
                }.execute(service);
            }
        }
    };

    /**
     * Starts false so that the first onItemSelected call only sets the flag, for example the call
     * a Spinner makes for its initial selection, and does not send a write.
     */
    boolean mSpinnerIsInitialized=false;

    // this is the number of rings PULL-DOWN
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        String[] array = getResources().getStringArray(R.array.settings_callforwarding_no_answer_rings_spinner_values);
        Log.d(TAG,"onItemSelected(), position: "+i+", value:"+array[i]);
        if (mSpinnerIsInitialized == true) {
            if (i < array.length) {
                BroadworksSettings.getInstance().mVoiceMessagingGreetings.noAnswerNumberOfRings = i + 2;        //first value starts at 2

                //show progress
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_saving_voicemessaging), true);

                // write settings to bw
                new XSIActionsWriteSettingsTask() {
                    @Override
                    protected void onPostExecute(String error) {
                        super.onPostExecute(error);

                        //progress complete
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        mProgressDialog = null;

                        if (error != null) {
                            // error
                            Log.d(TAG, "error changing voicemessaging number of rings: " + error);

                            //show snackbar
                            View contentView = SettingsVoiceMessagingActivity.this.findViewById(android.R.id.content);
                            if (contentView != null) {
                                Snackbar.make(contentView, error, Snackbar.LENGTH_LONG).show();
                            }

                            // refresh to restore previous non-modified setting
                            refresh();
                        }
                    }
                }.execute("VoiceMessagingGreetings");
            }
        }
        // Set after every call, so from the second selection on each choice is saved.
        mSpinnerIsInitialized=true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Another interface callback
        Log.d(TAG,"onNothingSelected()");
    }

}
