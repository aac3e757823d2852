/*
 * Shows the Call Waiting service as a single switch bound to the active flag in the cached
 * settings for "Call Waiting". updateViewValues fills the switch from that cache at creation and
 * after refresh, detaching the listener while it does so. Toggling the switch stores the new flag
 * in BroadworksSettings and starts a write task. If the task reports an error, a Snackbar shows it
 * and refresh fetches the service again to reset the switch.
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

public class SettingCallWaitingActivity extends CCBWActivity {

  String TAG = "ccbw.SettingCallWaitingActivity";

  Context mContext = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the base activity already holds this tag while its own onCreate
    // runs.
    super.TAG = TAG;
    super.onCreate(savedInstanceState);
    mContext = this;

    Log.d(TAG, "onCreate()");
    setContentView(R.layout.setting_callwaiting);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.service_callwaiting);

    // The switch is filled here and after refresh only; there is no onResume that re-reads the
    // cache.
    updateViewValues();

    TextView tv = (TextView) findViewById(R.id.account_copyright_notice);
    if (tv != null) {
      tv.setText(Preferences.getInstance().getAppName());
    }
  }

  // Use this method to refresh the UI from the server
  @Override
  void refresh() {

    mProgressDialog = ProgressDialog.show(this, null, getString(R.string.refreshing), true);
    XSIActionsGetTask connection = new XSIActionsGetTask() {
      @Override
      protected void onPostExecute(String result) {

        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);

        mProgressDialog.dismiss();
        mProgressDialog = null;

        updateViewValues();
      }
    };
    connection.execute("Call Waiting");
  }

  /**
   * Update the UI components with the settings values.
   */
  private void updateViewValues() {
    JSONObject obj = BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Waiting");

    Switch setting = (Switch) findViewById(R.id.setting_callwaiting_switch);
    if (setting != null) {
      // Be careful not to trigger the onCheckedChanged when updating the Switch
      setting.setOnCheckedChangeListener(null);
      // False is passed as the default, so the switch starts off when the helper finds no active
      // value to use.
      boolean status = BroadworksSettings.getInstance().getBadgerFishBooleanIn(obj, "active", false);
      setting.setChecked(status);
      setting.setOnCheckedChangeListener(switchCheckedChangeListener);
    }
  }

  /**
   * Callback for when one of the switch controls get changed by the user.
   */
  CompoundButton.OnCheckedChangeListener switchCheckedChangeListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          Log.d(TAG, "callwaiting_switch(), isChecked changed to: " + isChecked);

          // The progress text follows the new state: the off message unless isChecked is true.
          String message = getString(R.string.progress_setting_callwaiting_off);
          if  (isChecked) {
            message = getString(R.string.progress_setting_callwaiting_on);
          }

          // The write task takes only the service name, so the flag is set in the shared settings
          // before the task starts.
          BroadworksSettings.getInstance().setIsActive("Call Waiting", isChecked);
          mProgressDialog = ProgressDialog.show(mContext, null,
              message, true);
          XSIActionsWriteSettingsTask connection = new XSIActionsWriteSettingsTask() {
            @Override
            protected void onPostExecute(String error) {

              super.onPostExecute(error);

              mProgressDialog.dismiss();
              mProgressDialog = null;

              // On error the switch still shows the rejected state, so refresh reloads the service
              // and updateViewValues puts it back.
              if (error != null) {

                Log.d(TAG, "error changing call waiting active: " + error);
                View view = findViewById(android.R.id.content);
                if (view != null) {
                  Snackbar.make(view, error, Snackbar.LENGTH_SHORT)
                        .show();
                }
                refresh();
              }
            }
          };
          connection.execute("Call Waiting");

        }
      };

}
