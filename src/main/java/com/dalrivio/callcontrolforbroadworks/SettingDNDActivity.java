/*
 * Shows the Do Not Disturb service as a switch bound to the active flag cached for "Do Not
 * Disturb", plus an optional reminder switch stored in local Preferences. The reminder switch and
 * its description appear only when Preferences says the reminder should be offered. Both switches
 * share one listener that tells them apart by view id. The reminder only saves the preference and
 * shows or clears a notification, while the DND switch stores the flag in BroadworksSettings and
 * starts a write task. A failed write shows a Snackbar and calls refresh, which reloads the
 * service and resets the DND switch through updateViewValues.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

public class SettingDNDActivity extends CCBWActivity {

  String TAG = "ccbw.SettingDNDActivity";

  Context mContext = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Given to the base activity before its onCreate runs, so that code already logs with this
    // tag.
    super.TAG = TAG;
    super.onCreate(savedInstanceState);
    mContext = this;

    Log.d(TAG, "onCreate()");
    setContentView(R.layout.setting_dnd);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.service_do_not_disturb);

    // The cached object is read once here to set the DND switch; updateViewValues reads it again
    // only after refresh.
    JSONObject obj = BroadworksSettings.getInstance().getSettingsFromCacheFor("Do Not Disturb");

    SwitchCompat reminder = (SwitchCompat) findViewById(R.id.setting_dnd_reminder);
    if (reminder != null) {
      // When the reminder is not offered, its switch is GONE and gets no listener, so the reminder
      // branch of the shared listener cannot fire.
      if (Preferences.getInstance(this).shouldOfferDNDReminder()) {
        reminder.setVisibility(View.VISIBLE);
        boolean settingValue = Preferences.getInstance(this).showDNDReminder();
        // setChecked runs before the listener is attached, so loading the stored value does not
        // save it back or touch the notification.
        reminder.setChecked(settingValue);
        reminder.setOnCheckedChangeListener(switchCheckedChangeListener);
      } else {
        reminder.setVisibility(View.GONE);
      }
    }

    TextView reminderDescription = (TextView) findViewById(R.id.setting_dnd_reminder_description);
    if (reminderDescription != null) {
      if (Preferences.getInstance(this).shouldOfferDNDReminder()) {
        reminderDescription.setVisibility(View.VISIBLE);
      } else {
        reminderDescription.setVisibility(View.GONE);
      }
    }

    SwitchCompat setting = (SwitchCompat) findViewById(R.id.setting_dnd_switch);
    if (setting != null) {
      boolean settingValue = BroadworksSettings.getInstance().getBadgerFishBooleanIn(obj, "active", false);
      // Be careful not to trigger the onCheckedChanged when updating the Switch
      setting.setChecked(settingValue);
      // The listener is attached only after setChecked, so loading the cached value does not start
      // a server write.
      setting.setOnCheckedChangeListener(switchCheckedChangeListener);
    }

    TextView tv = (TextView) findViewById(R.id.account_copyright_notice);
    if (tv != null) {
      tv.setText(Preferences.getInstance().getAppName());
    }
  }

  /**
   * Called when the activity will start interacting with the user.
   */
  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume()");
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
    connection.execute("Do Not Disturb");
  }

  /**
   * Update the UI components with the settings values.
   */
  private void updateViewValues() {
    JSONObject obj = BroadworksSettings.getInstance().getSettingsFromCacheFor("Do Not Disturb");

    SwitchCompat setting = (SwitchCompat) findViewById(R.id.setting_dnd_switch);
    if (setting != null) {
      boolean settingValue = BroadworksSettings.getInstance().getBadgerFishBooleanIn(obj, "active", false);
      // Be careful not to trigger the onCheckedChanged when updating the Switch
      setting.setOnCheckedChangeListener(null);
      setting.setChecked(settingValue);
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

      // One listener serves both switches, so the view id decides which setting changed.
      if (buttonView.getId() == R.id.setting_dnd_reminder) {
        Preferences.getInstance(mContext).setShowDNDReminder(isChecked);
        // The notification is shown only when the reminder is turned on and the service is active.
        // Every other case, such as reminder on with DND inactive, calls setNotification with null
        // text.
        if (isChecked && BroadworksSettings.getInstance().isActive("Do Not Disturb")) {
          Log.d(TAG, "setting_dnd_reminder(), show icon now");
          CCBWBroadcast.setNotification(TAG, mContext,
              "Do Not Disturb", getString(R.string.notification_dnd_is_on), R.drawable.ic_dnd);
        } else {
          Log.d(TAG, "setting_dnd_reminder(), hide icon now");
          CCBWBroadcast.setNotification(TAG, mContext,
              "Do Not Disturb", null, R.drawable.ic_dnd);
        }
      } else {
        Log.d(TAG, "dnd_switch(), isChecked changed to: " + isChecked);

        // Starts with the off message and switches to the on message when isChecked is true.
        String message = getString(R.string.progress_setting_dnd_off);
        if  (isChecked) {
          message = getString(R.string.progress_setting_dnd_on);
        }

        // The new active flag is stored in the shared settings before the write task, which is
        // given only the service name.
        BroadworksSettings.getInstance().setIsActive("Do Not Disturb", isChecked);
        mProgressDialog = ProgressDialog.show(mContext, null,
            message, true);
        XSIActionsWriteSettingsTask connection = new XSIActionsWriteSettingsTask() {
          @Override
          protected void onPostExecute(String error) {

            super.onPostExecute(error);

            mProgressDialog.dismiss();
            mProgressDialog = null;

            // A null error means success and the switch already shows the new state; otherwise
            // refresh brings the switch back to the server's value.
            if (error != null) {

              Log.d(TAG, "error changing DND active: " + error);
              View view = findViewById(android.R.id.content);
              if (view != null) {
                Snackbar.make(view, error, Snackbar.LENGTH_SHORT)
                      .show();
              }
              refresh();
            }
          }
        };
        connection.execute("Do Not Disturb");
      }
    }
  };

}
