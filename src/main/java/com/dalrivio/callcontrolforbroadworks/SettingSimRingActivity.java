package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class SettingSimRingActivity extends CCBWActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    String TAG = "ccbw.SettingSimRingActivity";
    Context mContext = null;
    ArrayAdapter<String> mAdapter;

    /**
     * Set by the first onItemSelected call, so that call is ignored and only later selections
     * write to the server.
     */
    boolean mSpinnerIsInitialized = false;
    boolean mSwitchIsInitialized = false;

    /**
     * Holds the addresses shown in the list, in the same order as mSRP.simRingLocations, so a list
     * position is also an index into that list.
     */
    ArrayList<String> mSimRingLocations = null;
    List<String> pendingLocations = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the base class logs under this activity's tag from the
        // start.
        super.TAG = this.TAG;
        super.onCreate(savedInstanceState);

        mContext=this;

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_simring);

        // add back arrow to toolbar
        ActionBar actionBar = getSupportActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_simultaneous_ring_personal);

        TextView copyright = (TextView) findViewById(R.id.account_copyright_notice);
        if (copyright != null)
            copyright.setText(Preferences.getInstance().getAppName());

        Switch isActiveSwitch = (Switch) findViewById(R.id.settings_srp_isActive_switch);
        if (isActiveSwitch != null)
            isActiveSwitch.setOnCheckedChangeListener(this);

        Switch incomingCallsSwitch = (Switch) findViewById(R.id.settings_srp_incomingCalls_switch);
        if (incomingCallsSwitch != null)
            incomingCallsSwitch.setOnCheckedChangeListener(this);

        // Created once here. update_view clears and refills it, and relies on it being non-null.
        mSimRingLocations = new ArrayList<>();
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");

        // The view is rebuilt from the cache on every resume, so changes made in
        // SettingSimRingEditLocationActivity show up on return.
        update_view();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        // This is for Refresh
        getMenuInflater().inflate(R.menu.refresh, menu);

        // This is for adding a location
        getMenuInflater().inflate(R.menu.add, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Refresh
        if (id==R.id.action_refresh) {
            Log.d(TAG,"onOptionsItemSelected, refresh");
            refresh();
            return true;

        }
        // Add
        else if (id==R.id.action_add) {
            Log.d(TAG,"onOptionsItemSelected, add");

            // With no "BroadWorksSRPLocation" extra, the edit screen adds a new location.
            Intent intent = new Intent(SettingSimRingActivity.this, SettingSimRingEditLocationActivity.class); // no location = add new
            startActivity(intent); // start SettingSimRingEditLocationActivity asynchronously

            return true;

        }
        // other
        Log.d(TAG, "onOptionsItemSelected: item.getItemId(): " +item.getItemId() );

        return super.onOptionsItemSelected(item);
    }


    ///////////////////////////////////////////
    // View creation
    //

    /**
     * Fill the switches and the list of locations from the cached settings
     */
    void update_view()
    {


        // display additional siplays from BroadworksSettings.mSRP
        // Activate Simultaneous Ring Personal. isActive
        // Update Incoming Calls setting. incomingCalls

        Switch isActiveSwitch = (Switch) findViewById(R.id.settings_srp_isActive_switch);
        if (isActiveSwitch != null) {
            // Listeners are detached while values come from the cache, so displaying them never
            // triggers a write.
            isActiveSwitch.setOnCheckedChangeListener(null);
            isActiveSwitch.setChecked(BroadworksSettings.getInstance().mSRP.active);
            isActiveSwitch.setOnCheckedChangeListener(this);
        }

        Switch incomingCallsSwitch = (Switch) findViewById(R.id.settings_srp_incomingCalls_switch);
        if (incomingCallsSwitch != null) {
            incomingCallsSwitch.setOnCheckedChangeListener(null);
            // if "Do not Ring if on a Call", set switch to ON
            incomingCallsSwitch.setChecked(BroadworksSettings.getInstance().mSRP.incomingCalls.equals("Do not Ring if on a Call"));
            incomingCallsSwitch.setOnCheckedChangeListener(this);
        }
        // display locations
        mSimRingLocations.clear();
        if (BroadworksSettings.getInstance().mSRP != null && BroadworksSettings.getInstance().mSRP.simRingLocations != null) {
            for (int i=0; i<BroadworksSettings.getInstance().mSRP.simRingLocations.size(); ++i) {
                mSimRingLocations.add(BroadworksSettings.getInstance().mSRP.simRingLocations.get(i).address);
            }
        }


        // ListView
        // The ListView adapter
        if (mSimRingLocations.size() > 0)
            mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mSimRingLocations);
        else // no numbers set, display add number text
            mAdapter = new ArrayAdapter<>(this, R.layout.setting_simring_emptynumber_row, new String[]{getString(R.string.settings_srp_numberlist_empty)});

        // Show each location in a ListView
        ListView lv = (ListView) findViewById(R.id.settings_srp_numberlist);
        if (lv != null) {
            lv.setAdapter(mAdapter);

            // The action to perform when clicking on a location
            lv.setOnItemClickListener(this);
        }

    }



    /**
     * Refresh the service data from the server
     */
    @Override
    void refresh() {

        super.refresh();
        // display a progress indicator while loading
        this.mProgressDialog = ProgressDialog.show(mContext, null, this.getString(R.string.refreshing), true);

        // get data from server
        // fill in the view when that is ready
        new XSIActionsGetTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.d(TAG,"onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);
                // Dismisses only a dialog that is still showing, so a dialog already gone is
                // tolerated.
                if (SettingSimRingActivity.this.mProgressDialog!=null && SettingSimRingActivity.this.mProgressDialog.isShowing()) SettingSimRingActivity.this.mProgressDialog.dismiss();
                SettingSimRingActivity.this.mProgressDialog = null;

                update_view(); // refresh with data from cache
            }
        }.execute(new String[]{"Simultaneous Ring Personal"});

    }

    ///////////////////////
    //
    // Button Handling
    //
    // Unlike the OnClickListener interface, which requires us to override onClick() method,
    // OnItemClickListener interface requires us to implement onItemClick() method.
    // What it means is, using OnItemClickListener we have to implement onItemClick() method
    // to do something when an item is clicked.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "Listview, onItemClick: " + position);

        Intent intent = new Intent(SettingSimRingActivity.this, SettingSimRingEditLocationActivity.class);
        // The position indexes mSRP.simRingLocations because the list was filled in that order.
        intent.putExtra("BroadWorksSRPLocation", position);
        startActivity(intent); // start SettingSimRingEditLocationActivity asynchronously
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean wantsUpdate = false;
        // save progress
        if (buttonView.getId() == R.id.settings_srp_incomingCalls_switch) {
            // Switch on maps to "Do not Ring if on a Call" and off to "Ring for all Incoming
            // Calls". Both are server values.
            String newValue = isChecked ? "Do not Ring if on a Call" : "Ring for all Incoming Calls";
            // The cache is only touched and a write only sent when the value actually differs from
            // the cache.
            if (!newValue.equals(BroadworksSettings.getInstance().mSRP.incomingCalls) ) {
                BroadworksSettings.getInstance().mSRP.incomingCalls = newValue;
                wantsUpdate = true;
            }
            Log.d(TAG, "onCheckedChanged(), incomingCalls for Simultaneous Ring Personal changed to: " + isChecked);

        } else if (buttonView.getId() == R.id.settings_srp_isActive_switch) {
            // if there is no number set and the switch is turned to ON, give an error

            if (isChecked && (mSimRingLocations==null || mSimRingLocations.size()==0)) {
                Log.d(TAG, "onCheckedChanged(), trying to activate fSimultaneous Ring Personal but no numbers are defined.");
                View view = findViewById(android.R.id.content);
                if (view != null)
                    Snackbar.make(view, R.string.error_this_service_requires_a_number, Snackbar.LENGTH_LONG).show();
                buttonView.setChecked(false);
            } else {
                if (isChecked != BroadworksSettings.mSRP.active) {
                    BroadworksSettings.mSRP.active = isChecked;
                    wantsUpdate = true;
                }
                Log.d(TAG, "onCheckedChanged(), isActive for Simultaneous Ring Personal changed to: " + isChecked);
            }
        }

        // send the updated data to the server
        getString(R.string.progress_updating_srp);
        // Only a real change sends a write. A null result means success; any other value is an
        // error text, after which refresh() reloads the server's state.
        if (wantsUpdate)
        {
            mProgressDialog = ProgressDialog.show(SettingSimRingActivity.this, null, getString(R.string.progress_updating_srp), true);

            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    if ( SettingSimRingActivity.this.mProgressDialog!=null && SettingSimRingActivity.this.mProgressDialog.isShowing()) SettingSimRingActivity.this.mProgressDialog.dismiss();
                    SettingSimRingActivity.this.mProgressDialog = null;

                    if (result != null) {
                        Log.d(TAG, "error changing srp: " + result);
                        View view = SettingSimRingActivity.this.findViewById(android.R.id.content);
                        if (view != null)
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();

                        // reset values to reflect cache
                        SettingSimRingActivity.this.refresh();
                    }
                }
            }.execute(new String[]{"Simultaneous Ring Personal"});

        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d(TAG, "onNothingSelected()");
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // workaround for fake first onItemSelected()
        if (!mSpinnerIsInitialized) {
            mSpinnerIsInitialized = true;
            return;
        }

        // The position maps to the server value: 0 is "Do not Ring if on a Call", 1 is "Ring for
        // all Incoming Calls". These strings must stay untranslated.
        String[] incomingCallsOptions = { "Do not Ring if on a Call", "Ring for all Incoming Calls"  }; // this is returned by the server, don't i18n
        Log.d(TAG,"onItemSelected(), position: " + position + ", " + incomingCallsOptions[position]);

        // save progress
        if (position < 2) {
            BroadworksSettings.getInstance().mSRP.incomingCalls = incomingCallsOptions[position];

            // send the updated data to the server
            mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_updating_srp), true);

            new XSIActionsWriteSettingsTask()
            {
                @Override
                protected void onPostExecute(String result)
                {
                    super.onPostExecute(result);

                    if ( SettingSimRingActivity.this.mProgressDialog!=null && SettingSimRingActivity.this.mProgressDialog.isShowing()) SettingSimRingActivity.this.mProgressDialog.dismiss();
                    SettingSimRingActivity.this.mProgressDialog = null;

                    // On error the message is shown, and refresh() replaces the cached value with
                    // the server's.
                    if (result != null)
                    {
                        Log.d(TAG,"error changing srp incoming calls: " + result);
                        View view = SettingSimRingActivity.this.findViewById(android.R.id.content);
                        if (view != null)
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();

                        // reset values to reflect cache
                        SettingSimRingActivity.this.refresh();
                    }
                }
            }.execute(new String[]{ "Simultaneous Ring Personal" });
        }
    }
}
