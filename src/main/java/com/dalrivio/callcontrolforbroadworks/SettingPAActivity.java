/*
 * Shows and edits the signed-in user's Personal Assistant settings: a presence row read from the
 * local database, an attendant number field, two switches, a list of exclusion numbers and a list
 * of call-to-number switches. update_view rebuilds every widget from the shared settings objects,
 * and it runs from onResume, from the broadcast receiver and after each server round trip. User
 * changes are written into the shared settings objects first; write_pa or
 * write_pa_assigned_numbers then sends them in a background task while a progress dialog is shown.
 * On error the message goes to a snackbar and refresh() reloads from the server; on success the
 * view is rebuilt from the local values. The receiver is registered only between onResume and
 * onPause.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the listener for switch toggles, list taps and the attendant field's
 * editor action, so each handler tells its sources apart by view id, tag or adapter identity.
 */
public class SettingPAActivity extends CCBWActivity
        implements
        CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener {

    /**
     * Copied into the base class's TAG in onCreate so logging there uses this screen's tag.
     */
    String TAG = "ccbw.SettingPAActivity";
    Context mContext = null;
    boolean mSpinnerIsInitialized = false;
    boolean mSwitchIsInitialized = false;

    /**
     * Refilled from the shared exclusion list on each update_view; its size decides between the
     * real adapter and the placeholder, and sets the list height.
     */
    ArrayList<String> mExclusionNumberList = null;
    /**
     * onItemClick matches taps by comparing against this exact instance, so update_view stores
     * each new adapter here before handing it to the list view.
     */
    ArrayAdapter<String> mExclusionNumberListAdapter;

    ArrayList<BroadWorksPersonalAssistantCallToNumber> mCallToNumbers = null;
    /**
     * Set to null when there are no call-to-numbers, so the placeholder adapter shown instead can
     * never match it in onItemClick.
     */
    ArrayAdapter<BroadWorksPersonalAssistantCallToNumber> mCallToNumbersAdapter;

    List<String> in = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already has this tag while its own onCreate
        // runs.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        // Kept for anonymous listeners and tasks, where this refers to the inner object rather
        // than the activity.
        mContext = this;

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_pa);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_personal_assistant);

        TextView account_copyright_notice = (TextView) findViewById(R.id.account_copyright_notice);
        if (account_copyright_notice != null) {
            account_copyright_notice.setText(Preferences.getInstance().getAppName());
        }

        // Must exist before onResume's first update_view, which calls clear() on it.
        mExclusionNumberList = new ArrayList<String>();
        mCallToNumbers = new ArrayList<BroadWorksPersonalAssistantCallToNumber>();

        View presence_row = findViewById(R.id.contactdetail_fragment_presence_row);
        if (presence_row != null) {
            // Opens the presence editor only once the database holds presence for the signed-in
            // user; otherwise it shows a refreshing snackbar and stays on this screen.
            presence_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick(presence_row)");
                    DirectoryDetails details = CCBWDatabase.getInstance(mContext).detailsDao().getDetailsFor(Preferences.getInstance().getUsername());
                    if (details == null || details.pa_presence == null) {
                        View v1 = findViewById(android.R.id.content);
                        if (v1 != null) {
                            Snackbar.make(v1, R.string.refreshing, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Intent intent = new Intent(mContext, SettingPAPresenceActivity.class);
                        startActivity(intent);
                    }
                }
            });
            // Focus starts on the presence row; the update_view that onResume runs afterwards
            // moves it to the exclusion list.
            presence_row.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        update_view();
        // Listens for both event and action broadcasts; the receiver narrows them down. The view
        // is updated from cached data before registering.
        IntentFilter ifilter = new IntentFilter("BroadcastFromXSIEvents");
        ifilter.addAction("BroadcastFromXSIActions");
        registerReceiver(updateReceiver, ifilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        unregisterReceiver(updateReceiver);
    }

    /**
     * Each matching broadcast triggers a full update_view; the extras serve only for filtering and
     * logging.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            String intent_action = intent.getAction();
            String event = intent.getStringExtra("EventType");
            String eventData = intent.getStringExtra("eventData");
            String userId = intent.getStringExtra("userId");
            // Action broadcasts are only acted on for Personal Assistant data, and event broadcasts
            // only for the signed-in user. Putting the constant first keeps a missing action or
            // extra from throwing here.
            if ("BroadcastFromXSIActions".equals(intent_action) &&
                    "Personal Assistant".equals(eventData)) {
                Log.d(TAG, "updateReceiver, " + intent_action + ", event: " + event + ", userId: " + userId + ", error: " + error);
                update_view();
            }

            if ("BroadcastFromXSIEvents".equals(intent_action) &&
                Preferences.getInstance().getUsername().equals(userId)) {
                Log.d(TAG, "updateReceiver, " + intent_action + ", event: " + event + ", userId: " + userId + ", error: " + error);
                update_view();
            }
        }
    };

    /**
     * Inflates two menu resources into the same menu, giving both a refresh entry and an add
     * entry.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        getMenuInflater().inflate(R.menu.add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the refresh and add items; any other item, such as home/up, is left to
        // the base class.
        boolean consumed = true;
        if (item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected, refresh");
            refresh();
        } else if (item.getItemId() == R.id.action_add) {
            Log.d(TAG, "onOptionsItemSelected, add");
            // Started without the "BroadWorksPAExclusion" index extra that onItemClick adds for an
            // existing row.
            Intent intent = new Intent(this, SettingPAEditExceptionActivity.class);
            startActivity(intent);
        } else {
            Log.d(TAG, "onOptionsItemSelected: item.getItemId(): " + item.getItemId());
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Reads from three sources: the database row for presence, the settings singleton for the
     * attendant field and switches, and the static lists for exclusions and call-to-numbers. It
     * can run repeatedly because adapters are rebuilt and switch listeners are detached during
     * programmatic updates.
     */
    void update_view() {
        DirectoryDetails details = CCBWDatabase.getInstance(mContext).detailsDao().getDetailsFor(Preferences.getInstance().getUsername());
        TextView details_row_value = (TextView) findViewById(R.id.contactdetail_fragment_presence_row_details);
        TextView status_row_text = (TextView) findViewById(R.id.contactdetail_fragment_presence_row_status);
        ImageView icon = (ImageView) findViewById((R.id.contactdetail_fragment_presence_row_icon));

        // With no row or no presence, the three presence widgets keep whatever they showed before.
        if (details != null && details.pa_presence != null) {
            Log.d(TAG, "update_view: presence: " + details.pa_presence + ", getAvailableInString(): " + DateTimeUtils.getAvailableInString(details.pa_expirationTime));
            status_row_text.setText(Translator.getInstance().getPresenceString(details.pa_presence));
            details_row_value.setText(DateTimeUtils.getAvailableInString(details.pa_expirationTime));
            // Only the value "None" shows the available icon; every other presence value shows the
            // unavailable one.
            if (details.pa_presence.equals("None")) {
                icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_available_yes));
            } else {
                icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_available_no));
            }
        }

        // The attendant field and both switches are left untouched until the Personal Assistant
        // settings have been loaded.
        if (BroadworksSettings.getInstance().mPersonalAssistant != null) {
            EditText attendantNumber = (EditText) findViewById(R.id.settings_pa_attendantNumber);
            if (attendantNumber != null) {
                /*
                    By having set OnKeyListener & OnFocusChangeListener to null, we prevent
                    that when programmatically updating the text, the listeners toss the event to
                    the handler.
                 */
                attendantNumber.setOnKeyListener(null);
                attendantNumber.setOnFocusChangeListener(null);
                attendantNumber.setText(BroadworksSettings.getInstance().mPersonalAssistant.attendantNumber);
                // Only this listener is reattached, so writes from the field happen on the
                // keyboard's done action.
                attendantNumber.setOnEditorActionListener(this);
            }

            Switch ringSplash = (Switch) findViewById(R.id.settings_pa_ringSplash_switch);
            if (ringSplash != null) {
                // Detached before setChecked so the programmatic change does not reach
                // onCheckedChanged and start a server write, then reattached.
                ringSplash.setOnCheckedChangeListener(null);
                ringSplash.setChecked(BroadworksSettings.getInstance().mPersonalAssistant.ringSplash);
                ringSplash.setOnCheckedChangeListener(this);
            }

            Switch transferToAttendant = (Switch) findViewById(R.id.settings_pa_TransferToAttendant_switch);
            if (transferToAttendant != null) {
                // Same detach, set, reattach order as the ring splash switch, for the same reason.
                transferToAttendant.setOnCheckedChangeListener(null);
                transferToAttendant.setChecked(BroadworksSettings.getInstance().mPersonalAssistant.enableTransferToAttendant);
                transferToAttendant.setOnCheckedChangeListener(this);
            }
        }

        // Cleared first so repeated calls do not append duplicates.
        mExclusionNumberList.clear();
        if (BroadworksSettings.mPersonalAssistantExclusionNumberList != null && BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList != null) {
            for (int i = 0; i < BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.size(); i++) {
                // Only the number goes into the backing list; getView below fetches the full entry
                // by the same index to add its description.
                mExclusionNumberList.add(BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.get(i).number);
            }
        }
        if (mExclusionNumberList.size() > 0) {
            mExclusionNumberListAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1,
                    mExclusionNumberList) {
                // Relies on the backing list having been copied in the same order as the static
                // list. The index check guards against the static list shrinking after the copy.
                // Example: description "Reception" and number "1001" give "Reception (1001)"; an
                // empty or null description gives just "1001".
                public View getView(int index, View convertView, ViewGroup parent) {
                    View view = super.getView(index, convertView, parent);
                    BroadWorksPersonalAssistantExclusionNumberEntry exclude_entry = null;
                    if (BroadworksSettings.mPersonalAssistantExclusionNumberList != null && BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList != null) {
                        if (index < BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.size()) {
                            exclude_entry = BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.get(index);
                        }
                    }
                    if (exclude_entry != null) {
                        String display_entry = "";
                        if (exclude_entry.description != null && exclude_entry.description.length() != 0) {
                            display_entry = exclude_entry.description + " (" + exclude_entry.number + ")";
                        } else {
                            display_entry = exclude_entry.number;
                        }
                        TextView textView = (TextView) view.findViewById(android.R.id.text1);
                        textView.setText(display_entry);
                    }
                    return view;
                }
            };
        } else {
            // A single placeholder row with the empty-list text, laid out with its own row layout.
            mExclusionNumberListAdapter = new ArrayAdapter<>(this,
                    R.layout.setting_pa_emptynumber_row,
                    new String[]{getString(R.string.settings_pa_emptynumber_row)});
        }
        ListView listView = (ListView) findViewById(R.id.settings_pa_ExclusionNumberList);
        if (listView != null) {
            listView.setAdapter(mExclusionNumberListAdapter);
            listView.setOnItemClickListener(this);
            listView.requestFocus();
            // Sizes for at least one row: 0 or 1 numbers give 1 row, 3 numbers give 3 rows.
            setListViewHeightBasedOnChildren(listView, mExclusionNumberList.size() > 1 ? mExclusionNumberList.size() : 1);
        }

        ListView availableCallToNumbersListView = (ListView) findViewById(R.id.settings_pa_callToNumbers);
        if (BroadworksSettings.mPersonalAssistantAvailableCallToNumbers != null
                && BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers != null
                && BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.size() > 0) {
            // The adapter gets the static list itself, so its rows, onItemClick and
            // onCheckedChanged all index into the same list.
            mCallToNumbersAdapter = new CallToNumberAdapter(this, BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers);
            availableCallToNumbersListView.setAdapter(mCallToNumbersAdapter);
            setListViewHeightBasedOnChildren(availableCallToNumbersListView, BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.size());
        } else {
            ArrayAdapter<String> emptyCallToNumberListAdapter;
            emptyCallToNumberListAdapter = new ArrayAdapter<>(this,
                    R.layout.setting_pa_emptynumber_row,
                    new String[]{getString(R.string.settings_pa_empty_calltonumbers)});
            availableCallToNumbersListView.setAdapter(emptyCallToNumberListAdapter);
            mCallToNumbersAdapter = null;
            // The placeholder always occupies one row's height.
            setListViewHeightBasedOnChildren(availableCallToNumbersListView, 1);
        }
        // Set in both cases; a tap on the placeholder matches neither stored adapter and falls to
        // onItemClick's logging branch.
        availableCallToNumbersListView.setOnItemClickListener(this);
    }

    @Override
    void refresh() {
        super.refresh();
        // The indeterminate dialog is stored in the shared field, so the task's completion can
        // close it.
        mProgressDialog = ProgressDialog.show(mContext, null,
                getString(R.string.refreshing), true);
        // Fetches the Personal Assistant service in the background. onPostExecute runs on the UI
        // thread and closes the dialog and rebuilds the view whatever the result.
        new XSIActionsGetTask() {
            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);
                Log.d(TAG, "onPostExecute()" + ", result for getSettingsFromCacheFor(" + mService + "): " + result);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Cleared so later checks cannot dismiss a dialog that is already gone.
                mProgressDialog = null;
                update_view();
            }
        }.execute("Personal Assistant");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
        if (adapterView.getAdapter() == mExclusionNumberListAdapter) {
            Log.d(TAG, "ExclusionNumberList, onItemClick: " + which);
            Intent intent = new Intent(this, SettingPAEditExceptionActivity.class);
            // The tapped position is passed as the index into the exclusion list; it lines up
            // because update_view copied that list in order.
            intent.putExtra("BroadWorksPAExclusion", which);
            startActivity(intent);
        } else if (adapterView.getAdapter() == mCallToNumbersAdapter) {
            Log.d(TAG, "CallToNumbers, onItemClick: " + which);
            if (BroadworksSettings.mPersonalAssistantAvailableCallToNumbers != null &&
                BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers != null &&
                which < BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.size()) {
                // Inverts the flag in the shared list before writing; the row's switch is redrawn
                // from that list by the update_view that follows the write.
                BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(which).assigned = !BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(which).assigned;
                write_pa_assigned_numbers();
            }
        } else {
            Log.d(TAG, "Listview, onItemClick: " + which);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean state) {
        if (button.getId() == R.id.settings_pa_TransferToAttendant_switch) {
            Log.d(TAG, "CallToNumbers, onCheckedChanged: " + "enableTransferToAttendant is now " + state);
            // The new value goes into the settings before write_pa, so that write sends it.
            BroadworksSettings.getInstance().mPersonalAssistant.enableTransferToAttendant = button.isChecked();
            write_pa();
        } else if (button.getId() == R.id.settings_pa_ringSplash_switch) {
            Log.d(TAG, "CallToNumbers, onCheckedChanged: " + "ringSplash is now " + state);
            BroadworksSettings.getInstance().mPersonalAssistant.ringSplash = button.isChecked();
            write_pa();
        } else if (button.getId() == R.id.settings_pa_callToNumber_switch) {
            // The tag is the row position set in CallToNumberAdapter.getView, so it indexes the
            // static call-to-number list.
            int position = (Integer)button.getTag();
            if (BroadworksSettings.mPersonalAssistantAvailableCallToNumbers != null &&
                BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers != null &&
                position < BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.size()) {
                // Inverts the stored flag rather than copying state. The switch was drawn from
                // this flag, so one toggle gives the same result: stored false, switch turned on,
                // flag becomes true.
                BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position).assigned = !BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position).assigned;
                Log.d(TAG, "CallToNumbers, onCheckedChanged: " + BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position).type + "(" + BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position).number + ") " + state);
                write_pa_assigned_numbers();
            } else {
                Log.d(TAG, "CallToNumbers, onCheckedChanged," + " position " +position + " not a valid CallToNumber!");
            }
        }
    }

    /**
     * Writes the general Personal Assistant settings; call-to-number assignments go through
     * write_pa_assigned_numbers instead.
     */
    private void write_pa() {
        EditText attendantNumber = (EditText) findViewById(R.id.settings_pa_attendantNumber);
        // Copies the field's current text into the settings first, so each write, even one started
        // by a switch, also sends whatever is typed in the attendant field.
        if (attendantNumber != null && attendantNumber.getText() != null) {
            BroadworksSettings.mPersonalAssistant.attendantNumber =  attendantNumber.getText().toString();
        }
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_updating_pa), true);
        new XSIActionsWriteSettingsTask() {
            @Override
            protected void onPostExecute(final String error) {
                super.onPostExecute(error);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
                // On error, the message is shown and refresh() reloads from the server, replacing
                // the local change that was not saved. On success the view is rebuilt from the
                // local values.
                if (error != null) {
                    Log.d(TAG, "error changing pa: " + error);
                    View v1 = findViewById(android.R.id.content);
                    if (v1 != null) {
                        Snackbar.make(v1, error, Snackbar.LENGTH_LONG).show();
                    }
                    refresh();
                } else {
                    update_view();
                }
            }
        }.execute("Personal Assistant");
    }

    /**
     * Same dialog, error and success flow as write_pa, but it sends only the call-to-number
     * assignments and does not read the attendant field.
     */
    private void write_pa_assigned_numbers() {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_updating_pa), true);
        new XSIActionsWritePAAssignedCallToNumbersTask() {
            @Override
            protected void onPostExecute(final String error) {
                super.onPostExecute(error);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
                if (error != null) {
                    Log.d(TAG, "error changing pa: " + error);
                    View v1 = findViewById(android.R.id.content);
                    if (v1 != null) {
                        Snackbar.make(v1, error, Snackbar.LENGTH_LONG).show();
                    }
                    refresh();
                } else {
                    update_view();
                }
            }
        }.execute("Personal Assistant");
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (event != null) {
            Log.d(TAG, "onKey(), event: " + event.toString() + ", actionId: " + actionId);
        } else {
            Log.d(TAG, "onKey(), event: " + "null" + ", actionId: " + actionId);
        }
        // Only the done action triggers a write; other editor actions only log.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Log.d(TAG, "onKey(), actionId == IME_ACTION_DONE");
            write_pa();
        }
        // Returning false leaves the event unconsumed, so the keyboard's default handling for the
        // action still runs.
        return false;
    }

    /**
     * Binds each call-to-number to a row with one switch; the same row view can be reused for
     * another position, so each bind resets the tag, text, checked state and listener.
     */
    public class CallToNumberAdapter extends ArrayAdapter<BroadWorksPersonalAssistantCallToNumber> {
         public CallToNumberAdapter(Context context, List<BroadWorksPersonalAssistantCallToNumber> numbers) {
            super(context, R.layout.contactdetail_presence_row, numbers);
         }
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflates a new row only when no recycled view is passed in.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.setting_pa_calltonumber_row, parent, false);
            }

            Switch callToNumber_switch = (Switch) convertView.findViewById(R.id.settings_pa_callToNumber_switch);

            if (callToNumber_switch != null) {
                // Reads the entry from the static list by position; it is the same list that
                // update_view passed to this adapter.
                BroadWorksPersonalAssistantCallToNumber entry = BroadworksSettings.mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.get(position);
                String callToNumberDescription = Translator.getInstance().getString(entry.type);
                // When this Preferences check is true, the "Primary" and "Mobility" types get the
                // fixed and mobile labels instead of the translated type name; other types keep
                // the translation.
                if (Preferences.getInstance().isTele2HostedVoice()) {
                    if (entry.type.equals("Primary")) {
                        callToNumberDescription = getString(R.string.contactdetail_fragment_row_identity_fixed);
                    } else if (entry.type.equals("Mobility")) {
                        callToNumberDescription = getString(R.string.contactdetail_fragment_row_identity_mobile);
                    }
                }
                // Example: type label "Primary" and number "1001" give "Primary (1001)".
                callToNumberDescription += " (" + entry.number + ")";
                // Lets onCheckedChanged find this row's entry from the switch alone.
                callToNumber_switch.setTag(Integer.valueOf(position));
                callToNumber_switch.setText(callToNumberDescription);
                callToNumber_switch.setChecked(entry.assigned);
                callToNumber_switch.setOnCheckedChangeListener(SettingPAActivity.this);
            }
            return convertView;
        }
    }

    /**
     * Sets the list's height to itemcount rows, so the list shows all its rows at full height
     * rather than scrolling inside itself.
     */
    private void setListViewHeightBasedOnChildren(ListView listView, int itemcount) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null) {
            int listViewId = listView.getId();

            switch (listViewId) {
                case R.id.settings_pa_ExclusionNumberList:
                    listViewId = R.id.settings_pa_ExclusionNumberList;
                    break;

                default:
                    listViewId = -1;
            }

            // all rows are assumed to be as high as the first one
            View listItem = listAdapter.getView(0, null, listView);
            if (listItem != null) {
                // Measuring with 0 for both specs means UNSPECIFIED, which yields the row's
                // natural height.
                listItem.measure(0, 0);
                // Example: a measured height of 48 px with 8 px top and bottom padding and 3 items
                // gives (48 + 8 + 8) * 3 = 192 px.
                int totalHeight = (listItem.getMeasuredHeight() + listItem.getPaddingTop() + listItem.getPaddingBottom()) * itemcount;
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalHeight;
                listView.setLayoutParams(params);
                listView.requestLayout();
            }
        }
    }

}
