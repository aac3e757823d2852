/*
 * Lets the user choose which call-center DNIS, if any, outgoing calls are presented as, or turn
 * the feature off. onCreate builds a list of "Off" followed by the DNIS names held in the shared
 * BroadworksSettings, and picks the checked row from the current callCenter state. CLIDAdapter
 * draws each row and puts a checkmark on mSelectedPosition. Tapping a different row updates the
 * shared callCenter fields, and writeCallCenterOutgoingCallDNIS then sends them in a background
 * task behind a progress dialog. On success the screen closes; on failure the error is shown and
 * refresh() is called.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SettingCallCenterCLIDActivity extends CCBWActivity implements AdapterView.OnItemClickListener {

    String TAG = "ccbw.SettingCallCenterCLIDActivity";

    Context mContext = null;

    /**
     * Row that carries the checkmark: 0 means "Off". It stays -1 when DNIS entries exist, the
     * feature is on and no name matches the stored outgoingCallDNIS_name, so no row is checked.
     */
    int mSelectedPosition = -1;
    List<String> mPositions = null;
    CLIDAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base class's TAG is assigned before super.onCreate runs, so anything the base logs
        // during its own onCreate already uses this class's tag.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);

        mContext = this;

        Log.d(TAG, "onCreate(), callCenter: " + BroadworksSettings.callCenter.toString());

        setContentView(R.layout.setting_callcenter_outgoing_calls_as_callcenter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Create Outgoing call DNIS match
        mPositions = new ArrayList<String>();
        // "Off" always sits at position 0, and both onItemClick and the selection logic treat
        // position 0 as disabling outgoing calls as call center.
        mPositions.add(getString(R.string.off));
        if (BroadworksSettings.getInstance().cc_dnis.size() > 0)
        {
            // Sort by name
            Set<String> unsortedDNISNames = BroadworksSettings.getInstance().cc_dnis.keySet();
            List<String> sortedDNISNames = new ArrayList<String>(unsortedDNISNames);
            // Names are sorted ignoring case, so "alpha", "Beta" and "gamma" appear in that order
            // rather than with "Beta" first.
            Collections.sort(sortedDNISNames, String.CASE_INSENSITIVE_ORDER);

            // one, as "Off" already in array above
            int index = 1;

            for(String name: sortedDNISNames)
            {
                BroadWorksDNISInfo dnisInfo = BroadworksSettings.getInstance().cc_dnis.get(name);
                if (dnisInfo != null)
                {
                    mPositions.add(name);

                    // The stored DNIS name is compared with dnisInfo.name rather than the map key,
                    // so a match depends on the two holding the same text.
                    if (BroadworksSettings.callCenter.outgoingCallDNIS_name != null)
                    {
                        if (BroadworksSettings.callCenter.outgoingCallDNIS_name.equals(dnisInfo.name))
                        {
                            mSelectedPosition = index;
                        }
                    }
                }

                index++;
            }

        }
        else
        {
            // Default to "Off" position
            mSelectedPosition = 0;
        }

        // When the feature is off, this overrides any name match found above, so "Off" is the
        // checked row even if a stored DNIS name still exists.
        if (!BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter)
        {
            mSelectedPosition = 0;
        }

        Log.d(TAG, "onCreate(), mSelectedPosition: " + mSelectedPosition);
        Log.d(TAG, "onCreate(), mPositions: " + mPositions.toString());

        // Find the description text
        TextView tx = (TextView)findViewById(R.id.settings_callcenter_outgoing_calls_as_callcenter_description);
        if (tx != null)
        {
            // The description text is hidden when the shared layout includes it.
            tx.setVisibility(View.GONE);
        }

        // Create Adapter
        mAdapter = new CLIDAdapter(this, mPositions);
        ListView listView = (ListView)findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // Copyright notice
        tx = (TextView)findViewById(R.id.account_copyright_notice);
        if (tx != null)
        {
            tx.setText(Preferences.getInstance().getAppName());
        }
    }

    /**
     * getView reads mSelectedPosition each time it draws a row, so notifying the adapter is enough
     * to redraw the checkmarks.
     */
    private void updateViewValues()
    {
        // Refresh view from data
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume()");

        super.onResume();
        updateViewValues();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause()");
    }
    /**
     * onItemClick, click in list
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Tapping the row that is already checked does nothing, so no duplicate write reaches the
        // server.
        if (mSelectedPosition != position)
        {
            mSelectedPosition = position;

            if (position == 0)
            {
                Log.d(TAG, "Listview, onItemClick, position=0, setting makeOutgoingCallsAsCallCenter to false ");
                // Only the flag is cleared; outgoingCallDNIS_name and serviceUserId keep their old
                // values.
                BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter = false;
            }
            else
            {
                // see if can find BroadWorksDNISInfo for select name
                BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter = true;
                // The row text is used as the key into cc_dnis. If no entry is found, or its name
                // or serviceUserId is null, the flag is still set to true but the previous DNIS
                // fields are kept.
                BroadWorksDNISInfo dnisInfo = BroadworksSettings.cc_dnis.get(mPositions.get(position));
                if ((dnisInfo != null) && (dnisInfo.name != null) && (dnisInfo.serviceUserId != null) )
                {
                    BroadworksSettings.callCenter.outgoingCallDNIS_name = dnisInfo.name;
                    BroadworksSettings.callCenter.outgoingCallDNIS_serviceUserId = dnisInfo.serviceUserId;
                }
                else
                {
                    Log.d(TAG, "Listview, onItemClick, could not get dnisInfo for position " + position);
                }

                Log.d(TAG, "Listview, onItemClick, position=" + position+"(" + mPositions.get(position) + "), setting makeOutgoingCallsAsCallCenter to false; callCenter is now: " + BroadworksSettings.callCenter.toString());
            }

            // Remember to save new value, and notify data changed

            writeCallCenterOutgoingCallDNIS();

            mAdapter.notifyDataSetChanged();
        }
    }

    /** writeCallCenterOutgoingCallDNIS, Write new value to server */
    private void writeCallCenterOutgoingCallDNIS()
    {
        Log.d(TAG, "writeCallCenterOutgoingCallDNIS()"
                + ", makeOutgoingCallsAsCallCenter: " + BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter
                + ", outgoingCallDNIS_name: " + BroadworksSettings.callCenter.outgoingCallDNIS_name);

        // The progress text shows the chosen DNIS name, or the "Off" string when the feature is
        // disabled.
        String message = String.format(getString(R.string.progress_changing_callcenter_outgoingCallDNIS_name),
                (BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter? BroadworksSettings.callCenter.outgoingCallDNIS_name : getString(R.string.off)) );
        // The dialog is indeterminate, and it is held in the shared mProgressDialog so the task
        // callback can dismiss it.
        mProgressDialog = ProgressDialog.show(this, null, message, true);

        // onPostExecute receives null on success and an error text on failure; the task is started
        // with "Call Center" as its argument.
        new XSIActionsWriteSettingsTask() {
            @Override
            protected void onPostExecute(String errorMessage) {
                super.onPostExecute(errorMessage);

                // Stop spinner
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {

                    mProgressDialog.dismiss();

                }
                // The field is cleared even when the dialog was no longer showing, so a later
                // write starts from a clean state.
                mProgressDialog = null;

                if (errorMessage != null)
                {
                    Log.d(TAG, "writeCallCenterOutgoingCallDNIS() failed: " + errorMessage);

                    // Put up Snackbar
                    View view = findViewById(android.R.id.content);
                    if (view != null)
                    {
                        Snackbar.make(view, errorMessage, Snackbar.LENGTH_LONG).show();
                    }

                    // On failure the screen stays open, and the in-memory callCenter fields still
                    // hold the values the user tapped.
                    refresh();
                }
                else
                {
                    // On success the activity closes and returns to the previous screen.
                    finish();
                }

            }

        }.execute("Call Center");
    }

    public class CLIDAdapter extends ArrayAdapter<String> {

        public CLIDAdapter(Context context, List<String> names)
        {
            // The row layout given here is replaced in getView, which always inflates or reuses
            // its own row layout.
            super(context, R.layout.contactdetail_presence_row, names);
        }

        @Override
        public View getView(int position, View convertViewIn, ViewGroup parent)
        {
            View convertView = convertViewIn;

            // Inflate
            LayoutInflater inflater = LayoutInflater.from(getContext());

            if (convertView == null)
            {
                // A recycled row is reused as is; only the text and the checkmark visibility are
                // reset below.
                convertView = inflater.inflate(R.layout.setting_commpilot_express_row, parent, false);
            }

            // Look up views
            ImageView checkmarkView = (ImageView)convertView.findViewById(R.id.setting_commpilot_express_checkmark);
            TextView nameView = (TextView)convertView.findViewById(R.id.setting_commpilot_express_name);

            // Fill in data

            // see if can find BroadWorksDNISInfo for name
            BroadWorksDNISInfo dnisInfo = BroadworksSettings.cc_dnis.get(getItem(position));
            if ((dnisInfo != null) && (dnisInfo.name != null) )
            {
                // The phone number takes precedence over the extension. For example, name "Sales"
                // with extension "200" and no phone number shows "Sales (200)". The "Off" row
                // usually has no cc_dnis entry, so it falls through to the plain item text.
                if (dnisInfo.phoneNumber != null)
                {
                    nameView.setText(dnisInfo.name + " (" + dnisInfo.phoneNumber +")");
                }
                else if (dnisInfo.extension != null)
                {
                    nameView.setText(dnisInfo.name + " (" + dnisInfo.extension +")");
                }
                else
                {
                    nameView.setText(dnisInfo.name);
                }
            }
            else
            {
                nameView.setText(getItem(position));
            }

            // Only show the checkmark for the selected position
            if (mSelectedPosition == position)
            {
                checkmarkView.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the checkmark's space, so names stay aligned
                // whether or not their row is selected.
                checkmarkView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
