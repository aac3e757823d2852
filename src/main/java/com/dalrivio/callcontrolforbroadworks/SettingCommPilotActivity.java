/*
 * Lets the user pick one of five CommPilot Express profiles from a list, with a checkmark on the
 * current one. The selection is read once in onCreate from
 * BroadworksSettings.mCommPilotExpress.profile and kept in mSelectedProfile, which getView uses to
 * place the checkmark. A row tap writes the new profile text straight into that shared field and
 * starts a write task for "CommPilot Express". The checkmark moves at once; on error a Snackbar
 * shows the message and refresh is called.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

public class SettingCommPilotActivity extends CCBWActivity implements
    AdapterView.OnItemClickListener {

  String TAG = "ccbw.SettingCommPilotActivity";

  Context mContext = null;

  String[] mProfiles = null;
  /**
   * Server profile names, index-aligned with the labels in mProfiles: row i shows mProfiles[i] and
   * writes mProfileValues[i].
   */
  String[] mProfileValues = {"none", "Available In Office", "Available Out Of Office", "Busy", "Unavailable"};
  int mSelectedProfile = 0;

  CommPilotProfileAdapter mAdapter = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Given to the base activity before its onCreate runs.
    super.TAG = TAG;
    super.onCreate(savedInstanceState);
    mContext = this;

    Log.d(TAG, "onCreate(), profile: " + BroadworksSettings.getInstance().mCommPilotExpress.profile);
    setContentView(R.layout.setting_commpilot_express);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.settings_CommPilotExpress_header);

    mProfiles = new String[]{getString(R.string.CommPilotExpress_None),
        getString(R.string.CommPilotExpress_Available),
        getString(R.string.CommPilotExpress_AvailableOutOfOffice),
        getString(R.string.CommPilotExpress_Busy),
        getString(R.string.CommPilotExpress_Unavailable)};
    // With no profile in the settings the selection stays at row 0.
    if (BroadworksSettings.getInstance().mCommPilotExpress.profile != null) {
      for (int i = 0; i < mProfileValues.length; i++) {
        // Once a non-zero row matches, this guard stops later rows from replacing it. For a
        // profile of "Busy" the match is at i = 3 and row 3 is checked. A profile matching none of
        // the values leaves row 0.
        if (mSelectedProfile == 0) {
          if (BroadworksSettings.getInstance().mCommPilotExpress.profile.equals(mProfileValues[i])) {
            mSelectedProfile = i;
          }
        }
      }
    }
    mAdapter = new CommPilotProfileAdapter(this, mProfiles);

    ListView list = (ListView) findViewById(android.R.id.list);
    list.setAdapter(mAdapter);
    list.setOnItemClickListener(this);

    TextView tv = (TextView) findViewById(R.id.account_copyright_notice);
    if (tv != null) {
      tv.setText(Preferences.getInstance().getAppName());
    }
  }

  /**
   * Callback method to be invoked when an item in this AdapterView has been clicked.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Log.d(TAG, "Listview, onItemClick: " + position);

    if (mSelectedProfile != position && (position < mProfileValues.length)) {
      // The new profile text goes into the shared settings object first, because the write task is
      // given only the service name.
      BroadworksSettings.getInstance().mCommPilotExpress.profile = mProfileValues[position];
      mProgressDialog = ProgressDialog.show(mContext, null,
          String.format(getString(R.string.progress_saving_cpe_profile), mProfiles[position]), true);
      XSIActionsWriteSettingsTask connection = new XSIActionsWriteSettingsTask() {
        @Override
        protected void onPostExecute(String error) {

          super.onPostExecute(error);

          mProgressDialog.dismiss();
          mProgressDialog = null;

          if (error != null) {

            Log.d(TAG, "error changing CommPilotExpress profile: " + error);
            View view = findViewById(android.R.id.content);
            if (view != null) {
              Snackbar.make(view, error, Snackbar.LENGTH_SHORT)
                    .show();
            }
            refresh();

          }
        }
      };
      connection.execute("CommPilot Express");
    }

    // Set even when no write was started, and before the server answers, so the checkmark follows
    // the tap at once.
    mSelectedProfile = position;
    mAdapter.notifyDataSetChanged();
  }

  public class CommPilotProfileAdapter extends ArrayAdapter<String> {

    public CommPilotProfileAdapter(Context context, String[] profiles) {
      super(context, R.layout.contactdetail_presence_row, profiles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Get the data item for this position
      String profile = getItem(position);

      profile = Translator.getInstance().getString(profile);

      LayoutInflater inflater = LayoutInflater.from(getContext());

      // Check if an existing view is being reused, otherwise inflate the view
      if (convertView == null) {
        // Recycled rows keep their old checkmark state, which is why both visibility cases are set
        // below.
        convertView = inflater.inflate(R.layout.setting_commpilot_express_row, parent, false);
      }
      ImageView checkmark = convertView.findViewById(R.id.setting_commpilot_express_checkmark);

      TextView name = convertView.findViewById(R.id.setting_commpilot_express_name);
      name.setText(profile);

      // INVISIBLE rather than GONE keeps the icon's space, so unchecked names line up with the
      // checked one.
      if (mSelectedProfile == position) {
        checkmark.setVisibility(View.VISIBLE);
      } else {
        checkmark.setVisibility(View.INVISIBLE);
      }
      // Return the completed view to render on screen
      return convertView;
    }
  }
}
