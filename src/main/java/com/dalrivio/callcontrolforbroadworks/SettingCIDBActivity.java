/*
 * Shows and toggles the "Calling Line ID Delivery Blocking" service through a single switch.
 * onCreate sets the switch from the cached settings' "active" value. Flipping the switch changes
 * the cached active flag and starts a write task for the service. If the write returns an error
 * message, a Snackbar shows it and refresh runs a get task for the same service; updateViewValues
 * then resets the switch from the cache without starting another write.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

public class SettingCIDBActivity extends CCBWActivity {
    String TAG = "ccbw.SettingCIDBActivity";
    Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.TAG = TAG;
        super.onCreate(savedInstanceState);

        mContext = this;

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_cidb);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_CIDB);

        // The same service name keys the cache lookup, the get task and the write task throughout
        // this class.
        JSONObject settings = BroadworksSettings.getInstance().getSettingsFromCacheFor("Calling Line ID Delivery Blocking");

        {
            Switch switchObj = (Switch) findViewById(R.id.setting_cidb_switch);
            if (switchObj != null) {
                switchObj.setChecked(BroadworksSettings.getInstance().getBadgerFishBooleanIn(settings, "active", false));
                // The listener is attached only after the initial setChecked, so loading the
                // cached value does not start a write.
                switchObj.setOnCheckedChangeListener(switchCheckedChangeListener);
            }
        }

        TextView copyright_view = (TextView) findViewById(R.id.account_copyright_notice);
        if (copyright_view != null) {
            copyright_view.setText(Preferences.getInstance().getAppName());
        }
    }

    @Override
    void refresh() {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.refreshing), true);

        new XSIActionsGetTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);

                // The dialog is dismissed only after the get task has finished, and the switch is
                // redrawn from the cache right after.
                mProgressDialog.dismiss();
                mProgressDialog = null;

                updateViewValues();
            }
        }.execute("Calling Line ID Delivery Blocking");
    }

    private void updateViewValues() {
        JSONObject settings = BroadworksSettings.getInstance().getSettingsFromCacheFor("Calling Line ID Delivery Blocking");

        {
            Switch switchObj = (Switch) findViewById(R.id.setting_cidb_switch);
            if (switchObj != null) {
                // The listener is detached while the refreshed value is applied; otherwise
                // setChecked would start another write, whose failure would refresh again.
                switchObj.setOnCheckedChangeListener(null);
                switchObj.setChecked(BroadworksSettings.getInstance().getBadgerFishBooleanIn(settings, "active", false));
                switchObj.setOnCheckedChangeListener(switchCheckedChangeListener);
            }
        }
    }

    CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "cidb_switch(), isChecked changed to: " + isChecked);

            // The off message is the default, replaced when the switch was turned on.
            String progressMessage = getString(R.string.progress_setting_cidb_off);
            if (isChecked) {
                progressMessage = getString(R.string.progress_setting_cidb_on);
            }

            // The cached active flag is changed first; the write task afterwards receives only the
            // service name.
            BroadworksSettings.getInstance().setIsActive("Calling Line ID Delivery Blocking", isChecked);

            // call the asynch task to do this
            mProgressDialog = ProgressDialog.show(mContext, null, progressMessage, true);
            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    // A null result means the write succeeded and nothing more is done; any other
                    // value is the error text shown to the user.
                    if (result != null) {
                        // show (not toast) error result at bottom of screen
                        Log.d(TAG, "error changing CIDB active: " + result);
                        View view = findViewById(android.R.id.content);
                        if (view != null) {
                            // show (not toast) error result at bottom of screen
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                        }

                        // force a refresh
                        refresh();
                    }
                }
            }.execute("Calling Line ID Delivery Blocking");
        }
    };
}
