/*
 * Shows and edits the BroadWorks Anywhere settings held in
 * BroadworksSettings.getInstance().mAnywhere: two alert-all-locations switches and a list of
 * locations. Each resume redraws the screen from that shared model and then starts refresh(),
 * which fetches the service with XSIActionsGetTask and redraws when done. Flipping a switch writes
 * the new value into the model and sends it with XSIActionsWriteSettingsTask; an error result is
 * shown in a snackbar and triggers another refresh. Tapping a location row or the add action opens
 * SettingAnywhereEditLocationActivity, with or without the row position.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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

public class SettingAnywhereActivity  extends CCBWActivity implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener {
    /**
     * Assigned to the base class's TAG in onCreate so the base class's logging uses this name.
     */
    String TAG = "ccbw.SettingAnywhereActivity";
    /**
     * Holds the activity so the progress dialog in refresh can be created with it as Context.
     */
    Context mContext = null;
    boolean mSwitchIsInitialized = false;
    /**
     * Phone numbers of the locations, one per row in model order; cleared and refilled by each
     * update_view.
     */
    ArrayList<String> mAnywhereLocations = null;
    List<String> mLocationNames = null;
    ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.setting_anywhere);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_broadworks_anywhere);

        TextView notice = (TextView)findViewById(R.id.account_copyright_notice);
        if (notice != null) {
            notice.setText(Preferences.getInstance().getAppName());
        }

        // Created empty here because update_view clears it before filling it.
        mAnywhereLocations = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Redraws on every resume and reloads the locations, so edits made in the location editor
        // (a new one included) show up on return.
        update_view();
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        // Both the refresh and add menus are inflated into the same bar.
        getMenuInflater().inflate(R.menu.add, menu);
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        if (item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected, refresh");
            refresh();
            return true;
        } else if (item.getItemId() == R.id.action_add) {
            Log.d(TAG, "onOptionsItemSelected, add");
            Intent intent = new Intent(this, SettingAnywhereEditLocationActivity.class);
            startActivity(intent);
            return true;
        } else {
            Log.d(TAG, "onOptionsItemSelected: item.getItemId(): " + item.getItemId());
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Redraws both switches and the location list from the model; runs on each resume and after
     * each completed refresh.
     */
    void update_view() {
        {
            Switch alertAllLocationsForClickToDialCallsSwitch = (Switch)findViewById(R.id.settings_anywhere_alertAllLocationsForClickToDialCalls_switch);
            if (alertAllLocationsForClickToDialCallsSwitch != null) {
                // The listener is removed before setChecked and put back after, so loading the
                // model value does not fire onCheckedChanged and send a needless write.
                alertAllLocationsForClickToDialCallsSwitch.setOnCheckedChangeListener(null);
                alertAllLocationsForClickToDialCallsSwitch.setChecked(BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForClickToDialCalls);
                alertAllLocationsForClickToDialCallsSwitch.setOnCheckedChangeListener(this);
            }
        }
        {
            Switch alertAllLocationsForGroupPagingCallsSwitch = (Switch)findViewById(R.id.settings_anywhere_alertAllLocationsForGroupPagingCalls_switch);
            if (alertAllLocationsForGroupPagingCallsSwitch != null) {
                alertAllLocationsForGroupPagingCallsSwitch.setOnCheckedChangeListener(null);
                alertAllLocationsForGroupPagingCallsSwitch.setChecked(BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForGroupPagingCalls);
                alertAllLocationsForGroupPagingCallsSwitch.setOnCheckedChangeListener(this);
            }
        }
        {
            // Rebuilt from scratch so that locations removed from the model also disappear from
            // the list.
            mAnywhereLocations.clear();
            if (BroadworksSettings.getInstance().mAnywhere != null && BroadworksSettings.getInstance().mAnywhere.locations != null) {
                for (int i = 0; i < BroadworksSettings.getInstance().mAnywhere.locations.size(); i++) {
                    mAnywhereLocations.add(BroadworksSettings.getInstance().mAnywhere.locations.get(i).phoneNumber);
                }
            }
            // With at least one location each row uses the two-line platform layout; with none, a
            // single row shows the empty message.
            if (mAnywhereLocations.size() > 0) {
                mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mAnywhereLocations) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View rowView = super.getView(position, convertView, parent);
                        BroadworksAnywhereLocation mAnywhereLocation = BroadworksSettings.getInstance().mAnywhere.locations.get(position);
                        if (BroadworksSettings.getInstance().mAnywhere != null
                                && BroadworksSettings.getInstance().mAnywhere.locations != null
                                && position < BroadworksSettings.getInstance().mAnywhere.locations.size()) {
                            mAnywhereLocation = BroadworksSettings.getInstance().mAnywhere.locations.get(position);
                        }
                        if (mAnywhereLocation != null) {
                            String text = (mAnywhereLocation.active ? getString(R.string.on) : getString(R.string.off));
                            TextView textView1 = (TextView) rowView.findViewById(android.R.id.text1);
                            TextView textView2 = (TextView) rowView.findViewById(android.R.id.text2);
                            // Example: an active location with description "Office" and number
                            // 1234 shows "Office" on top and the on text followed by ", 1234"
                            // below; with no description the number goes on top and the lower line
                            // is only the on or off text.
                            if (mAnywhereLocation.description != null && mAnywhereLocation.description.length() > 0) {
                                textView1.setText(mAnywhereLocation.description);
                                text += ", " + mAnywhereLocation.phoneNumber;
                            } else {
                                textView1.setText(mAnywhereLocation.phoneNumber);
                            }
                            textView2.setText(text);
                            textView2.setTextColor(Color.DKGRAY);
                        }
                        return rowView;
                    }
                };
            }
            else {
                // The empty case is a one-item array whose only entry is the empty-list message.
                mAdapter = new ArrayAdapter<String>(this, R.layout.setting_simring_emptynumber_row, new String[] { getString(R.string.settings_anywhere_locations_empty) });
            }
            ListView listView = (ListView) findViewById(R.id.settings_anywhere_location_list);
            if (listView != null) {
                listView.setAdapter(mAdapter);
                // The activity handles row taps itself through onItemClick.
                listView.setOnItemClickListener(this);
            }
        }
    }

    @Override
    void refresh() {
        super.refresh();
        String message = getString(R.string.refreshing);
        mProgressDialog = ProgressDialog.show(mContext, null, message, true);
        XSIActionsGetTask task = new XSIActionsGetTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);
                // The dialog is dismissed only if still showing, and the field is then nulled so
                // later checks see no open dialog.
                if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
                update_view();
            }
        };
        // The same service name is passed to the write task in onCheckedChanged.
        String[] args = { "BroadWorks Anywhere" };
        task.execute(args);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "Listview, onItemClick: " + position);
        Intent intent = new Intent(this, SettingAnywhereEditLocationActivity.class);
        // The extra is the row position, which equals the location's index in mAnywhere.locations
        // because the rows are added in that order.
        intent.putExtra("BroadWorksAnywhereLocation", position);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean send_xsi_action = false;

        if (buttonView.getId() == R.id.settings_anywhere_alertAllLocationsForClickToDialCalls_switch) {
            if (isChecked != BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForClickToDialCalls) {
                BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForClickToDialCalls = isChecked;
                send_xsi_action = true;
            }
            Log.d(TAG, "onCheckedChanged(), alertAllLocationsForClickToDialCalls for " + "BroadWorks Anywhere" + " changed to: " + isChecked);
        }
        if (buttonView.getId() == R.id.settings_anywhere_alertAllLocationsForGroupPagingCalls_switch) {
            if (isChecked != BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForGroupPagingCalls) {
                BroadworksSettings.getInstance().mAnywhere.alertAllLocationsForGroupPagingCalls = isChecked;
                send_xsi_action = true;
            }
            Log.d(TAG, "onCheckedChanged(), alertAllLocationsForGroupPagingCalls for " + "BroadWorks Anywhere" + " changed to: " + isChecked);
        }
        String message = getString(R.string.progress_updating_anywhere);

        // The model already holds the new value when this write starts.
        if (send_xsi_action == true) {
            mProgressDialog = ProgressDialog.show(this, null, message, true);

            XSIActionsWriteSettingsTask task = new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
                        mProgressDialog.dismiss();
                    }
                    mProgressDialog = null;
                    // A non-null result is treated as an error message: it is shown in a long
                    // snackbar on the content view, and refresh() reloads the service and redraws
                    // the switches from the model. A null result leaves the screen as it is.
                    if (result != null)
                    {
                        Log.d(TAG, "error changing anywhere: " + result);

                        View view = findViewById(android.R.id.content);
                        if (view != null) {
                            Snackbar snackbar = Snackbar.make(view, result, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }

                        refresh();
                    }
                }
            };
            String[] args = { "BroadWorks Anywhere" };
            task.execute(args);
        }
    }
}
