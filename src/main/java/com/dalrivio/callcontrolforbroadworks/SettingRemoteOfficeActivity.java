/*
 * Shows the user's Remote Office settings as an on/off switch and a phone number field, both
 * filled from the "Remote Office" entry cached in the BroadworksSettings singleton. Turning the
 * switch or pressing Enter in the number field first updates that cache, then starts an
 * XSIActionsWriteSettingsTask behind a blocking progress dialog. If that task returns a non-null
 * result, the code treats it as an error message, shows it in a Snackbar and calls refresh().
 * refresh() fetches the service again with XSIActionsGetTask and redraws both views from the cache
 * through updateViewValues().
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

/**
 * This Activity shows the remote office settings of the user
 */

public class SettingRemoteOfficeActivity extends CCBWActivity implements View.OnKeyListener {

    String TAG = "ccbw.SettingRemoteOfficeActivity";
    Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate, so the base class field already holds this tag while the
        // base onCreate runs.
        super.TAG = this.TAG;
        super.onCreate(savedInstanceState);

        // Kept so the anonymous listener and task classes below can pass the activity to
        // ProgressDialog.show.
        mContext=this;



        Log.d(TAG, "onCreate()");
        setContentView(R.layout.setting_remoteoffice);

        // add back arrow to toolbar
        ActionBar actionBar = getSupportActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_remote_office);


        // get the data from cache
        JSONObject jsonObject = BroadworksSettings.getInstance().getSettingsFromCacheFor("Remote Office");
        Switch remoteOfficeSwitch = (Switch) findViewById(R.id.settings_remoteoffice_fragment_switch);
        if (remoteOfficeSwitch != null) {
            // A missing cache entry or missing "active" key leaves the switch off.
            remoteOfficeSwitch.setChecked(BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonObject, "active", false)); // default to false if not found
            // The listener is attached only after setChecked, so filling in the initial state does
            // not send a write to the server.
            remoteOfficeSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
        }

        EditText phonenumber = (EditText) findViewById(R.id.settings_remoteoffice_fragment_phonenumber);
        if (phonenumber != null) {
            phonenumber.setText(BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "remoteOfficeNumber"));
            // The only view that gets this key listener, which is why onKey can cast its view to
            // EditText.
            phonenumber.setOnKeyListener(this);
        }

        TextView copyright = (TextView) findViewById(R.id.account_copyright_notice);
        if (copyright != null)
            copyright.setText(Preferences.getInstance().getAppName());

    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Due to the keyboard popping up
        // Set the focus on something else than the Edittext
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                findViewById(R.id.settings_remoteoffice_fragment_switch).requestFocusFromTouch();
            }
        });
    }

    /**
     * Refresh the service data from the server
     */
    @Override
    void refresh() {

        // The dialog is kept in the inherited mProgressDialog field. The write paths use the same
        // field, so each path dismisses it and sets it to null when its task finishes.
        this.mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.refreshing), true);

        // fill in the view with settings from the cache
        new XSIActionsGetTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.d(TAG,"onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);
                SettingRemoteOfficeActivity.this.mProgressDialog.dismiss();
                SettingRemoteOfficeActivity.this.mProgressDialog = null;

                // Reads the cache again after the fetch, so a failed write is replaced by the
                // stored values.
                updateViewValues();
            }
        }.execute(new String[]{"Remote Office"});

    }

    // update View with new values from cache
    private void updateViewValues() {

        // update values
        JSONObject jsonObject = BroadworksSettings.getInstance().getSettingsFromCacheFor("Remote Office");

        EditText phonenumber = (EditText) this.findViewById(R.id.settings_remoteoffice_fragment_phonenumber);
        if (phonenumber != null) {
            phonenumber.setText(BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "remoteOfficeNumber"));
        }


        Switch switchView = (Switch) this.findViewById(R.id.settings_remoteoffice_fragment_switch);
        if (switchView != null) {
            // Detaching the listener stops this programmatic setChecked from firing
            // onCheckedChanged. Otherwise every refresh would start another server write, and a
            // failing write could repeat indefinitely through refresh().
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonObject, "active", false)); // default to false if not found
            switchView.setOnCheckedChangeListener(switchCheckedChangeListener);
        }


    }


    ///////////////////////
    //
    // Button Handling
    //

    // Switch checked changed
    CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Starts with the "off" text and switches to the "on" text only when the switch is
            // checked.
            String message = SettingRemoteOfficeActivity.this.getString(R.string.progress_setting_remoteoffice_off);
            if (isChecked)
                message = SettingRemoteOfficeActivity.this.getString(R.string.progress_setting_remoteoffice_on);

            Log.d(TAG,"remoteoffice_switch(), isChecked changed to: " + isChecked);
            // The write task is given only the service name, so the new values must already be in
            // the cache before it starts.
            BroadworksSettings.getInstance().setIsActive("Remote Office", isChecked);

            // also set the remote office number under the attributes
            EditText editText = (EditText) SettingRemoteOfficeActivity.this.findViewById(R.id.settings_remoteoffice_fragment_phonenumber);
            // Sends the field text as it stands, so switching also saves a number that was typed
            // but never confirmed with Enter.
            BroadworksSettings.getInstance().setAttribute("Remote Office", "remoteOfficeNumber", editText.getText().toString());

            // write to server
            mProgressDialog = ProgressDialog.show(mContext, null, message, true);
            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    SettingRemoteOfficeActivity.this.mProgressDialog.dismiss();
                    SettingRemoteOfficeActivity.this.mProgressDialog = null;

                    // A null result means success and the optimistic cache change stays. Any other
                    // result is an error, and refresh() brings the switch and field back in line
                    // with the server.
                    if (result != null) {
                        Log.d(TAG,"error changing remoteoffice active: " + result);
                        View view = SettingRemoteOfficeActivity.this.findViewById(android.R.id.content);
                        if (view != null)
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();

                        // reset values to reflect cache
                        SettingRemoteOfficeActivity.this.refresh();
                    }
                }
            }.execute(new String[]{"Remote Office"});

        }
    };


    /**
     * Save the remote office number when enter is pressed
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Safe to cast because onKey is registered only on the number field in onCreate.
            EditText editView = (EditText) v;

            // One Enter press delivers ACTION_DOWN followed by ACTION_UP. Only the down event gets
            // here, so each press starts exactly one write.
            Log.d(TAG, "onKey(), ACTION_DOWN, KEYCODE_ENTER on " + editView.getText());

            // Save the phone number
            BroadworksSettings.getInstance().setAttribute("Remote Office", "remoteOfficeNumber", editView.getText().toString());

            // write to server
            String message = SettingRemoteOfficeActivity.this.getString(R.string.progress_setting_remoteoffice_number);
            mProgressDialog = ProgressDialog.show(mContext, null, message, true);

            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    SettingRemoteOfficeActivity.this.mProgressDialog.dismiss();
                    SettingRemoteOfficeActivity.this.mProgressDialog = null;

                    if (result != null) {
                        Log.d(TAG,"error changing remoteoffice number: " + result);
                        View view = SettingRemoteOfficeActivity.this.findViewById(android.R.id.content);
                        if (view != null)
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();

                        // reset values to reflect cache
                        SettingRemoteOfficeActivity.this.refresh();
                    }
                }
            }.execute(new String[]{"Remote Office"});


            // Consuming Enter keeps the field from handling the key itself, for example by moving
            // focus or inserting a line.
            return true;
        }

        // Every other key, and the ACTION_UP of Enter, is left to the normal EditText handling.
        return false;
    }
}
