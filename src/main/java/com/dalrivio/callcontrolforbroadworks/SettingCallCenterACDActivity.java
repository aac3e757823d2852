/*
 * Lets a call center agent pick one of five ACD states and writes the choice to the server. The
 * shared BroadworksSettings.callCenter object holds the current state. onCreate matches that state
 * against fixed state values to place the checkmark, and a tap on a different row replaces the
 * state and starts the write. The activity closes once the write succeeds; on failure the error
 * text returned by the write is shown.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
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

public class SettingCallCenterACDActivity extends CCBWActivity implements AdapterView.OnItemClickListener {
  String TAG = "ccbw.SettingCallCenterACDActivity";
  // member variables
  Context mContext = null;
  /**
   * Localized row titles, filled in onCreate in the same order as mStateValues, so one index names
   * the same state in both arrays.
   */
  String[] mStates = null;
  /**
   * Server-side state values in row order; onCreate compares the stored state against these to
   * find the current row.
   */
  String[] mStateValues = {
      "Sign-In",
      "Sign-Out",
      "Available",
      "Unavailable",
      "Wrap-Up"
  };

  /**
   * Index of the checked row. It stays -1 when there is no call center data or the stored state
   * matches none of the five values, so no row is checked.
   */
  int mSelectedState = -1;

  CallCenterACDAdapter mAdapter = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the base class already has this tag during its own onCreate.
    super.TAG = TAG;
    super.onCreate(savedInstanceState);

    mContext = this;

    if (BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.agentACDState != null) {
        Log.d(TAG, "onCreate(), agentACDState: " + BroadworksSettings.callCenter.agentACDState);
    }



    // content view
		setContentView(R.layout.setting_callcenter_acd);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.settings_callcenter_callcenter_acd);

    // state titles
    mStates = new String[5];
    mStates[0] = getString(R.string.settings_callcenter_agentACDstate_signin);
    mStates[1] = getString(R.string.settings_callcenter_agentACDstate_signout);
    mStates[2] = getString(R.string.settings_callcenter_agentACDstate_available);
    mStates[3] = getString(R.string.settings_callcenter_agentACDstate_unavailable);
    mStates[4] = getString(R.string.settings_callcenter_agentACDstate_wrapup);

    // check for selected state
    if (BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.agentACDState != null) {
        // The loop stops at the first match; for example, a stored state of "Available" gives
        // index 2.
        for (int i = 0; i < mStateValues.length && mSelectedState == -1; i++) {
            if (BroadworksSettings.callCenter.agentACDState.equals(mStateValues[i])) {
                mSelectedState = i;
            }
        }
    }

    // adapter
    mAdapter = new CallCenterACDAdapter(this, mStates);

    ListView mListView = (ListView) findViewById(android.R.id.list);
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(this);

    TextView mTextView = (TextView) findViewById(R.id.account_copyright_notice);
    if (mTextView != null) {
      mTextView.setText(Preferences.getInstance().getAppName());
    }
	}



  // listview
  @Override
  public void onItemClick(AdapterView<?> _av, View _v, final int _index, final long _id) {
    Log.d(TAG, "Listview, onItemClick: " + _index);

    // Tapping the row that is already checked writes nothing. The new state is read from
    // BroadWorksCallCenter.A_agentACDStates at the tapped index, so the rows rely on that list
    // sharing their order.
    if (mSelectedState != _index && _index < mStateValues.length) {
      BroadworksSettings.callCenter.agentACDState = BroadWorksCallCenter.A_agentACDStates.get(_index);
      writeCallCenterACDState();
    }
    // The checkmark moves at once, before the server answers; if the write fails, refresh() is
    // called.
    mSelectedState = _index;
    mAdapter.notifyDataSetChanged();
  }

  private void writeCallCenterACDState() {
      Resources res = getResources();
      // The progress text names the new state using the entry at agentACDState_index() in this
      // string array.
      String[] serviceDescriptions = res.getStringArray(R.array.contactdetail_fragment_row_callcenter_acd_spinner_values);
      Log.d(TAG, "writeCallCenterACDState(), agentACDState: " + BroadworksSettings.callCenter.agentACDState + " (" + serviceDescriptions[BroadworksSettings.callCenter.agentACDState_index()] + ")");

      String progressFormat = getString(R.string.progress_changing_callcenter_acd);
      mProgressDialog = ProgressDialog.show(SettingCallCenterACDActivity.this, null, String.format(progressFormat, serviceDescriptions[BroadworksSettings.callCenter.agentACDState_index()]), true);
      (new XSIActionsWriteSettingsTask() {
          @Override
          protected void onPostExecute(String error) {
              super.onPostExecute(error);

              // The dialog is dismissed only if it still exists and is showing, and the field is
              // cleared either way.
              if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
              }
              mProgressDialog = null;

              if (error != null) {
                  Log.d(TAG, "writeCallCenterACDState() failed: " + error);
                  View rootView = findViewById(android.R.id.content);
                  if (rootView != null) {
                      // The snackbar shows the error text that the write task returned.
                      Snackbar.make(rootView, error, Snackbar.LENGTH_LONG).show();
                  }
                  refresh();
              } else {
                  finish();
              }

          }
      }).execute("Call Center");
  }

    // adapter
    public class CallCenterACDAdapter extends ArrayAdapter<String> {
        public CallCenterACDAdapter(Context applicationContext, String[] _states) {
            super(applicationContext, R.layout.contactdetail_presence_row, _states);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row titles taken from mStates are passed through Translator before they are shown.
            String s = Translator.getInstance().getString(getItem(position));

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Recycled views are reused, with only their text and checkmark reset.
            if(convertView == null) {
              convertView = inflater.inflate(R.layout.setting_commpilot_express_row,parent, false);
            }
            ImageView mCheckmark = (ImageView) convertView.findViewById(R.id.setting_commpilot_express_checkmark);
            TextView mTextView = (TextView) convertView.findViewById(R.id.setting_commpilot_express_name);
            mTextView.setText(s);
            if (mSelectedState == position)
            {
                mCheckmark.setVisibility(View.VISIBLE);
            }
            else
            {
                mCheckmark.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }
}
