/*
 * Builds a list of the user's telephony service settings, with section headers and one row per
 * service the user has, and opens a detail screen when a row is tapped. updateVisibleServiceItems
 * fills the shared mServiceItems list from BroadworksSettings and Preferences. updatelistview then
 * writes each row's status text, and ServiceItemAdapter draws the rows from that same list. While
 * the fragment is resumed, a broadcast receiver reruns updatelistview as updates arrive, and
 * onResume, pull-to-refresh and the refresh menu item each ask for a full reload. A call center
 * row's switch first changes the cached details, then writes them back through an async task while
 * a progress dialog shows.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsFragment extends ListFragment {
    String TAG = "ccbw.SettingsFragment";
    /**
     * Created once in onActivityCreated over mServiceItems. updatelistview calls
     * notifyDataSetChanged on it, which works because onResume, the first caller, runs after
     * onActivityCreated.
     */
    private BaseAdapter adapter;

    /**
     * Row kinds stored in ServiceItem.row_type, and getView picks a layout by them. CC gets a
     * switch row, Normal an icon row with a status line, CC_acd keeps the view it was passed, and
     * any other value, Section included, gets a section header.
     */
    private static final int kRowType_Unknown               = 1;
    private static final int kRowType_Section               = 2;
    private static final int kRowType_Normal                = 3;
    private static final int kRowType_CC_acd                = 4;
    private static final int kRowType_CC                    = 5;

    /**
     * Root view from onCreateView. onActivityCreated looks up the swipe layout in it, so it must
     * be set before that call.
     */
    private View mView;
    /**
     * Stays null when the layout has no swiperefresh view, so every use checks for null first.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    /**
     * Held in a field so the write task's onPostExecute can dismiss the dialog that
     * writeCallCenterAvailable showed. It is reset to null once dismissed.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Mirrors the last visibility hint passed to setUserVisibleHint.
     */
    private boolean mIsVisibleToUser = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored after the base class has recorded the same hint.
        mIsVisibleToUser = isVisibleToUser;

        Log.d(TAG, "setUserVisibleHint(" + isVisibleToUser + ")");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(TAG, "onAttach: ");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d(TAG, "onDetach: ");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume: ");

        // Rebuilds rows and statuses from the cached settings first, so the list has content
        // before any fresh data comes back.
        updatelistview();

        // register to know when BroadWorks is updated
        IntentFilter filter = new IntentFilter("BroadcastFromXSIActions");
        // The receiver listens for four actions. onReceive refreshes directly for two of them and
        // filters the events action by event type or user.
        filter.addAction("BroadcastFromXSIEvents");
        filter.addAction("BroadcastFromBroadWorks");
        filter.addAction("FromONEAppService");
        // Registered here and unregistered in onPause, so the receiver only runs while the
        // fragment is resumed and its views exist.
        getActivity().registerReceiver(updateReceiver, filter);

        // Refresh BroadWorks data
        BroadWorks.getInstance(getContext()).getAllSettings();

        Preferences.getInstance().haveGoogleAnalytics();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause: ");

        // Must stay paired with the registerReceiver in onResume. Unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(updateReceiver);
    }

    /**
     * Clears and refills mServiceItems in display order: a settings header, one row for each
     * assigned service that passes its preference check, an optional call center section, then a
     * general section. Each row name is the key that updatelistview, onListItemClick and the
     * translator match on. The status set here is only a placeholder. The adapter wraps this same
     * list object, so the list is changed in place and never replaced.
     */
    private void updateVisibleServiceItems() {
        mServiceItems.clear();

        // A section header has no icon and no status. getView draws it with the section layout and
        // translates the name.
        mServiceItems.add(new ServiceItem(null, getString(R.string.settings_section_settings), null, kRowType_Section));

        // Personal Assistant
        // don't show Personal Assistant if we shouldn't use it
        if (BroadworksSettings.getInstance().isAssigned("Personal Assistant") && Preferences.getInstance().shouldUsePersonalAssistant()) {
            // The status starts as the no-presence text, and updatelistview replaces it with
            // presence and expiry once the assistant settings are cached.
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_pa), "Personal Assistant", getString(R.string.presence_is_null), kRowType_Normal));
        }

        // Do Not Disturb
        if (BroadworksSettings.getInstance().isAssigned("Do Not Disturb")) {
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_do_not_disturb), "Do Not Disturb", getString(R.string.off), kRowType_Normal));
        }

        // BroadWorks Anywhere
        if (BroadworksSettings.getInstance().isAssigned("BroadWorks Anywhere") && !Preferences.getInstance().isVodafoneOne()) {
            // This row and the voice messaging row are hidden under the same isVodafoneOne()
            // preference check.
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_anywhere), "BroadWorks Anywhere", getString(R.string.off), kRowType_Normal));
        }

        // Remote Office
        if (BroadworksSettings.getInstance().isAssigned("Remote Office")) {
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_remoteoffice), "Remote Office", getString(R.string.off), kRowType_Normal));
        }

        // SimRing
        if (BroadworksSettings.getInstance().isAssigned("Simultaneous Ring Personal")) {
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_sim_ring), "Simultaneous Ring Personal", getString(R.string.off), kRowType_Normal));
        }

        // Calling Line ID Delivery Blocking (Private Caller ID)
        if (BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking")) {
            // ONEApp: can use CLID fixed/mobile with same service
            if (BroadworksSettings.getInstance().mONEAppConfig == null || !BroadworksSettings.getInstance().mONEAppConfig.CALLER_ID_CHANGE_ALLOWED) {
                // Left out when the config allows caller ID changes. In that case the CLID rows
                // further down may be added, and the CLID_Fixed status reports active blocking as
                // private.
                mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_cidb), "Calling Line ID Delivery Blocking", getString(R.string.off), kRowType_Normal));
            }
        }

        // Call Recording
        if (BroadworksSettings.getInstance().isAssigned("Call Recording")) {
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_call_recording), "Call Recording", getString(R.string.off), kRowType_Normal));
        }

        // Voice Messaging User
        if (BroadworksSettings.getInstance().isAssigned("Voice Messaging User") && !Preferences.getInstance().isVodafoneOne()) {
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_voicemail), "Voice Messaging User", getString(R.string.off), kRowType_Normal));
        }
        // Third-Party Voice Mail Support
        if (BroadworksSettings.getInstance().isAssigned("Third-Party Voice Mail Support") && Preferences.getInstance().shouldShowThirdPartyVoiceMailSupport()) {
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_voicemail), "Third-Party Voice Mail Support", getString(R.string.off), kRowType_Normal));
        }
        // CommPilot Express
        if (BroadworksSettings.getInstance().isAssigned("CommPilot Express")) {
            // The placeholder is the none-profile text until updatelistview reads the active
            // profile.
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_commpilot), "CommPilot Express", getString(R.string.CommPilotExpress_None), kRowType_Normal));
        }
        // Call Waiting
        if (BroadworksSettings.getInstance().isAssigned("Call Waiting") && Preferences.getInstance().shouldShowCallWaiting()) {
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_callwaiting), "Call Waiting", getString(R.string.off), kRowType_Normal));
        }
        // Call Forwarding
        if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Always") || BroadworksSettings.getInstance().isAssigned("Call Forwarding Busy") || BroadworksSettings.getInstance().isAssigned("Call Forwarding No Answer") || BroadworksSettings.getInstance().isAssigned("Call Forwarding Not Reachable")) {
            // One combined row stands for all four forwarding variants. It appears if any one of
            // them is assigned, and updatelistview lists every variant that is active.
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_call_forwarding), "Call Forwarding", getString(R.string.off), kRowType_Normal));
        }

        // ONEApp: add CLID mobile(default) + fixed
        if (Preferences.getInstance().isVodafoneOne() && BroadworksSettings.getInstance().mONEAppConfig != null && BroadworksSettings.getInstance().mONEAppConfig.CALLER_ID_CHANGE_ALLOWED) {
            // add clid mobile if we have a mobile device for the user
            if (BroadworksSettings.getInstance().mONEAppConfig.haveMobileDevice()) {
                // The name CLID_Mobile is a translation key and is also the CLID_type extra that
                // onListItemClick passes to the CLID screen.
                mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_line_mobile_black), "CLID_Mobile", getString(R.string.settings_clid_status_not_available), kRowType_Normal));
            }

            // always add CLID fixed
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_line_fixed_black), "CLID_Fixed", getString(R.string.settings_clid_status_not_available), kRowType_Normal));
        }

        // Call Center(s)
        if (BroadworksSettings.getInstance().getNumberOfCallCenters() > 0 && Preferences.getInstance().shouldShowCCInSettings()) {
            // The call center section appears only when at least one call center exists and the
            // preference allows it.
            mServiceItems.add(new ServiceItem(null, getString(R.string.settings_section_callcenter), null, kRowType_Section));

            // Callcenter ACD
            mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_settings_callcenter), "agentACDState", getString(R.string.settings_callcenter_callcenter_acd), kRowType_Normal));

            // Callcenters
            if (BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.callCenterList != null) {
                // One switch row per call center. The row name is the serviceUserId, which getView
                // uses to look up both the display name and the cached details.
                for (int i=0 ; i<BroadworksSettings.callCenter.callCenterList.size() ; i++) {
                    mServiceItems.add(new ServiceItem(null, BroadworksSettings.callCenter.callCenterList.get(i).serviceUserId, getString(R.string.settings_callcenter_status_not_available), kRowType_CC));
                }
            }

            // The outgoing-as-call-center row needs the preference and also at least one entry in
            // cc_dnis.
            if (Preferences.getInstance().shouldShowCCCLID() && BroadworksSettings.cc_dnis.size() > 0) {
                // Separate 'Make outgoing calls as Call Center' option
                mServiceItems.add(new ServiceItem(null, "makeOutgoingCallsAsCallCenter", getString(R.string.settings_callcenter_makeOutgoingCallsAsCallCenter), kRowType_Normal));
            }
        }

        // The general section and its three rows are added unconditionally, so the list is never
        // empty, even when no service is assigned.
        mServiceItems.add(new ServiceItem(null, getString(R.string.settings_section_general), null, kRowType_Section));

        // Account
        mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_account), "Account Information", Preferences.getInstance().getUsername(), kRowType_Normal));

        // App Settings
        mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_app_settings), "App settings", getString(R.string.dialmethod_callback), kRowType_Normal));

        // About
        mServiceItems.add(new ServiceItem(ContextCompat.getDrawable(getContext(), R.drawable.ic_about), "About", getString(R.string.settings_about_description), kRowType_Normal));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");

        // Inflated without attaching to the container, because the fragment framework attaches the
        // returned view itself.
        mView = inflater.inflate(R.layout.settings_fragment, container, false);

        TextView mTextView = (TextView) mView.findViewById(R.id.account_copyright_notice);

        // The notice view is optional in the layout, so the app name is set only when the view
        // exists.
        if (mTextView != null)
            mTextView.setText(Preferences.getInstance().getAppName());

        return mView;
    }

    /**
     * Runs after onCreateView, so mView is already set. It builds the rows once, sets an adapter
     * over the same list that later rebuilds change, turns on the options menu and hooks up
     * pull-to-refresh.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows are built before the adapter is created so the first layout pass has content.
        // Statuses stay as placeholders until onResume runs updatelistview.
        updateVisibleServiceItems();

        adapter = new ServiceItemAdapter(getActivity(), mServiceItems);
        // Establish the list's new adapter
        setListAdapter(adapter);

        // Without this call, onCreateOptionsMenu is never called and the refresh action does not
        // appear.
        setHasOptionsMenu(true);

        // REFRESH LAYOUT
        mSwipeRefreshLayout = mView.findViewById(R.id.swiperefresh);
        if (mSwipeRefreshLayout != null) {
            // A pull only starts the reload. updatelistview stops the spinner at its end, so the
            // spinner keeps turning until a broadcast or a resume runs that method.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(TAG, "onRefresh called from SwipeRefreshLayout");

                        // Get
                        BroadWorks.getInstance(getContext()).getAllSettings();
                    }
                }
            );
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear items too. Avoid duplicated items on menu
        if (menu != null) {
            // Clearing first means the refresh item is never added a second time when the menu
            // already holds items.
            menu.clear();
        }

        inflater.inflate(R.menu.refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh asks for all settings again and shows a short notice. The rows themselves change
        // later, when updatelistview runs.
        if (item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected: refresh");

            // Get
            BroadWorks.getInstance(getContext()).getAllSettings();

            // Show Snackbar to user so he knows it's refreshing
            Snackbar.make(getView(), R.string.refreshing, Snackbar.LENGTH_SHORT).show();

            return true;
        } else {
            Log.d(TAG, "onOptionsItemSelected: something else than refresh: " + item.getItemId());

            // Other items go to the base class, which returns false so the host activity can
            // handle them.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps a tapped row to a detail activity by comparing the row name with each known key.
     * position indexes mServiceItems directly, which is valid because the adapter wraps that same
     * list in the same order. A row whose name matches no key opens nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ServiceItem item = mServiceItems.get(position);
        Log.d(TAG, "onListItemClick: " + item.name);

        // The checks are separate ifs, not else-ifs. Every key is a distinct string, so any one
        // name can match at most one of them.
        if (item.name != null) {
            if (item.name.equals("Third-Party Voice Mail Support")) {
                Intent intent = new Intent(getActivity(), SettingThirdPartyVoiceMailSupportActivity.class);
                startActivity(intent);
            }

           if (item.name.equals("Call Waiting")) {
                Intent intent = new Intent(getActivity(), SettingCallWaitingActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("Personal Assistant")) {
                Intent intent = new Intent(getActivity(), SettingPAActivity.class);
                startActivity(intent);
            }

            // The call center screens open only once call center data has been loaded into
            // BroadworksSettings.callCenter.
            if (item.name.equals("agentACDState") && BroadworksSettings.callCenter != null) {
                Intent intent = new Intent(getActivity(), SettingCallCenterACDActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("makeOutgoingCallsAsCallCenter") && BroadworksSettings.callCenter != null) {
                Intent intent = new Intent(getActivity(), SettingCallCenterCLIDActivity.class);
                startActivity(intent);
            }

            // Both CLID rows share one screen. The row name travels as the CLID_type extra and
            // tells the screen which line to edit.
            if (item.name.equals("CLID_Fixed") || item.name.equals("CLID_Mobile")) {
                Intent intent = new Intent(getActivity(), SettingCLIDActivity.class);
                intent.putExtra("CLID_type", item.name);
                startActivity(intent);
            }

            if (item.name.equals("BroadWorks Anywhere")) {
                Intent intent = new Intent(getActivity(), SettingAnywhereActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("Remote Office")) {
                Intent intent = new Intent(getActivity(), SettingRemoteOfficeActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("Do Not Disturb")) {
                Intent intent = new Intent(getActivity(), SettingDNDActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("Calling Line ID Delivery Blocking")) {
                Intent intent = new Intent(getActivity(), SettingCIDBActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("App settings")) {
                Intent intent = new Intent(getActivity(), SettingPreferencesActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("Call Forwarding")) {
                Intent intent = new Intent(getActivity(), SettingCallForwardingActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("Call Recording")) {
                Intent intent = new Intent(getActivity(), SettingCallRecordingActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("Simultaneous Ring Personal")) {
                Intent intent = new Intent(getActivity(), SettingSimRingActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("Voice Messaging User")) {
                // The voice messaging screen opens only when its settings are cached. Otherwise
                // the user gets a short error notice instead.
                if (BroadworksSettings.getInstance().mVoiceMessaging != null) {
                    Intent intent = new Intent(getActivity(), SettingsVoiceMessagingActivity.class);
                    startActivity(intent);
                } else {
                    Log.d(TAG, "onListItemClick: mVoiceMessaging is null - not showing vm settings...");
                    Snackbar.make(getView(), R.string.error_vm_settings_is_null, Snackbar.LENGTH_SHORT).show();

                }
            }

            if (item.name.equals("CommPilot Express")) {
                Intent intent = new Intent(getActivity(), SettingCommPilotActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("Account Information")) {
                Intent intent = new Intent(getActivity(), SettingAccountActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("About")) {
                Intent intent = new Intent(getActivity(), SettingAboutActivity.class);
                startActivity(intent);
            }

            if (item.name.equals("ShowIntroSliders3098")) {
                Intent intent = new Intent(getActivity(), IntroSlidesActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Lookup cache for a normal row's icon, name and status views. It is stored as the row view's
     * tag, so a reused row skips the findViewById calls.
     */
    private static class ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView statusView;
        int row_type;
    }

    /**
     * Draws mServiceItems by row_type. Call center rows get a fresh switch row on every call,
     * normal rows reuse a passed view through ViewHolder, and every other type gets a freshly
     * inflated section header. ArrayAdapter works on the list it is given, so changing that list
     * in place and calling notifyDataSetChanged is enough to redraw.
     */
    public class ServiceItemAdapter extends ArrayAdapter<ServiceItem> {
        public ServiceItemAdapter(Context context, List<ServiceItem> serviceItems) {
            // The layout passed here is used only by ArrayAdapter's own getView, which this class
            // overrides.
            super(context, R.layout.settings_fragment_row, serviceItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            ServiceItem serviceItem = getItem(position);

            // Call center rows are inflated fresh on every call, so no state from a recycled view
            // carries over into the switch.
            if (serviceItem.row_type == kRowType_CC) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_fragment_row_cc, parent, false);

                Switch mSwitch = (Switch)convertView.findViewById(R.id.setting_callcenter_row_switch);
                // The switch is optional in the layout. Without it the row shows no toggle.
                if (mSwitch != null) {
                    // Remove listener before making changes, so these changes are not reflected back during processing listener
                    mSwitch.setOnCheckedChangeListener(null);

                    // Set displayed name
                    mSwitch.setText(BroadWorks.getInstance(getContext()).getCCName(serviceItem.name));

                    // Get cc details for this switch
                    BroadWorksCallCenterDetails ccDetails = BroadworksSettings.getInstance().getCallCenterDetails(serviceItem.name);
                    if (ccDetails != null) {
                        // Checked means available. The switch is disabled when logging off is not
                        // allowed, matching writeCallCenterAvailable, which only writes when it is
                        // allowed.
                        mSwitch.setChecked(ccDetails.available);
                        mSwitch.setEnabled(ccDetails.isLogOffAllowed);
                        // Use serviceUserId as tag, so we know who this is
                        mSwitch.setTag(ccDetails.serviceUserId);
                    }

                    // Add listener again if it was removed
                    mSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
                }
            } else
            if (serviceItem.row_type == kRowType_CC_acd) {
                // ACD rows keep the passed view as is
            } else if (serviceItem.row_type == kRowType_Normal) {
                // Normal rows reuse the passed view when the check below accepts it; otherwise
                // they inflate a new one.
                ViewHolder viewHolder; // view lookup cache stored in tag

                // build the view
                if (convertView == null || convertView.getId() != R.layout.settings_fragment_row) {
                    // A new row gets a new ViewHolder, filled by one lookup per child view and
                    // then cached in the tag.
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_fragment_row, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.iconView = (ImageView) convertView.findViewById(R.id.settings_fragment_row_icon);
                    viewHolder.nameView = (TextView) convertView.findViewById(R.id.settings_fragment_row_servicename);
                    viewHolder.statusView = (TextView) convertView.findViewById(R.id.settings_fragment_row_status);

                    // cache the viewHolder object
                    convertView.setTag(viewHolder);
                } else {
                    // the viewHolder is already attached to the convertView, so get the viewHolder
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Rows added with a null icon clear any image left over from a recycled row,
                // because setImageDrawable(null) removes the drawable.
                viewHolder.iconView.setImageDrawable(serviceItem.icon);

                // The name is a key passed through Translator, so raw keys such as Do Not Disturb
                // or CLID_Mobile appear as translated text.
                viewHolder.nameView.setText(Translator.getInstance().getString(serviceItem.name));
                // The status is shown as it is. A null status, which App settings gets for an
                // unknown dial method, shows as empty text.
                viewHolder.statusView.setText(serviceItem.status);

            } else {
                // Any type not handled above, in practice Section, gets a header view inflated
                // fresh each time.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_fragment_section, parent, false);

                TextView mTextView = (TextView) convertView.findViewById(R.id.settings_fragment_row_sectionname);
                mTextView.setText(Translator.getInstance().getString(serviceItem.name));
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * One listener is shared by every call center switch. getView removes it before setting the
     * checked state, so that setting the state in code does not start a write, and adds it back
     * afterwards. The switch tag holds the serviceUserId that getView set.
     */
    CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        // The in-memory availability is set first because writeCallCenterAvailable reads it back
        // to choose between the joining and leaving messages.
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {

            Log.d(TAG, "onCheckedChanged(), isChecked changed to: " + isChecked + " for " + buttonView.getTag());

            // Update in memory first
            setCallCenterAvailable((String) buttonView.getTag(), isChecked);

            // Then write to BroadWorks
            writeCallCenterAvailable((String) buttonView.getTag());
        }

    };// end listener

    /**
     * First rebuilds the visible rows, then fills each row's status from the cached settings. Rows
     * with no matching case keep the placeholder status from the rebuild. This runs on every
     * resume, on relevant broadcasts and after each call center write that ends while the
     * screen is shown.
     */
    private void updatelistview() {

        // Update visible serviceItems
        updateVisibleServiceItems();

        // Loop through all and update status
        for(int i = 0; i < mServiceItems.size(); i++){
            ServiceItem mServiceItem = mServiceItems.get(i);

            // Get JSONObject for this service
            JSONObject mSettingsObject = BroadworksSettings.getInstance().getSettingsFromCacheFor(mServiceItem.name);

            // mSettingsObject is the cached JSON for this row's name. Only the Remote Office and
            // Call Recording cases read it.
            switch(mServiceItem.name){
                case "Personal Assistant":
                    // Presence needs the cached assistant settings. When the directory record for
                    // the current user has a presence, it takes precedence over the cached value.
                    if (BroadworksSettings.getInstance().mPersonalAssistant != null && BroadworksSettings.getInstance().mPersonalAssistant.presence != null) {
                        // The database lookup by username runs on whatever thread called
                        // updatelistview.
                        DirectoryDetails details = CCBWDatabase.getInstance(MainActivity.getAppContext()).detailsDao().getDetailsFor(Preferences.getInstance().getUsername());
                        if (details != null && details.pa_presence != null) {
                            mServiceItem.status = Translator.getInstance().getPresenceString(details.pa_presence);
                        } else {
                            mServiceItem.status = Translator.getInstance().getPresenceString(BroadworksSettings.getInstance().mPersonalAssistant.presence);
                        }
                        // Expiry is added only when a presence string was produced. The directory
                        // expiry wins; otherwise the cached expiry is used only when its
                        // expiration is enabled. For example, a presence text followed by an
                        // expiry gives the presence, a comma and a space, then the formatted time.
                        if (mServiceItem.status != null) {
                            if (details != null && details.pa_expirationTime != null) {
                                mServiceItem.status = mServiceItem.status + ", " + DateTimeUtils.getAvailableInString(details.pa_expirationTime);
                            } else if (BroadworksSettings.getInstance().mPersonalAssistant.enableExpirationTime && BroadworksSettings.getInstance().mPersonalAssistant.expirationTime != null) {
                                mServiceItem.status = mServiceItem.status + ", " + DateTimeUtils.getAvailableInString(BroadworksSettings.getInstance().mPersonalAssistant.expirationTime);
                            }
                        }
                    } else {
                        // no presence
                        mServiceItem.status = getString(R.string.presence_is_null);
                    }
                    break;
                case "Do Not Disturb":
                case "Call Waiting":
                    // Plain on or off from isActive for both services.
                    mServiceItem.status = getString((BroadworksSettings.getInstance().isActive(mServiceItem.name) ? R.string.on : R.string.off));
                    break;
                case "BroadWorks Anywhere":
                    if (BroadworksSettings.getInstance().mAnywhere != null) {
                        // On when at least one location is active, so 2 of 3 active shows on and 0
                        // of 3 shows off. The status is empty text until the Anywhere data has
                        // loaded.
                        mServiceItem.status = getString((BroadworksSettings.getInstance().mAnywhere.getActiveLocationsCount() > 0) ? R.string.on : R.string.off);
                    } else {
                        mServiceItem.status = "";
                    }
                    break;
                case "Remote Office":
                    // While active, the status is the remoteOfficeNumber value from the cached
                    // JSON instead of an on label.
                    if (BroadworksSettings.getInstance().isActive(mServiceItem.name)) {
                        mServiceItem.status = BroadworksSettings.getInstance().getBadgerFishValueIn(mSettingsObject,"remoteOfficeNumber");
                    } else {
                        mServiceItem.status = getString(R.string.off);
                    }
                    break;
                case "Simultaneous Ring Personal":
                    // Without loaded data, the off placeholder from the rebuild stays in place.
                    if (BroadworksSettings.getInstance().mSRP != null) {
                        mServiceItem.status = getString((BroadworksSettings.getInstance().mSRP.active) ? R.string.on : R.string.off);
                    }
                    break;
                case "Calling Line ID Delivery Blocking":
                    mServiceItem.status = getString((BroadworksSettings.getInstance().isActive(mServiceItem.name) ? R.string.on : R.string.off));
                    break;
                case "CommPilot Express":
                    if (BroadworksSettings.getInstance().mCommPilotExpress != null) {
                        // Shows the translated name of the active profile, or empty text before
                        // the data loads.
                        mServiceItem.status = Translator.getInstance().getString(BroadworksSettings.getInstance().mCommPilotExpress.profile);
                    } else {
                        mServiceItem.status = "";
                    }
                    break;
                case "Voice Messaging User":
                    if (BroadworksSettings.getInstance().mVoiceMessaging != null) {
                        mServiceItem.status = getString((BroadworksSettings.getInstance().mVoiceMessaging.active ? R.string.on : R.string.off));
                    } else {
                        mServiceItem.status = "";
                    }
                    break;
                case "Third-Party Voice Mail Support":
                    if(BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport != null) {
                        mServiceItem.status = getString( (BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.active) ? R.string.on : R.string.off );
                    } else {
                        mServiceItem.status = "";
                    }
                    break;
                case "Call Recording":
                    // Shows the translated recordingMode value read from the cached JSON.
                    mServiceItem.status = Translator.getInstance().getString(BroadworksSettings.getInstance().getBadgerFishValueIn(mSettingsObject,"recordingMode"));
                    break;
                case "Call Forwarding":
                    // List every active call forwarding rule
                    mServiceItem.status = "";
                    // Each variant is appended only when it is both assigned and active, with a
                    // comma and space before it when text is already there. For example, with Busy
                    // and No Answer active the status becomes the busy text, a comma, then the
                    // no-answer text.
                    if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Always") && BroadworksSettings.getInstance().isActive("Call Forwarding Always")) {
                        mServiceItem.status = getString(R.string.settings_callforwarding_always_is_on);
                    }
                    if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Busy") && BroadworksSettings.getInstance().isActive("Call Forwarding Busy")) {
                        if (mServiceItem.status.length() > 0) mServiceItem.status = mServiceItem.status + ", " ;
                        mServiceItem.status = mServiceItem.status + getString(R.string.settings_callforwarding_busy_is_on);
                    }
                    if (BroadworksSettings.getInstance().isAssigned("Call Forwarding No Answer") && BroadworksSettings.getInstance().isActive("Call Forwarding No Answer")) {
                        if (mServiceItem.status.length() > 0) mServiceItem.status = mServiceItem.status + ", " ;
                        mServiceItem.status = mServiceItem.status + getString(R.string.settings_callforwarding_no_answer_is_on);
                    }
                    if (BroadworksSettings.getInstance().isAssigned("Call Forwarding Not Reachable") && BroadworksSettings.getInstance().isActive("Call Forwarding Not Reachable")) {
                        if (mServiceItem.status.length() > 0) mServiceItem.status = mServiceItem.status + ", " ;
                        mServiceItem.status = mServiceItem.status + getString(R.string.settings_callforwarding_not_reachable_is_on);
                    }

                    // Set to OFF if no rules active
                    if (mServiceItem.status.length() == 0) {
                        // Reached only when no variant added any text.
                        mServiceItem.status = getString(R.string.off);
                    }
                    break;
                // Builds an ACD state prefix followed by one name: joined or unjoined entry for
                // each call center that has an id, separated by commas.
                case "Call Center":
                    // Callcenter specific details / status / on / off
                    if (BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.callCenterList != null) {
                        mServiceItem.status = "";
                        // Add ACD state
                        if (BroadworksSettings.callCenter.agentACDState != null) {
                            mServiceItem.status = getString(R.string.settings_callcenter_callcenter_acd) + ": " + Translator.getInstance().getString(BroadworksSettings.callCenter.agentACDState);
                        }

                        for(int j = 0; j < BroadworksSettings.callCenter.callCenterList.size(); j++) {
                            BroadWorksCallCenterDetails ccDetails = BroadworksSettings.callCenter.callCenterList.get(j);
                            if (ccDetails.serviceUserId != null) {
                                // Only add ', ' if we've already got something
                                if (mServiceItem.status.length() > 0) {
                                    mServiceItem.status += ", ";
                                }
                                // Get the name belonging to this ServiceUserId and show + on/off

                                mServiceItem.status += BroadWorks.getInstance(getContext()).getCCName(ccDetails.serviceUserId) + ": " + getString((ccDetails.available ? R.string.settings_callcenter_joined : R.string.settings_callcenter_unjoined));
                            }
                        }
                    } else {
                        mServiceItem.status = getString(R.string.settings_callcenter_status_not_available);
                    }
                    break;
                case "agentACDState":
                    // Translated ACD state, or the not-available text until call center data has
                    // loaded.
                    if (BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.agentACDState != null) {
                        mServiceItem.status = Translator.getInstance().getString(BroadworksSettings.callCenter.agentACDState);
                    } else {
                        mServiceItem.status = getString(R.string.settings_callcenter_status_not_available);
                    }
                    break;
                case "makeOutgoingCallsAsCallCenter":
                    // Shows the chosen DNIS name only when outgoing-as-call-center is on and a
                    // name is set. Otherwise it shows off.
                    if (BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter && BroadworksSettings.callCenter.outgoingCallDNIS_name != null) {
                        mServiceItem.status = BroadworksSettings.callCenter.outgoingCallDNIS_name;
                    } else {
                        mServiceItem.status = getString(R.string.off);
                    }
                    break;
                case "App settings":
                    // Each of the three known dial methods maps to its own label. Any other value
                    // leaves the status null, and the row then shows empty text.
                    if (Preferences.getInstance().getDialMethod().equals("Native")) {
                        mServiceItem.status = getString(R.string.dialmethod_direct);
                    } else if (Preferences.getInstance().getDialMethod().equals("Callback")) {
                        mServiceItem.status = getString(R.string.dialmethod_callback);
                    } else if (Preferences.getInstance().getDialMethod().equals("Callthrough")) {
                        mServiceItem.status = getString(R.string.dialmethod_callthrough);
                    } else {
                        mServiceItem.status = null;
                    }
                    break;
                case "Account Information":
                    mServiceItem.status = Preferences.getInstance().getUsername();
                    break;
                case "CLID_Mobile":
                case "CLID_Fixed":
                    // Private Caller ID is enabled?
                    if (BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking") && BroadworksSettings.getInstance().isActive("Calling Line ID Delivery Blocking") && mServiceItem.name.equals("CLID_Fixed")) {
                        mServiceItem.status = getString(R.string.settings_clid_private);
                    } else {
                        // Get Number assigned?
                        if (BroadworksSettings.getInstance().mONEAppConfig != null && BroadworksSettings.getInstance().mONEAppConfig.getCallingLineIdPhoneNumber(getContext(), mServiceItem.name) != null) {
                            // Get label string for number
                            mServiceItem.status = BroadworksSettings.getInstance().mONEAppConfig.getLabelFor(getContext(), BroadworksSettings.getInstance().mONEAppConfig.getCallingLineIdPhoneNumber(getContext(), mServiceItem.name));
                        } else {
                            mServiceItem.status = getString(R.string.settings_clid_status_not_available);
                        }
                    }
                    break;
            }
        }

        // Must run this on UI thread
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // runOnUiThread runs this at once when already on the main thread and posts it
                // otherwise, so the adapter is always notified on the main thread.
                adapter.notifyDataSetChanged();
            }
        });

        // Always stop SwipeRefresh
        if (mSwipeRefreshLayout != null) {
            // Stops the pull-to-refresh spinner on every path into this method, including resume
            // and broadcasts.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * One list row. The name is the key for status lookup, click handling and translation.
     * updatelistview rewrites status in place. The icon is null for sections and some call center
     * rows.
     */
    public class ServiceItem {
        public Drawable icon;
        public String name;
        public String status;
        public int row_type;

        public ServiceItem(Drawable icon, String name, String status, int row_type) {
            this.icon = icon;
            this.name = name;
            this.status = status;
            this.row_type = row_type;
        }
    }

    // Services list
    private List<ServiceItem> mServiceItems = new ArrayList<ServiceItem>();

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            String action = intent.getAction();
            String eventType = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");

            // Results from actions and from the service always refresh the list, whatever the
            // event or user.
            if ("BroadcastFromXSIActions".equals(action)
                    || "FromONEAppService".equals(action)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + userId + ", error: " + error);

                updatelistview();
            }

            // when CC is updated, update directly
            if ("BroadcastFromXSIEvents".equals(action)) {
                // Events refresh the list only for call center events or events about the current
                // user. A null userId simply fails the equals check.
                if ("kEventType_cc".equals(eventType) || Preferences.getInstance().getUsername().equals(userId)) {
                    Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + userId + ", error: " + error);

                    updatelistview();
                }
            }
        }
    };


    /**
     * Changes only the cached details object that BroadworksSettings hands out, and ignores ids
     * with no details. Nothing is sent until writeCallCenterAvailable runs.
     */
    public void setCallCenterAvailable(String serviceUserId, boolean isAvailable) {
        BroadWorksCallCenterDetails ccDetails = BroadworksSettings.getInstance().getCallCenterDetails(serviceUserId);
        Log.d(TAG, "setCallCenterAvailable(), serviceUserId: " + serviceUserId + ", available: " + isAvailable);

        if (ccDetails != null) {
            ccDetails.available = isAvailable;
        }
    }

    /**
     * Sends the cached availability for one call center through an async write task, but only when
     * details exist and logging off is allowed. A progress dialog shows while the write runs. On
     * error it shows the message and asks for the call center settings again. In every case the
     * list refreshes at the end if the fragment is still added.
     */
    public void writeCallCenterAvailable(final String serviceUserId) {
        BroadWorksCallCenterDetails ccDetails = BroadworksSettings.getInstance().getCallCenterDetails(serviceUserId);
        if (ccDetails != null && ccDetails.isLogOffAllowed) {
            Log.d(TAG, "writeCallCenterAvailable(), serviceUserId: " + serviceUserId);

            // Show 'working on it'
            String msg_unjoining = String.format(getString(R.string.progress_unjoining_callcenter), BroadWorks.getInstance(getContext()).getCCName(serviceUserId));
            // The message defaults to the leaving text and switches to the joining text when the
            // cached state is now available. setCallCenterAvailable has already set that state.
            String msg_ongoing = msg_unjoining;
            if (ccDetails.available) {
                // Joining
                msg_ongoing = String.format(getString(R.string.progress_joining_callcenter), BroadWorks.getInstance(getContext()).getCCName(serviceUserId));
            }

            // An indeterminate dialog, dismissed only in onPostExecute.
            mProgressDialog = ProgressDialog.show(getContext(), null, msg_ongoing, true);

            XSIActionsWriteSettingsTask xsiActionsWriteSettingsTask = new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String error) {
                    super.onPostExecute(error);

                    // Checks isShowing because the dialog may already be gone by the time the task
                    // finishes.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    mProgressDialog = null;

                    if (error != null) {
                        Log.d(TAG, "writeCallCenterAvailable() failed: " + error);

                        // Show error
                        View mView = getActivity() == null ? null : getActivity().findViewById(android.R.id.content);
                        // No notice is shown once the fragment has no activity.
                        if (mView != null) {
                            Snackbar.make(mView, error, Snackbar.LENGTH_LONG).show();
                        }

                        // Reload from BroadWorks
                        BroadWorks.getInstance(getContext()).getSettingsFor("Call Center", null);
                    }
                    // Update, unless the screen was left while the write ran
                    if (isAdded()) updatelistview();
                }
            };

            // The write runs asynchronously, so the refresh below shows the local change before
            // the server has answered.
            xsiActionsWriteSettingsTask.execute("Call Center");
            // Show the in-memory state right away
            updatelistview();

        } else {
            // Reached when there are no details or logging off is not allowed. Nothing is written
            // and the list is not refreshed.
            Log.d(TAG, "writeCallCenterAvailable(), iznogood, no details for serviceUserId: " + serviceUserId);
        }
    }
}
