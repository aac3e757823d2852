/*
 * Shows the user's call history from the BroadWorks server as a list and dials an entry when it is
 * tapped. The records live in the BroadWorks singleton's mCalllogs; updatelistview copies them
 * into the local mCalllog list, which backs LogEntryAdapter, and then tells the adapter to redraw.
 * A fetch starts on resume and from the refresh menu item. Broadcasts received while the fragment
 * is in the foreground rebuild the list, close any progress dialog, and show errors in a Snackbar.
 * When native dialing is on, a tap first needs the CALL_PHONE permission.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CallLog;

import java.util.ArrayList;
import java.util.List;

public class CalllogFragment extends ListFragment
{
    static String TAG = "ccbw.CalllogFragment";

    /**
     * Dismissed and cleared in onResume, and again when a BroadcastFromCalls intent arrives.
     */
    ProgressDialog mProgressDialog = null;

    /**
     * The adapter's backing list. It is created in onCreateView and refilled in place by
     * updatelistview, so the adapter and this field must keep sharing the same instance.
     */
    private List<LogEntry> mCalllog;
    private View mView;
    private boolean mIsVisibleToUser = false;
    private BaseAdapter adapter;

    /**
     * Must match the check in onRequestPermissionsResult, which ignores results carrying any other
     * request code.
     */
    private static int kRequestCode_askPermissions = 10;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint(),  isVisibleToUser: " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        // Rebuilds only while the fragment is attached, so a page that becomes visible in a pager
        // shows current data without waiting for the next broadcast.
        if (isAdded()  &&  isVisibleToUser) {
            updatelistview();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        mView = inflater.inflate(R.layout.calllog_fragment, container, false);

        getActivity().getResources();

        // Built before setListAdapter so the adapter holds this exact list; updatelistview later
        // clears and refills it rather than replacing it.
        mCalllog = new ArrayList<>();
        adapter = new LogEntryAdapter(getActivity(), mCalllog);
        setListAdapter(adapter);

        setHasOptionsMenu(true);    // add onCreateOptionsMenu(), so menu is inflated into the ActionBar
        return mView;
    }

    @Override
    public void onResume(){
        super.onResume();   // Always call the superclass method first

        Log.d(TAG, "onResume: ");

        // Fills the list at once from whatever BroadWorks already holds, before the fresh server
        // fetch below has returned.
        updatelistview();

        // register BroadcastReceiver in onResume(), unregister in onPause()
        IntentFilter filter = new IntentFilter("BroadcastFromCalls");
        filter.addAction("BroadcastFromBroadWorks");
        filter.addAction("BroadcastFromXSIEvents");
        // Paired with the unregister in onPause. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay in these matching
        // lifecycle methods.
        getActivity().registerReceiver(updateReceiver, filter);

        // Clears any progress dialog left over from before the pause, because its closing
        // broadcast may have arrived while the receiver was unregistered.
        if (mProgressDialog != null  &&  mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;

        // Fetches from the server only when the "Basic Call Logs" service is assigned. A null
        // callback means the results arrive through the broadcasts handled by updateReceiver.
        if (BroadWorks.getInstance(getContext()).isAssigned("Basic Call Logs")) {
            // fetch call logs from server
            BroadWorks.getInstance(getContext()).getCallLogs(null);
        }
    }

    @Override
    public void onPause(){
        super.onPause();  // Always call the superclass method first
        getActivity().unregisterReceiver(updateReceiver);   // listen only when in foreground
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes mCalllog directly, because that same list backs the adapter.
        LogEntry logEntry = mCalllog.get(position);

        Log.d(TAG, "onListItemClick: " + logEntry.name + ", " + logEntry.number + ", dialstring: " + logEntry.dialstring);
        // Entries whose dialstring is null or not dialable are only logged, and no call is placed.
        if (logEntry.dialstring != null  &&  Util.isDialable(logEntry.dialstring)) {
            if (Calls.getInstance().useNativeDialing()) {
                // The runtime permission is needed only for native dialing; other call paths go
                // straight to Calls.call.
                if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    // result arrives in onRequestPermissionsResult()
                    final String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
                    requestPermissions(permissions, kRequestCode_askPermissions);
                    Log.d(TAG, "onListItemClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
                    // Returns without dialing, and a grant in onRequestPermissionsResult does not
                    // place the call either, so the entry has to be tapped again.
                    return;
                }
            }
            Calls.getInstance().call(logEntry.dialstring, getContext());
        }
        else {
            Log.d(TAG, "onListItemClick(), isDialable() says no for dialstring: " + logEntry.dialstring);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == kRequestCode_askPermissions) {
            // Walks the permissions and grantResults arrays in step by index. Only a denied
            // CALL_PHONE triggers a message, and a grant does nothing here.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.CALL_PHONE)  &&  grantResult != PackageManager.PERMISSION_GRANTED) {
                    View view = getActivity().findViewById(android.R.id.content);
                    if (view != null) {
                        Snackbar snackbar = Snackbar.make(view, R.string.dialing_not_permitted, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
            }
        }
    }

    public void updateProgressBar() {

        // Skips all work while the fragment is not visible, because the views may not exist.
        if (!isVisible()) {
            return;
        }
        Log.d(TAG, "updateProgressBar()");

        ProgressBar progressBar = null;
        TextView progressText = null;
        TextView empty_text = null;

        if (mView != null) {
            progressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
            progressText = (TextView) mView.findViewById(R.id.progressBar_text);
            empty_text = (TextView) mView.findViewById(R.id.empty_text);
        }

        // Stops if any of the three views is missing from the inflated layout, so the code below
        // never touches a null view.
        if (progressBar == null  ||  empty_text == null  ||  progressText == null) {
            return;
        }
        // The progress bar and its text are always hidden here, so after this method only the
        // empty-state text can still show.
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        // An unassigned service takes precedence: the "not assigned" text shows even if old
        // entries remain in mCalllogs.
        if (! BroadWorks.getInstance(getContext()).isAssigned("Basic Call Logs")) {
            empty_text.setVisibility(View.VISIBLE);
            empty_text.setText(R.string.calllog_fragment_not_assigned);
            return;
        }

        // Checks the BroadWorks source list, not mCalllog, so records of an unknown type still
        // count as content even though they are never shown.
        if (BroadWorks.getInstance(getContext()).mCalllogs.size() == 0) {
            empty_text.setVisibility(View.VISIBLE);
            empty_text.setText(R.string.calllog_fragment_empty);
        }
        else {
            empty_text.setVisibility(View.GONE);
        }
    }

    // triggered by the refresh menu item
    //
    void refresh() {
        // Refreshes the empty-state text first, then rebuilds the list only once the server call
        // reports back through the callback. The error passed to done is not looked at here.
        updateProgressBar();
        if (BroadWorks.getInstance(getContext()).isAssigned("Basic Call Logs")) {
            BroadWorks.getInstance(getContext()).getCallLogs(new BroadWorks.DoneCallback() {
                @Override
                public void done(String error) {
                    updatelistview();
                }
            });
        }
    }

    // Rebuilds the list entries from the call logs held by BroadWorks
    //
    public void updatelistview()
    {
        // Calls updateProgressBar before the context check below, and that method returns early on
        // its own when the fragment is not visible.
        updateProgressBar();

        List<CallLog.Entry> callLogs = BroadWorks.getInstance(getContext()).mCalllogs;

        // Bails out when the fragment is detached, because the icon lookups below need a context.
        if (getActivity() == null  ||  getActivity().getResources() == null  ||  getContext() == null) {
            Log.d(TAG, "updatelistview() aborted - could not getRessources()");
            return;
        }
        getActivity().getResources();

        // Clears the list and then refills it in the same instance, so the adapter picks up the
        // change through notifyDataSetChanged.
        mCalllog.clear();

        for (int i = 0; i < callLogs.size(); i++) {
            CallLog.Entry callLog = callLogs.get(i);

            // Maps each type to its icon. Records whose type is not "placed", "received" or
            // "missed" are dropped, so mCalllog can end up shorter than mCalllogs.
            if (callLog.type.equals("placed")) {
                mCalllog.add(new LogEntry(
                        ContextCompat.getDrawable(getContext(), R.drawable.ic_call_made_black_24dp),
                        callLog.name,
                        callLog.phoneNumber,
                        DateTimeUtils.formatTimestamp(callLog.time),
                        callLog.dialstring));
            }
            else if (callLog.type.equals("received")) {
                mCalllog.add(new LogEntry(
                        ContextCompat.getDrawable(getContext(), R.drawable.ic_call_received_black_24dp),
                        callLog.name,
                        callLog.phoneNumber,
                        DateTimeUtils.formatTimestamp(callLog.time),
                        callLog.dialstring));
            }
            else if (callLog.type.equals("missed")) {
                mCalllog.add(new LogEntry(
                        ContextCompat.getDrawable(getContext(), R.drawable.ic_call_missed_black_24dp),
                        callLog.name,
                        callLog.phoneNumber,
                        DateTimeUtils.formatTimestamp(callLog.time),
                        callLog.dialstring));
            }
        }
        Log.d(TAG, "updatelistview(), mCalllog.size():" + mCalllog.size());
        // Must run after the list is rebuilt; without it the ListView keeps drawing the old rows.
        adapter.notifyDataSetChanged();

    } // updatelistview()


    /**
     * One display row. The constructor may swap the server's name and number for a contact-book
     * name, or show the number alone.
     */
    public class LogEntry {
        public final Drawable icon;
        public final String name;
        public final String number;
        public final String timestamp;
        public final String dialstring;

        public LogEntry(Drawable icon, String name, String number, String timestamp, String dialstring) {
            this.icon = icon;
            this.timestamp = timestamp;
            this.dialstring = dialstring;



            // if remote party name not returned by BW, take from then local Android Address Book

            boolean try_to_get_name_from_contactbook = false;

            // Falls back to the contact book only when both values are non-null and the name is
            // "Unavailable" or contains the number. For example, name "Ann 1001" with number
            // "1001" qualifies, but name "Ann" does not.
            if (number != null  &&  name != null) {
                if (name.equals("Unavailable")) {
                    try_to_get_name_from_contactbook = true;
                }
                else {
                    if (name.contains(number)) {
                        // BW sometimes returns the number as part of the name
                        try_to_get_name_from_contactbook = true;
                    }
                }
            }

            String contact_name = null;
            if (try_to_get_name_from_contactbook) {
                // Without READ_CONTACTS no lookup is made, and contact_name stays null.
                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    // note: can return null if not found
                    contact_name = ContactUtil.getInstance().findContactName(getContext(), number);
                }
            }
            // Three outcomes. With a contact found, the row shows that name above the number. If a
            // lookup was wanted but found nothing, or was not allowed, the number moves into the
            // name field and the number line is null. Otherwise the server's name and number are
            // kept. So "Unavailable" with "1001" and no match gives name "1001" and number null.
            if (contact_name != null) {
                this.name = contact_name;
                this.number = number;
            }
            else if (try_to_get_name_from_contactbook) {
                // no contact found, show the number alone
                this.name = number;
                this.number = null;
            }
            else {
                this.name = name;
                this.number = number;
            }
        }
    }

    // cached layout views, to be used by ArrayAdapter
    private static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView number;
        TextView timestamp;
    }

    /**
     * Binds LogEntry rows to R.layout.calllog_fragment_row, using a ViewHolder kept in each row's
     * tag to avoid repeated findViewById calls.
     */
    public class LogEntryAdapter extends ArrayAdapter<LogEntry> {
        public LogEntryAdapter(Context context, List<LogEntry> logEntries) {
            super(context, R.layout.calllog_fragment_row, logEntries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            LogEntry entry = getItem(position);
            ViewHolder viewHolder; // view lookup cache stored in tag

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView != null  &&  convertView.getId() == R.layout.calllog_fragment_row) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.calllog_fragment_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.calllog_fragment_row_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.calllog_fragment_row_name);
                viewHolder.number = (TextView) convertView.findViewById(R.id.calllog_fragment_row_number);
                viewHolder.timestamp = (TextView) convertView.findViewById(R.id.calllog_fragment_row_timestamp);
                convertView.setTag(viewHolder);
            }

            // Populate the data into the template view using the data object
            viewHolder.icon.setImageDrawable(entry.icon);
            viewHolder.name.setText(entry.name);
            // For a contact-book miss, number is null, so this line's text is cleared.
            viewHolder.number.setText(entry.number);
            viewHolder.timestamp.setText(entry.timestamp);

            // Return the completed view to render on screen
            return convertView;
        }
    }



    // create menu items
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before adding the refresh menu to it.
        if (menu != null) {
            menu.clear();
        }
        inflater.inflate(R.menu.refresh, menu);
    }

    @Override   // respond to menu item selection
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow in the action bar acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected(), home pressed");
            getActivity().onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_refresh) {
            refresh();
            Log.d(TAG, "onOptionsItemSelected: refresh");
            return true;
        }
        else {
            Log.d(TAG, "onOptionsItemSelected: something else than refresh: " + item.getItemId());
            return super.onOptionsItemSelected(item);
        }
    }


    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                       broadcast listening handling
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            String action = intent.getAction();
            String eventType = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");    // our user ID ("username")

            // A BroadWorks broadcast always rebuilds the list, whatever its event or user.
            if ("BroadcastFromBroadWorks".equals(action)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + userId + ", error: " + error);
                updatelistview();
            }
            if ("BroadcastFromXSIEvents".equals(action)) {    // xsiEvent arrived
                // XSI events rebuild the list only for the "kEventType_cc" type or when the
                // event's userId equals the configured username. Because the username sits on the
                // left of equals, a null userId simply fails the match.
                if ("kEventType_cc".equals(eventType)  ||  Preferences.getInstance().getUsername().equals(userId)) {
                    Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + userId + ", error: " + error);
                    updatelistview();
                }
            }

            // Shows an error for every action except BroadcastFromCalls, which shows its own
            // further down. A null, empty or "OK" error shows nothing.
            if (error != null  &&  error.length() > 0  &&  ! error.equals("OK")  &&  ! "BroadcastFromCalls".equals(action)) {
                View view = getActivity().findViewById(android.R.id.content);
                if (view != null) {
                    Snackbar snackbar = Snackbar.make(view, error, Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }

            // A call-related broadcast closes the progress dialog, rebuilds the list, and then
            // shows its error, if any, under the same non-empty, not "OK" rule.
            if ("BroadcastFromCalls".equals(action)) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                updatelistview();

                if (error != null  &&  error.length() > 0  &&  ! error.equals("OK")) {
                    View view = getActivity().findViewById(android.R.id.content);
                    if (view != null) {
                        Snackbar snackbar = Snackbar.make(view, error, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
            }
        }
    };



} // CalllogFragment
