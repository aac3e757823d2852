/*
 * Settings screen where the user picks a dial method from a checkmark list and sets switches for
 * contact sync, dial assist, common and personal contact lists, group id filtering and debug
 * logging. Each switch writes its value through to the shared Preferences singleton as soon as it
 * changes. Choosing Native or Callthrough dialling, or turning on contact sync, may start a
 * runtime permission request, and onRequestPermissionsResult rolls the preference back if it is
 * denied. Between onResume and onPause a receiver takes sync progress broadcasts and redraws the
 * progress bar on the UI thread. A debug log file can be shared through a chooser as a content URI
 * attachment.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

import java.io.File;

public class SettingPreferencesActivity extends CCBWActivity
        implements AdapterView.OnItemClickListener {
    String TAG = "ccbw.SettingPreferencesActivity";
    /**
     * The two request codes let onRequestPermissionsResult tell a contacts permission answer from
     * a CALL_PHONE answer.
     */
    private final int kRequestCode_askContactsPermissions = 15;
    private final int kRequestCode_askDialPermission = 16;

    Context        mContext = null;
    boolean        mIsInitialized = false;
    /**
     * Display labels for the list rows, built in onCreate with either two or three entries; the
     * list height is also computed from its length.
     */
    String[]       mDialMethods = null;
    /**
     * Stored preference values, index-aligned with mDialMethods: row 0 is Callback, 1 is Native, 2
     * is Callthrough.
     */
    String[]       mDialMethodValues = {"Callback", "Native", "Callthrough"};
    /**
     * Index of the row that shows the checkmark; the adapter's getView compares each row position
     * against it.
     */
    int            mSelectedDialMethod = 0;
    DialMethodListdapter        mAdapter = null;

    ProgressDialog mProgressDialog = null;
    /**
     * Filled from sync broadcasts; while both are 0 the progress bar stays hidden because added
     * equals total.
     */
    int            mSyncProgress_added_contacts = 0;
    int            mSyncProgress_total_contacts = 0;

    /**
     * Posts update_sync_option to the UI thread, so background callers and the receiver can
     * refresh the views through it.
     */
    void request_update_sync_option() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update_sync_option();
            }
        });
    }

    /**
     * Binds the sync switch to the stored preference and shows or hides the progress bar; it runs
     * on every resume and after each progress broadcast, so it must be safe to call repeatedly.
     */
    void update_sync_option() {
        Switch synchronizeEnterpriseContacts_switch = (Switch) findViewById(R.id.setting_sync_enterprise_contacts_switch);
        if (synchronizeEnterpriseContacts_switch != null) {
            // On later calls the listener from an earlier call is still attached, so this
            // setChecked can fire it; the equality guard below then turns that into a no-op.
            synchronizeEnterpriseContacts_switch.setChecked(Preferences.getInstance().synchronizeEnterpriseContacts());
            synchronizeEnterpriseContacts_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "setOnCheckedChangeListener() for setting_sync_enterprise_contacts_switch - isChecked: " + isChecked);
                    // Acts only on a real change, so the programmatic setChecked calls made here
                    // and in onRequestPermissionsResult do not start or cancel a sync.
                    if (isChecked != Preferences.getInstance().synchronizeEnterpriseContacts()) {
                        Preferences.getInstance().setSynchronizeEnterpriseContacts(isChecked);
                        // The preference is saved before the permission check, so on the request
                        // path it stays on until the permission answer arrives.
                        int permissionGranted = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS);
                        if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
                            if (isChecked) {
                                ContactUtil.requestSync(mContext);
                            } else {
                                ContactUtil.cancelSync(mContext);
                                ContactUtil.removeSyncAccount(mContext);
                            }
                        }else{
                            // NOT PERMITTED                       
                            if (isChecked) {
                                Log.d(TAG, "setOnCheckedChangeListener(), user wants to synchronize but checkSelfPermission() says no for WRITE_CONTACTS");

                                boolean shouldShowRequestPermissionRationale = false;
                                shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.WRITE_CONTACTS);
                                // When Android says to show a rationale, no request dialog is
                                // opened; the preference is turned back off and a snackbar
                                // explains why.
                                if (shouldShowRequestPermissionRationale){
                                    Log.d(TAG, "setOnCheckedChangeListener(), user wants to synchronize but checkSelfPermission() says no for WRITE_CONTACTS and android is to old for a requestPermissions()");

                                    Preferences.getInstance().setSynchronizeEnterpriseContacts(false);
                                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_write_contacts_not_permitted), Snackbar.LENGTH_LONG).show();
                                }else{
                                    Log.d(TAG, "setOnCheckedChangeListener(), user wants to synchronize but checkSelfPermission() says no for WRITE_CONTACTS, so doing a requestPermissions()");

                                    // The result comes back in onRequestPermissionsResult under
                                    // kRequestCode_askContactsPermissions, which either starts the
                                    // sync or switches the preference off.
                                    ActivityCompat.requestPermissions((Activity)mContext,
                                            new String[]{Manifest.permission.WRITE_CONTACTS},
                                            kRequestCode_askContactsPermissions);
                                }
                                // update UI, because it was assumed we would get permission, but our checkSelfPermission gave us no permission!
                                request_update_sync_option();
                            } else {
                                Log.d(TAG, "setOnCheckedChangeListener(), user turned off synchronize");
                                // Do nothing
                            }
                        }
                    }
                }
            });
        }
        // Progress shows only when sync is enabled, a sync is active and added differs from total.
        // Example: 40 of 100 shows a bar at 40 with max 100; 100 of 100 hides it.
        ProgressBar synchronize_progress = (ProgressBar) findViewById(R.id.setting_sync_enterprise_contacts_progressbar);
        TextView enterprise_contacts_progresstext = (TextView) findViewById(R.id.setting_sync_enterprise_contacts_progresstext);
        if (enterprise_contacts_progresstext != null && synchronize_progress != null) {
            if (Preferences.getInstance().synchronizeEnterpriseContacts() && ContactUtil.isSyncActive(this) && (mSyncProgress_added_contacts != mSyncProgress_total_contacts)) {
                enterprise_contacts_progresstext.setVisibility(View.VISIBLE);
                synchronize_progress.setVisibility(View.VISIBLE);
                synchronize_progress.setProgress(mSyncProgress_added_contacts);
                synchronize_progress.setMax(mSyncProgress_total_contacts);
            } else {
                enterprise_contacts_progresstext.setVisibility(View.GONE);
                synchronize_progress.setVisibility(View.GONE);
            }
        }
    }

    //** override activity methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class logs under this screen's tag from its first
        // line.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        // Kept as a field so the listener classes can cast it back to Activity for the permission
        // calls.
        mContext = this;
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.setting_preferences);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.service_app_settings);


        mIsInitialized = false;

        // Dial method preference
        if (Preferences.getInstance().shouldShowCallthroughDialMethod() &&
            (BroadworksSettings.getInstance().isAssigned("BroadWorks Anywhere") ||
             BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility"))){
            // The third, Callthrough, row is offered only when the preference allows it and either
            // named service is assigned; otherwise the list has two rows.
            mDialMethods = new String[]{
                    getString(R.string.dialmethod_callback),
                    getString(R.string.dialmethod_direct),
                    getString(R.string.dialmethod_callthrough)};
        }else{
            mDialMethods = new String[]{
                    getString(R.string.dialmethod_callback),
                    getString(R.string.dialmethod_direct)};
        }
        // The adapter and mDialMethodValues share indices, so the label order here must match that
        // array.
        mAdapter = new DialMethodListdapter(this, mDialMethods);
        ListView mListView = (ListView) findViewById(android.R.id.list);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Maps the stored method to a row index; any value other than Callback or Native is
        // treated as Callthrough, index 2.
        if (Preferences.getInstance().getDialMethod().equals("Callback")) {
            mSelectedDialMethod = 0;
        } else if (Preferences.getInstance().getDialMethod().equals("Native")) {
            mSelectedDialMethod = 1;
        } else {
            mSelectedDialMethod = 2;
        }

        Switch use_dial_assist_switch = (Switch) findViewById(R.id.setting_dial_assist_switch);
        if (use_dial_assist_switch != null) {
            use_dial_assist_switch.setChecked(Preferences.getInstance().useDialAssist());
            use_dial_assist_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "setOnCheckedChangeListener() for setting_dial_assist_switch - isChecked: " + isChecked);
                    Preferences.getInstance().setUseDialAssist(isChecked);
                }
            });
        }
        TextView dial_assist_description = (TextView) findViewById(R.id.setting_dial_assist_description);
        // The description is formatted only when a profile is loaded, since it needs the profile's
        // country code.
        if (dial_assist_description != null && BroadworksSettings.profile != null) {
            dial_assist_description.setText(String.format(getString(R.string.description_for_dial_assist),BroadworksSettings.profile.countryCode));
        }

        Switch include_common_contacts_switch = (Switch) findViewById(R.id.setting_include_common_contacts_switch);
        TextView description_for_include_common_contacts = (TextView) findViewById(R.id.description_for_include_groupcommon_contacts);
        // Shown only when the preference allows it and both views exist in the layout; otherwise
        // they keep their layout visibility and get no listener.
        if (Preferences.getInstance().shouldShowIncludeCommonContacts() && include_common_contacts_switch != null && description_for_include_common_contacts != null){
            include_common_contacts_switch.setVisibility(View.VISIBLE);
            description_for_include_common_contacts.setVisibility(View.VISIBLE);
            include_common_contacts_switch.setChecked(Preferences.getInstance().shouldIncludeCommonContacts());
            include_common_contacts_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "setOnCheckedChangeListener() for setting_include_common_contacts_switch - isChecked: " + isChecked);

                    Preferences.getInstance().setShouldIncludeCommonContacts(isChecked);
                    // Turning it on asks BroadWorks for the enterprise and group common phone
                    // lists again; turning it off clears their stored rows from the database.
                    if (isChecked) {
                        // reload
                        BroadWorks.getInstance(mContext).getPhoneList("EnterpriseCommon", null);
                        BroadWorks.getInstance(mContext).getPhoneList("GroupCommon", null);
                    } else {
                        CCBWDatabase.getInstance(mContext).detailsDao().clear("EnterpriseCommon");
                        CCBWDatabase.getInstance(mContext).detailsDao().clear("GroupCommon");
                    }
                }
            });
        }

        Switch include_personal_contacts_switch = (Switch) findViewById(R.id.setting_include_personal_contacts_switch);
        TextView description_for_include_personal_contacts = (TextView) findViewById(R.id.description_for_include_personal_contacts);
        if (Preferences.getInstance().shouldShowIncludePersonalContacts() && include_personal_contacts_switch != null && description_for_include_personal_contacts != null){
            include_personal_contacts_switch.setVisibility(View.VISIBLE);
            description_for_include_personal_contacts.setVisibility(View.VISIBLE);

            include_personal_contacts_switch.setChecked(Preferences.getInstance().shouldIncludePersonalContacts());
            include_personal_contacts_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "setOnCheckedChangeListener() for setting_include_common_contacts_switch - isChecked: " + isChecked);

                    Preferences.getInstance().setShouldIncludePersonalContacts(isChecked);
                    // Same pattern for the personal list: fetch again when enabled, clear the
                    // stored rows under the Personal key when disabled.
                    if (isChecked) {
                        // reload
                        BroadWorks.getInstance(mContext).getPhoneList("Personal", null);
                    } else {
                        CCBWDatabase.getInstance(mContext).detailsDao().clear("Personal");
                    }
                }
            });
        }




        Switch enable_debug_log_switch = (Switch) findViewById(R.id.setting_debug_log_switch);
        if (enable_debug_log_switch != null) {
            enable_debug_log_switch.setChecked(Preferences.getInstance().enableDebugLogging());
            enable_debug_log_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "setOnCheckedChangeListener() for setting_debug_log_switch - isChecked: " + isChecked);
                    Preferences.getInstance().setEnableDebugLogging(isChecked);
                    // Logging is re-initialised with the application context so the new setting
                    // takes effect at once, not only after a restart.
                    Log.init(MainActivity.getAppContext(), isChecked, isChecked);

                    Button send_debug_log_button = (Button) findViewById(R.id.setting_send_debug_log_button);
                    if (send_debug_log_button != null) {
                        // The send button is shown only while debug logging is on, matching the
                        // initial state set below.
                        send_debug_log_button.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }

        Switch enable_filter_on_groupid_switch = (Switch) findViewById(R.id.setting_groupid_filter_switch);
        // The group id filter switch is bound and made visible only when isCCBW is true.
        if (enable_filter_on_groupid_switch != null && Preferences.getInstance().isCCBW()) {
            enable_filter_on_groupid_switch.setChecked(Preferences.getInstance().shouldFilterContactsOnGroupId());
            enable_filter_on_groupid_switch.setVisibility(View.VISIBLE);
            // Show the GroupId in the label
            if (BroadWorks.mProfile != null && BroadWorks.mProfile.groupId != null) {
                // When a profile with a group id is loaded, the label shows the standard text
                // followed by that id in parentheses.
                enable_filter_on_groupid_switch.setText(getText(R.string.filter_on_groupid) + " (" + BroadWorks.mProfile.groupId + ")");
            }
            enable_filter_on_groupid_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "setOnCheckedChangeListener() for setting_groupid_filter_switch - isChecked: " + isChecked);
                    Preferences.getInstance().setShouldFilterContactsOnGroupId(isChecked);
                }
            });
        }

        Button send_debug_log_button = (Button) findViewById(R.id.setting_send_debug_log_button);
        if (send_debug_log_button != null) {
            // Initial visibility follows the stored debug logging flag; the debug switch listener
            // changes it later.
            send_debug_log_button.setVisibility(Preferences.getInstance().enableDebugLogging() ? View.VISIBLE : View.GONE);
            send_debug_log_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "setOnClickListener() for setting_send_debug_log_button");
                    launchSendLogWithAttachment(getApplicationContext());
                }
            });

        }

        TextView clientNameText = (TextView) findViewById(R.id.account_copyright_notice);
        if (clientNameText != null) {
            clientNameText.setText(Preferences.getInstance().getAppName());
        }

    }

    /**
     * Handles both the progress and the finished action; extras missing from an intent default to
     * 0, which gives 0 of 0 and hides the bar.
     */
    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSyncProgress_added_contacts = intent.getIntExtra("kSyncProgress_added_contacts", 0);
            mSyncProgress_total_contacts = intent.getIntExtra("kSyncProgress_total_contacts", 0);
            Log.d(TAG, "onReceive(), action: " + intent.getAction() + " - " + mSyncProgress_added_contacts + "/" + mSyncProgress_total_contacts);
            request_update_sync_option();
        }
    };



    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // The list height is reset on each resume so every dial method row is laid out at full
        // height.
        setListViewHeightBasedOnChildren((ListView) findViewById(android.R.id.list));
        // The same receiver is registered once per action; the single unregisterReceiver in
        // onPause removes both registrations.
        registerReceiver(syncBroadcastReceiver, new IntentFilter("ACTION_SYNC_FINISHED"));
        registerReceiver(syncBroadcastReceiver, new IntentFilter("ACTION_SYNC_PROGRESS"));
        // Refreshes the switch and bar here because broadcasts sent while paused were not
        // received.
        update_sync_option();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // Pairs with the registrations in onResume; without it the receiver would stay registered
        // after the screen leaves the foreground.
        unregisterReceiver(syncBroadcastReceiver);
    }

    /**
     * Sets the list's fixed height to one measured row times the number of dial methods, so all
     * options show at once.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        DialMethodListdapter listAdapter = (DialMethodListdapter) listView.getAdapter();
        // Returns early when no adapter is set or the first row cannot be built, leaving the
        // height unchanged.
        if (listAdapter == null) return;
        View listItem = listAdapter.getView(0, null, listView);
        if (listItem == null) return;
        listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The first row is measured with unspecified specs (0 is MeasureSpec.UNSPECIFIED) and
        // multiplied by the option count. Example: a 64 px measured row, padding included, and
        // three methods give 192 px.
        int rowHeight = listItem.getMeasuredHeight();
        int totalItemsHeight = rowHeight * mDialMethods.length;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        Log.d(TAG, "setListViewHeightBasedOnChildren(), changing height from " + params.height + " to " + totalItemsHeight + " (rowHeight: " + rowHeight + ")");
        params.height = totalItemsHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
        Log.d(TAG, "setListViewHeightBasedOnChildren() done (" + params.height + ")");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // permissions and grantResults are parallel arrays; the loop logs each pair by index.
        for (int i=0; i<permissions.length; i++) {
            Log.d(TAG, "onRequestPermissionsResult(), ["+i+"] "+permissions[i]+" = "+grantResults[i]);
        }
        // check for dial permission
        if (requestCode == kRequestCode_askDialPermission) {
            for (int i=0; i<permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                // A denied CALL_PHONE request rolls the method back to Callback, moves the
                // checkmark to row 0 and redraws the list.
                if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Preferences.getInstance().setDialMethod("Callback");
                        mSelectedDialMethod = 0;
                        mAdapter.notifyDataSetChanged();
                        View contentView = findViewById(android.R.id.content);
                        if (contentView != null){
                            Snackbar.make(contentView, R.string.dialmethod_not_permitted, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else if (requestCode == kRequestCode_askContactsPermissions) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_CONTACTS)) {
                    // On denial the preference is switched off before setChecked, so the sync
                    // listener sees an unchanged value and does nothing.
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "onRequestPermissionsResult(), PERMISSION NOT GRANTED");
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_write_contacts_not_permitted), Snackbar.LENGTH_LONG).show();
                        Preferences.getInstance().setSynchronizeEnterpriseContacts(false);

                        Switch synchronize_contacts_switch = (Switch) findViewById(R.id.setting_sync_enterprise_contacts_switch);
                        if (synchronize_contacts_switch != null) {
                            synchronize_contacts_switch.setChecked(Preferences.getInstance().synchronizeEnterpriseContacts());
                        }
                    } else {
                        Log.d(TAG, "onRequestPermissionsResult(), PERMISSION GRANTED");
                        // On grant, sync starts only if the preference is still on, since the user
                        // may have switched it off while the dialog was open.
                        if (Preferences.getInstance().synchronizeEnterpriseContacts()) {
                            ContactUtil.requestSync(this);
                        }
                    }
                }
            }
        }

    } 


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");
        // clear the menu to prevent doubling
        if (menu != null) {
            // Clearing removes any items already in the menu, so this screen shows no options menu
            // entries.
            menu.clear();
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap counts as a change only if the position is valid for mDialMethodValues and differs
        // from the current selection.
        boolean doSelectNewDialMethod = true;
        if (position < mDialMethodValues.length) {
            Log.d(TAG, "DialMethod Listview, onItemClick: " + position + "(" + mDialMethodValues[position] + ")");
        } else {
            Log.d(TAG, "DialMethod Listview, onItemClick invalid position: " + position);
            doSelectNewDialMethod = false;
        }

        if (mSelectedDialMethod == position) {
            doSelectNewDialMethod = false;
        }


        // Check for CALL_PHONE Permission
        if (doSelectNewDialMethod && position < mDialMethodValues.length) {
            // The new method is saved at once. Callback needs no permission; Native and
            // Callthrough go through the CALL_PHONE check below.
            Preferences.getInstance().setDialMethod(mDialMethodValues[position]);
            if (Preferences.getInstance().getDialMethod().equals("Callthrough") ||
                Preferences.getInstance().getDialMethod().equals("Native")) {
                // Example: from Callback, tapping Native with no rationale requested starts a
                // permission request and selects row 1; a later denial in
                // onRequestPermissionsResult moves it back to row 0. With a rationale, the
                // preference returns to Callback and position becomes 0 right away.
                boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.CALL_PHONE);
                if (shouldShowRequestPermissionRationale) {
                    Log.d(TAG, "DialMethod Listview, onItemClick(), user wants to use dialmethod " + Preferences.getInstance().getDialMethod()  + " but checkSelfPermission() says no for shouldShowRequestPermissionRationale() on CALL_PHONE permissions()");
                    Preferences.getInstance().setDialMethod("Callback");
                    mSelectedDialMethod = 0;
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.dialmethod_not_permitted), Snackbar.LENGTH_LONG).show();

                    // de-select for real.
                    position = 0;

                } else {
                    Log.d(TAG, "DialMethod Listview, onItemClick(), user wants to synchronize but checkSelfPermission() says no for CALL_PHONE, so doing a requestPermissions()");
                    ActivityCompat.requestPermissions((Activity) mContext,new String[]{Manifest.permission.CALL_PHONE},kRequestCode_askDialPermission);
                }
            }
        }


        // inform the dataset of the chang so it can update its view.
        mSelectedDialMethod = position;
        // The selection is set after the permission branch, so a position reset to 0 there is the
        // row that ends up checked.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Array adapter over the display labels; its getView draws each row with a checkmark on the
     * selected dial method.
     */
    public class DialMethodListdapter extends ArrayAdapter<String> {

        public DialMethodListdapter(Context context, String[] dialMethods) {
            // getView is overridden and inflates its own row layout, so the layout given here is
            // not used for these list rows.
            super(context, R.layout.contactdetail_presence_row, dialMethods);
        }

        /**
         * Each label goes through Translator before it is shown, and the checkmark is visible only
         * on the row whose position equals mSelectedDialMethod.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position

            String dialMethodName = Translator.getInstance().getString(getItem(position));

            // Check if an existing view is being reused, otherwise inflate the view
            LayoutInflater mInflater = LayoutInflater.from(getContext());

            if (convertView == null) {
                // Recycled row views are reused as they are; only new rows are inflated.
                convertView = mInflater.inflate(R.layout.setting_commpilot_express_row, parent, false);
            }

            // Lookup view for data population
            ImageView checkmarkImage = (ImageView) convertView.findViewById(R.id.setting_commpilot_express_checkmark);
            TextView tvName = (TextView) convertView.findViewById(R.id.setting_commpilot_express_name);

            // Populate the data into the template view using the data object
            tvName.setText(dialMethodName);

            // Return the completed view to render on screen
            if (mSelectedDialMethod == position) {
                checkmarkImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the checkmark's space, so names stay aligned
                // whether or not the row is selected.
                checkmarkImage.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }


    /*-----------------------------------------------------------------*/
    /*----------------------- Log Upload         ----------------------*/
    /*-----------------------------------------------------------------*/
    public void launchSendLogWithAttachment(Context context) {
        // Shares the current log file through a send chooser, or shows a snackbar when logging has
        // no file name.
        String appName = Preferences.getInstance().getAppName();
        String logFilename = Log.getLogFilename();
        // The file's existence and readability are only logged; the intent is built either way.
        if (logFilename != null) {
            File logFile = new File(MainActivity.getAppContext().getFilesDir(), logFilename);
            Log.d(TAG, "file:" + logFile.getAbsolutePath());
            Log.d(TAG, "exists?" + (logFile.exists()  ? "true" : "false"));
            Log.d(TAG, "canRead?" + (logFile.canRead() == false ? "false" : "true"));

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The URI is built from the package name, a fixed provider authority suffix and the
            // log file name, so it resolves only if a content provider with that authority is
            // declared.
            Uri uri = Uri.parse("content://" + context.getPackageName() + ".voicemessagefileprovider/" + logFilename);


            // The read grant lets the app that receives the intent open the content URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Attached is " + appName + " log file!");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " log file");
            // The chooser title reuses the send button's string.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.setting_send_debug_log_button)));
        } else {
            // Log.getLogFilename returned null, so there is no file to attach and the user gets an
            // error snackbar.
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_debug_log_is_null), Snackbar.LENGTH_LONG).show();
        }
    }
}
