/*
 * Shows the Call Recording service as a three-row pick list of recording modes, plus a switch for
 * the start/stop announcement. Both are filled from the cached settings object that
 * BroadworksSettings holds for "Call Recording". updateViewValues reads that cache on every resume
 * and after refresh. It maps the recordingMode text to a row index and the announcement flag to
 * the switch. A row click or switch change first writes the new value into the shared settings,
 * then starts a write task for the service. On error a Snackbar shows the message and refresh
 * reloads from the server so the view matches it again.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SettingCallRecordingActivity extends CCBWActivity implements
    CompoundButton.OnCheckedChangeListener ,
    AdapterView.OnItemClickListener {

  String TAG = "ccbw.SettingCallRecordingActivity";

  Context mContext = null;

  List<String> recordingOptions = null;
  String[] mRecordingOptions = null;
  /**
   * Server values in the same order as the labels built in onCreate, so one row index picks both
   * the label shown and the value written for it.
   */
  String[] mRecordingOptionValues = {"never", "always", "on-demand"};
  /**
   * Index into mRecordingOptionValues of the row that carries the checkmark; 0 is the "never" row
   * and is also the fallback.
   */
  int mSelectedRecordingOption = 0;

  RecordingOptionsListdapter mAdapter = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;

    Log.d(TAG, "onCreate()");
    setContentView(R.layout.setting_callrecording);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.service_call_recording);

    BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Recording");

    // Localized row labels; their order has to match mRecordingOptionValues because both are
    // indexed by the same row position.
    mRecordingOptions = new String[]{
        getString(R.string.recordingOption_Never),
        getString(R.string.recordingOption_Always),
        getString(R.string.recordingOption_OnDemand)};

    mAdapter = new RecordingOptionsListdapter(this, mRecordingOptions);

    ListView list = (ListView) findViewById(android.R.id.list);
    list.setAdapter(mAdapter);
    list.setOnItemClickListener(this);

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
    Log.d(TAG, "onResume()");
    super.onResume();

    // Re-reading on each resume makes the list and switch reflect the cache again whenever the
    // user comes back to this screen.
    updateViewValues();
  }

  void updateViewValues() {
    Log.d(TAG, "updateViewValues()");

    JSONObject obj = BroadworksSettings.getInstance().getSettingsFromCacheFor("Call Recording");

    String recordingMode = BroadworksSettings.getInstance().getBadgerFishValueIn(obj, "recordingMode");
    if (recordingMode != null) {

      // Maps the server text to a row: "on-demand" gives index 2, while a value not in the array
      // gives -1, which the next line turns into row 0.
      mSelectedRecordingOption = Arrays.asList(mRecordingOptionValues).indexOf(recordingMode);
      if (mSelectedRecordingOption < 0) mSelectedRecordingOption = 0;
    } else {
      mSelectedRecordingOption = 0;
    }
    // Redraws the rows so getView moves the checkmark to the new index.
    mAdapter.notifyDataSetChanged();

    Switch setting = (Switch) findViewById(R.id.setting_callrecording_switch);
    if (setting != null) {
      boolean settingValue = BroadworksSettings.getInstance().getBadgerFishBooleanIn(obj,
          "playCallRecordingStartStopAnnouncement", false);
      // The listener is removed while the value is set, because setChecked would otherwise call
      // onCheckedChanged and write the value just read back to the server.
      setting.setOnCheckedChangeListener(null);
      setting.setChecked(settingValue);
      setting.setOnCheckedChangeListener(this);
    }
  }

  // Use this method to refresh the UI from the server
  @Override
  void refresh() {

    // Any dialog still up from an earlier request is closed before a new one is shown, so
    // mProgressDialog holds at most one visible dialog.
    if (mProgressDialog != null) {
      if (mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }
    }

    mProgressDialog = ProgressDialog.show(this, null, getString(R.string.refreshing), true);
    XSIActionsGetTask connection = new XSIActionsGetTask() {
      @Override
      protected void onPostExecute(String result) {

        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);

        if (mProgressDialog != null) {
          if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
          }
        }
        mProgressDialog = null;

        // After the get task finishes, the list and switch are rebuilt from the cache it just
        // filled.
        updateViewValues();
      }
    };
    connection.execute("Call Recording");
  }

  /**
   * Interface definition for a callback to be invoked when a compound button is changed.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    Log.d(TAG, "playCallRecordingStartStopAnnouncement_switch(), isChecked changed to: " + isChecked);

    // The write task is given only the service name, so the new flag is put into the shared
    // settings first for the task to send.
    BroadworksSettings.getInstance().setAttribute("Call Recording", "playCallRecordingStartStopAnnouncement",
        isChecked? "true": "false");

    if (mProgressDialog != null) {
      if (mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }
    }

    mProgressDialog = ProgressDialog.show(mContext, null,
        getString(R.string.progress_setting_callrecording), true);
    XSIActionsWriteSettingsTask connection = new XSIActionsWriteSettingsTask() {
      @Override
      protected void onPostExecute(String error) {

        super.onPostExecute(error);

        if (mProgressDialog != null) {
          if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
          }
        }
        mProgressDialog = null;

        // A null error means the write succeeded and the switch already shows the new state;
        // otherwise the message is shown and refresh reloads the server state, which resets the
        // switch.
        if (error != null) {

          Log.d(TAG, "error changing Call Recording option: " + error);
          View view = findViewById(android.R.id.content);
          if (view != null) {
            Snackbar.make(view, error, Snackbar.LENGTH_SHORT)
                  .show();
          }
          refresh();
        }
      }
    };
    connection.execute("Call Recording");
  }

  /**
   * Callback method to be invoked when an item in this AdapterView has been clicked.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Log.d(TAG, "Listview, onItemClick: " + position);

    // A write starts only when the tapped row differs from the current one and has a server value;
    // tapping the checked row sends nothing.
    if (mSelectedRecordingOption != position && (position < mRecordingOptionValues.length)) {
      BroadworksSettings.getInstance().setAttribute("Call Recording", "recordingMode", mRecordingOptionValues[position]);

      if (mProgressDialog != null) {
        if (mProgressDialog.isShowing()) {
          mProgressDialog.dismiss();
        }
      }

      mProgressDialog = ProgressDialog.show(mContext, null,
          getString(R.string.progress_setting_callrecording), true);
      XSIActionsWriteSettingsTask connection = new XSIActionsWriteSettingsTask() {
        @Override
        protected void onPostExecute(String error) {

          super.onPostExecute(error);

          if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
              mProgressDialog.dismiss();
            }
          }
          mProgressDialog = null;

          if (error != null) {

            Log.d(TAG, "error changing Call Recording option: " + error);
            View view = findViewById(android.R.id.content);
            if (view != null) {
              Snackbar.make(view, error, Snackbar.LENGTH_SHORT)
                  .show();
            }
            refresh();
          }
        }
      };
      connection.execute("Call Recording");
    }

    // The checkmark moves at once, before the server answers; a failed write later restores it
    // through refresh and updateViewValues.
    mSelectedRecordingOption = position;
    mAdapter.notifyDataSetChanged();
  }

  public class RecordingOptionsListdapter extends ArrayAdapter<String> {

    public RecordingOptionsListdapter(Context context, String[] options) {
      // Rows are built by getView from their own inflated layout, not by the base class.
      super(context, R.layout.contactdetail_presence_row, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Get the data item for this position
      String option = getItem(position);

      option = Translator.getInstance().getString(option);

      LayoutInflater inflater = LayoutInflater.from(getContext());

      // Check if an existing view is being reused, otherwise inflate the view
      if (convertView == null) {
        // A recycled convertView is reused as it is, so both checkmark states have to be set
        // below.
        convertView = inflater.inflate(R.layout.setting_commpilot_express_row, parent, false);
      }
      ImageView checkmark = convertView.findViewById(R.id.setting_commpilot_express_checkmark);

      TextView name = convertView.findViewById(R.id.setting_commpilot_express_name);
      name.setText(option);

      // Both branches are needed because a recycled row may still show another position's
      // checkmark; INVISIBLE keeps the icon's space so the names stay aligned.
      if (mSelectedRecordingOption == position) {
        checkmark.setVisibility(View.VISIBLE);
      } else {
        checkmark.setVisibility(View.INVISIBLE);
      }
      // Return the completed view to render on screen
      return convertView;
    }
  }

}
