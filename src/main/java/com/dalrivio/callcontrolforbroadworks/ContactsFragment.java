/*
 * Shows a tabbed, searchable contact list (favorites, enterprise, optional personal, phone and
 * all) whose rows come from a LiveData query supplied by DirectoryDetailsViewModel. Each tab's
 * position maps through mTabPositions to an SQL source filter. The tab listener builds
 * mSourceQuery and the search listener builds mSearchQuery, made of a group filter plus keyword
 * LIKE clauses. Every change passes their concatenation to requeryLiveData, whose observer hands
 * the rows to the adapter. A broadcast receiver, active between onResume and onPause, requeries
 * when device contacts finish loading or the user's profile arrives. Refresh clears cached rows
 * and reloads device contacts or the enterprise directory, and tapping a row opens a detail
 * activity chosen by the row's source.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsViewModel;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;
import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = MainActivity.TAG_PREFIX + ContactsFragment.class.getSimpleName();

    /**
     * Request code sent with requestPermissions from the phone tab's permission button and matched
     * in onRequestPermissionsResult; the two uses must stay equal or the grant result is ignored.
     */
    private final int kRequestCode_read_contacts = 11;

    private DirectoryDetailsViewModel mViewModel;
    /**
     * Current query result; requeryLiveData replaces it on every query change, so the observer
     * must be moved from the old instance to the new one each time.
     */
    private LiveData<List<DirectoryDetails>> mLiveData;
    /**
     * Observer attached to mLiveData, or null after onPause; it pushes each emitted list into the
     * adapter.
     */
    private Observer mObserver;

    private LinearLayout mContactsView;
    private TextView mEmptyView;
    private LinearLayout mDataView;
    private AppCompatButton mContactPermissionsButton;
    private SearchView mSearchView;
    private TabLayout mTabLayout;
    public FastScrollRecyclerView mRecyclerView;
    private ContactsFragmentRecyclerViewAdapter mRecyclerViewAdapter;
    private OnListFragmentInteractionListener mListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Labels for the sort dialog; index 0 maps to the stored "Firstname, LastName" order and index
     * 1 to "LastName, FirstName".
     */
    private String[] mSortOrders;
    /**
     * Choice in the sort dialog; reset from Preferences each time the dialog opens and persisted
     * only when Save is pressed.
     */
    private int mSelectedSortOrder = 0;
    /**
     * SQL fragment appended after mSourceQuery; it is empty or starts with " AND", e.g. " AND
     * groupId = 'G1'".
     */
    private String mSearchQuery;
    /**
     * SQL fragment for the selected tab's source, normally wrapped in parentheses with a trailing
     * space, e.g. "(favorite=1) ", so mSearchQuery can follow it directly.
     */
    private String mSourceQuery;

    /**
     * Handles the two actions registered in onResume and unregistered in onPause:
     * "FromContactsUtil" for device contacts, and "BroadcastFromXSIActions", of which only a "get"
     * event for the "Profile" service is acted on.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String err = intent.getStringExtra("error");
            String action = intent.getAction();
            String event = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");
            if ("FromContactsUtil".equals(action)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", error: " + err);

                // check to see if we are visible, this may be the only BroadCast from ContactsUtil
                // that we will receive at this point in time.
                if (isVisible() && isAdded() && mTabLayout.getSelectedTabPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_phone)) {
                    // Reached only while the fragment is shown with the phone tab selected; the
                    // source is reset to the bare phone filter, without the parentheses the tab
                    // listener adds, and the phone row count decides what is shown.
                    mSourceQuery = DirectoryDetails.AV_filter_phone;
                    final int count = CCBWDatabase.getInstance(getContext()).detailsDao().countUsers("phone");

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEmptyView.setVisibility(View.GONE);
                            mDataView.setVisibility(View.GONE);
                            // With no phone rows the list stays hidden and the empty message is
                            // shown; otherwise the list is shown and requeried.
                            if (count == 0) {
                                mEmptyView.setVisibility(View.VISIBLE);
                                mEmptyView.setText(R.string.contact_fragment_empty);
                            } else {
                                mEmptyView.setVisibility(View.GONE);
                                mDataView.setVisibility(View.VISIBLE);
                                // Appending a space leaves the SQL meaning unchanged; the string
                                // grows by one space on each such update.
                                mSourceQuery = mSourceQuery + " ";
                                requeryLiveData(mSourceQuery + mSearchQuery);
                            }
                        }
                    });
                }

            }
            // check to see if this Broadcast is from BroadWorks and is about the 'Profile' service.
            if ("BroadcastFromXSIActions".equals(action)) {
                String service = intent.getStringExtra("eventData");
                Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", service: " + service);

                // service is null-checked before equals, so a broadcast without "eventData" is
                // skipped.
                if ("get".equals(event) && service != null) {
                    if (service.equals("Profile")) {
                        // only requery when the enterprise tab is visible and selected.
                        if (isVisible() && isAdded() && mTabLayout.getSelectedTabPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_enterprise)) {
                            // Only the enterprise tab is requeried here, and only when it is
                            // selected in a visible fragment; other tabs do not use the profile's
                            // groupId.
                            Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + " - doing a requery()");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mEmptyView.setVisibility(View.GONE);
                                    mDataView.setVisibility(View.VISIBLE); // we've got data, so be sure to show it.
                                    mSourceQuery = mSourceQuery + " ";
                                    // The group filter can be built only once BroadWorks.mProfile
                                    // and its groupId are known, which is why the profile event
                                    // triggers this rebuild.
                                    if (Preferences.getInstance().isCCBW()
                                            && Preferences.getInstance().shouldFilterContactsOnGroupId()
                                            && BroadWorks.mProfile != null
                                            && BroadWorks.mProfile.groupId != null) {
                                        // This replaces mSearchQuery with only the group filter;
                                        // keywords typed earlier are added back below.
                                        // sqlEscapeString quotes the value and doubles inner
                                        // quotes, e.g. O'Neil becomes 'O''Neil'.
                                        mSearchQuery = " AND groupId = " + DatabaseUtils.sqlEscapeString(BroadWorks.mProfile.groupId);
                                    }
                                    // With search text present, onQueryTextChange rebuilds
                                    // mSearchQuery, group filter included, and requeries itself;
                                    // otherwise only the group filter is applied here.
                                    if (mSearchView != null && mSearchView.getQuery().length() > 0) {
                                        onQueryTextListener.onQueryTextChange(mSearchView.getQuery().toString());
                                    } else {
                                        requeryLiveData(mSourceQuery + mSearchQuery);
                                    }

                                }
                            });
                        }
                    }

                }

            }
        }
    };

    /**
     * Tab index to source filter: the string at index i is the filter for tab i. indexOf gives -1
     * for a filter whose tab was not added, so position tests for that filter match no added tab.
     */
    private List<String> mTabPositions = new ArrayList<>();


    // Mandatory constructor for instantiating the fragment (called by the FragmentManager when restoring a Fragment; or when the device is rotated, etc.)
    public ContactsFragment() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == kRequestCode_read_contacts) {
            // permissions and grantResults are parallel arrays of equal length, so the same index
            // reads a permission and its result.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Log.v(TAG, "onRequestPermissionsResult(), PERMISSION_GRANTED==true");
                        // On grant, the permission button is hidden and the message is switched to
                        // the plain empty text before device contacts are loaded.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mContactPermissionsButton.setVisibility(View.GONE);
                                mEmptyView.setText(R.string.contact_fragment_empty);
                            }
                        });
                        // loadContacts is given a null callback, so nothing here waits for the
                        // load to finish.
                        ContactUtil.getInstance().loadContacts(getContext(), null);
                    } else {
                        Log.v(TAG, "onRequestPermissionsResult(), PERMISSION_GRANTED==false");
                        // user disabled...
                    }
                }
            }
        }
    }

    /**
     * Only records the highlighted choice; nothing is stored until the dialog's Save button runs.
     */
    DialogInterface.OnClickListener sortOrderDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Log.d(TAG, "sortOrderDialogListener, onItemClick: " + mSortOrders[i]);
            mSelectedSortOrder = i;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        if (menu != null) {
            // Removes items already in the menu before this fragment's menu is inflated, so the
            // search and sort actions are not added twice.
            menu.clear();
        }
        inflater.inflate(R.menu.menu_enterprise_contacts, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setSubmitButtonEnabled(false);
        // The search field drives mSearchQuery through onQueryTextListener on every text change,
        // which is why submit is disabled.
        mSearchView.setOnQueryTextListener(onQueryTextListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.d(TAG, "onOptionsItemSelected()");
        // Id corresponds to the "sort" action.
        if (menuItem.getItemId() == R.id.action_sortorder) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.action_sortorder));
            builder.setIcon(R.drawable.ic_sort_black_24dp);

            // Re-reads the stored order so the dialog opens with the saved choice checked,
            // dropping any unsaved pick from an earlier dialog.
            mSelectedSortOrder = Preferences.getInstance().getSortOrder().equals("Firstname, LastName") ? 0 : 1;

            builder.setSingleChoiceItems(mSortOrders, mSelectedSortOrder, sortOrderDialogListener);

            builder.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stores one of two fixed strings, the same ones compared in onCreateView and
                    // above; requeryLiveData reads the order back from Preferences, so storing
                    // must come first.
                    Preferences.getInstance().setSortOrder(mSelectedSortOrder == 0 ? "Firstname, LastName" : "LastName, FirstName");
                    requeryLiveData(mSourceQuery + mSearchQuery);
                }
            });

            // Cancel has no listener, so the stored order and the current query are left
            // unchanged.
            builder.setNegativeButton(android.R.string.cancel, null);

            // show the dialog
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            return true;
        }

        if (menuItem.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected(), action == topbar_action_refresh");
            refresh();

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    public void contactsAreUpdated() {
        Log.d(TAG, "contactsAreUpdated()");
    }

    /**
     * Reloads the data behind the selected tab while the swipe spinner shows: the phone tab
     * reloads device contacts, and any other tab reloads the enterprise directory.
     */
    public void refresh() {
        Log.d(TAG, "refresh()");

        mSwipeRefreshLayout.setRefreshing(true);

        if (mTabLayout.getSelectedTabPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_phone)) {
            // Cached phone rows are deleted first, so the reload starts empty; without the
            // permission they stay deleted and the spinner is simply turned off.
            CCBWDatabase.getInstance(getContext()).detailsDao().clear("phone");

            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // The spinner is stopped from done() through runOnUiThread, since the callback may
                // not arrive on the UI thread.
                ContactUtil.getInstance().loadContacts(getContext().getApplicationContext(), new ContactUtil.DoneCallback() {
                    @Override
                    public void done(String doneContact) {
                        // just turn off the refresh spinner.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }

        } else {

            // clear all of the |HookStatus's before calling getEnterpriseDirectoryEntryFor().
            XSIEvents.getInstance(getContext()).mHookStatus.clear();
            // Hook status, presence and calendar rows in the database are cleared along with the
            // in-memory map, so no old state remains once the reload begins.
            CCBWDatabase.getInstance(getContext()).detailsDao().clearAllHookStatusAndPresence();
            CCBWDatabase.getInstance(getContext()).blueCloudPresenceDao().clear();
            CCBWDatabase.getInstance(getContext()).blueCloudCalendarAppointmentDao().clear();

            // Fetches the user's own entry first; only in its success callback is a
            // "kEventType_cc" event broadcast for the user and the whole directory requested.
            BroadWorks.getInstance(getContext()).getEnterpriseDirectoryEntryFor(Preferences.getInstance(getContext()).getUsername(),
                    new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String s) {
                            // manually send out a BroadCast
                            Log.d(TAG, "getEnterpriseDirectoryEntryFor(" + Preferences.getInstance(getContext()).getUsername() + ").onSuccessResponse()");
                            CCBWBroadcast.sendBroadcast((getContext()), TAG, "BroadcastFromXSIActions", "kEventType_cc",
                                    Preferences.getInstance(getContext()).getUsername(),
                                    null, null);
                            Log.d(TAG, "getEnterpriseDirectoryEntryFor(" + Preferences.getInstance(getContext()).getUsername() + ").onSuccessResponse()" +
                                    " - getting the entire directory now...");
                            // The directory request gets no callback, so the spinner is turned off
                            // as soon as the request is issued rather than when it completes.
                            BroadWorks.getInstance(getContext()).getEnterpriseDirectory(null);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    });

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate() savedInstanceState = " + savedInstanceState.toString());
        } else {
            Log.d(TAG, "onCreate()");
        }
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }


    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            Log.d(TAG, "onQueryTextSubmit(), s = " + s);
            // Returning false leaves submit to SearchView's default handling; filtering has
            // already happened in onQueryTextChange.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            Log.d(TAG, "onQueryTextChange(), s = " + s);

            // clear the previous search query
            mSearchQuery = "";

            // but, did we forget to set it this user's groupId??
            if (Preferences.getInstance().isCCBW()
                    && Preferences.getInstance().shouldFilterContactsOnGroupId()
                    && BroadWorks.mProfile != null
                    && BroadWorks.mProfile.groupId != null) {
                // The group filter is rebuilt first because mSearchQuery was just reset; keyword
                // clauses are appended after it.
                mSearchQuery = " AND groupId = " + DatabaseUtils.sqlEscapeString(BroadWorks.mProfile.groupId);
            }

            if (s != null && s.length() > 0) {
                // split the space delimited query into an array
                String[] keywords = s.split("\\W+");
                // Splitting on runs of non-word characters leaves only letters, digits and
                // underscores in each keyword; a leading separator yields an empty first keyword,
                // whose like '%%' clause matches every non-null searchdata.
                if (keywords != null && keywords.length > 0) {
                    mSearchQuery = mSearchQuery + " AND ";
                    for (int i = 0; i < keywords.length; i++) {
                        // Example: with groupId G1 and text "ann smi", mSearchQuery becomes " AND
                        // groupId = 'G1' AND (searchdata like '%ann%' AND searchdata like
                        // '%smi%')", so every keyword must match.
                        mSearchQuery = mSearchQuery + (i == 0 ? "(" : " AND ");
                        // NOTE `searchdata` is a better constraint then using |lastname
                        mSearchQuery = mSearchQuery + "searchdata like '%" + keywords[i] + "%'";
                    }
                    mSearchQuery = mSearchQuery + ")";
                }
            }

            // Clearing the text also ends here, requerying with only the group filter or none.
            requeryLiveData(mSourceQuery + mSearchQuery);
            return true;

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_fragment, container, false);

        Log.d(TAG, "onCreateView()");

        // pre/no query
        mSearchQuery = "";

        // since this user only has access to a subset of the contacts, we should filter our search from their groupId
        if (Preferences.getInstance().isCCBW()
                && Preferences.getInstance().shouldFilterContactsOnGroupId()
                && BroadWorks.mProfile != null
                && BroadWorks.mProfile.groupId != null) {
            // ensure to include a space character at the beginning of the line below so that
            // it is properly appended and doesn't get run together with anything else.
            mSearchQuery = " AND groupId = " + DatabaseUtils.sqlEscapeString(BroadWorks.mProfile.groupId);
        }

        // Label order must match the 0/1 mapping used by the sort dialog and by the stored sort
        // order.
        mSortOrders = new String[]{getString(R.string.sort_order_firstname_first), getString(R.string.sort_order_lastname_first)};
        mSelectedSortOrder = Preferences.getInstance().getSortOrder().equals("Firstname, LastName") ? 0 : 1;

        // The layout nests LinearLayout, then swipe_container, then list; each instanceof step
        // narrows view to the next level, and the fields set here are used by all later callbacks.
        if (view instanceof LinearLayout) {
            mContactsView = (LinearLayout) view;
            mTabLayout = mContactsView.findViewById(R.id.tablayout);
            mEmptyView = mContactsView.findViewById(R.id.empty_view);
            mDataView = mContactsView.findViewById(R.id.data_view);
            mContactPermissionsButton = mContactsView.findViewById(R.id.contact_permission_button);

            view = mContactsView.findViewById(R.id.swipe_container);

            // Cleared before tabs are added so the list stays aligned with the tab layout.
            // Positions shift with the optional tabs: with favorites and personal shown, favorites
            // is 0, enterprise 1, personal 2, phone 3 and all 4; with neither, enterprise is 0,
            // phone 1 and all 2.
            mTabPositions.clear();
            if (Preferences.getInstance().shouldShowFavorites()) {
                mTabPositions.add("favorite=1");
                mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.contacts_favorites)));
            }

            mTabPositions.add(DirectoryDetails.AV_filter_enterprise);
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.contacts_enterprise)));

            // only show the "personal" tab if this is a QSC deployment and 'shouldShowPersonalDirectory'
            if (Preferences.getInstance(getContext()).isQSC() && Preferences.getInstance(getContext()).shouldShowPersonalDirectory()) {
                mTabPositions.add(DirectoryDetails.AV_filter_personal);
                mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.contacts_personal)));
            }

            mTabPositions.add(DirectoryDetails.AV_filter_phone);
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.contacts_phone)));

            // The All tab's filter is a literal condition on source and also serves as its key in
            // mTabPositions.
            mTabPositions.add("source is not null");
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.contacts_all)));

            // Added after all tabs, so the first tab's automatic selection on addTab does not
            // reach it; each later selection rebuilds mSourceQuery from scratch and requeries.
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    String logMessage = null;

                    // Visibility is reset for every newly selected tab; only the phone tab with
                    // zero rows hides the list again below.
                    mEmptyView.setVisibility(View.GONE);
                    mDataView.setVisibility(View.VISIBLE);
                    mContactPermissionsButton.setVisibility(View.GONE);

                    // Each matching branch appends its filter inside the parenthesis opened here;
                    // the closing ") " is added after all checks.
                    mSourceQuery = "(";

                    if (tab.getPosition() == mTabPositions.indexOf("source is not null")) {
                        mSourceQuery = mSourceQuery + "source is not null";
                        logMessage = "contacts_tab_all";
                    }
                    // Enterprise example: on QSC the source becomes "(<enterprise> OR <group>) ";
                    // otherwise personal and common-contact sources are OR-ed in according to the
                    // two preferences.
                    if (tab.getPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_enterprise)) {
                        mSourceQuery = mSourceQuery + DirectoryDetails.AV_filter_enterprise;
                        // QSC has an additional |source of 'group'

                        if (Preferences.getInstance(getContext()).isQSC()) {
                            mSourceQuery = mSourceQuery + " OR " + DirectoryDetails.AV_filter_group;
                        } else {
                            // at the discretion of the user, also include the |AV_filter_personal source if the
                            // `shouldIncludePersonalContacts` is set so.
                            if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts()) {
                                mSourceQuery = mSourceQuery + " OR " + DirectoryDetails.AV_filter_personal;
                            }

                            // User has also chosen to show Common Contacts
                            if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts()) {
                                mSourceQuery = mSourceQuery + " OR " + DirectoryDetails.AV_filter_group;
                            }
                        }

                        logMessage = "contacts_tab_enterprise";
                    }
                    if (tab.getPosition() == mTabPositions.indexOf("favorite=1")) {
                        mSourceQuery = mSourceQuery + "favorite=1";
                        logMessage = "contacts_tab_favorites";
                    }
                    if (tab.getPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_phone)) {
                        mSourceQuery = mSourceQuery + DirectoryDetails.AV_filter_phone;
                        // Zero phone rows means nothing is loaded; the permission check then picks
                        // the message and whether the request button appears.
                        final int count = CCBWDatabase.getInstance(getContext()).detailsDao().countUsers("phone");

                        if (count == 0) {
                            mEmptyView.setVisibility(View.VISIBLE);
                            mDataView.setVisibility(View.GONE);

                            if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                mEmptyView.setText(R.string.contact_fragment_empty);
                            } else {
                                mEmptyView.setText(R.string.contact_fragment_phone_contacts_access_not_permitted);
                                mContactPermissionsButton.setVisibility(View.VISIBLE);
                                // A new click listener is set each time this path runs, replacing
                                // the previous one.
                                mContactPermissionsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        android.util.Log.v(TAG, "mContactPermissionsButton.onClick(), doing a requestPermissions(), for READ_CONTACTS");
                                        // Calling the fragment's requestPermissions delivers the
                                        // result to this fragment's onRequestPermissionsResult,
                                        // where the request code is checked.
                                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, kRequestCode_read_contacts);
                                    }
                                });
                            }
                        }
                        logMessage = "contacts_tab_phone";
                    }
                    if (tab.getPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_group)) {
                        mSourceQuery = mSourceQuery + DirectoryDetails.AV_filter_group;
                        logMessage = "contacts_tab_group";
                    }
                    if (tab.getPosition() == mTabPositions.indexOf(DirectoryDetails.AV_filter_personal)) {
                        mSourceQuery = mSourceQuery + DirectoryDetails.AV_filter_personal;
                        logMessage = "contacts_tab_personal";
                    }

                    // The closing parenthesis and trailing space keep the source filter apart from
                    // mSearchQuery's leading " AND".
                    mSourceQuery = mSourceQuery + ") ";

                    Log.d(TAG, "mTabLayout.onTabSelected() " + logMessage + ", mSourceQuery: " + mSourceQuery);
                    // Search text and group filter survive tab changes, because only mSourceQuery
                    // is rebuilt.
                    requeryLiveData(mSourceQuery + mSearchQuery);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }

        // start with defaults of Favorites or Enterprise
        if (CCBWDatabase.getInstance(getContext()).detailsDao().countFavorites() > 0 && mTabPositions.indexOf("favorite=1") >= 0) {
            // mSourceQuery is set directly instead of through the listener: selecting a tab that
            // is already selected is reported as a reselect, which the listener ignores, and
            // requeryLiveData does nothing before the fragment is visible. Favorites is chosen
            // only when at least one favorite exists and its tab was added.
            mSourceQuery = "favorite=1";
            mTabLayout.getTabAt(mTabPositions.indexOf("favorite=1")).select();
        } else {
            // Same enterprise filter that the tab listener builds; the two copies must stay in
            // step.
            mSourceQuery = "(" + DirectoryDetails.AV_filter_enterprise;
            if (Preferences.getInstance(getContext()).isQSC()) {
                mSourceQuery = mSourceQuery + " OR " + DirectoryDetails.AV_filter_group;

            } else {
                // at the discretion of the user, also include the |AV_filter_personal source if the
                // `shouldIncludePersonalContacts` is set so.
                if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts()) {
                    mSourceQuery = mSourceQuery + " OR " + DirectoryDetails.AV_filter_personal;
                }

                // User has also chosen to show Common Contacts
                if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts()) {
                    mSourceQuery = mSourceQuery + " OR " + DirectoryDetails.AV_filter_group;
                }
            }
            mSourceQuery = mSourceQuery + ") ";
            mTabLayout.getTabAt(mTabPositions.indexOf(DirectoryDetails.AV_filter_enterprise)).select();
        }

        if (view instanceof SwipeRefreshLayout) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) view;
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
            mSwipeRefreshLayout.setRefreshing(false);
            // Pull-to-refresh is disabled, so refresh is reached through the toolbar refresh
            // action; the layout is still used to show the spinner.
            mSwipeRefreshLayout.setEnabled(false);
            view = mSwipeRefreshLayout.findViewById(R.id.list);
        }

        if (view instanceof FastScrollRecyclerView) {
            Context context = view.getContext();
            mRecyclerView = (FastScrollRecyclerView) view;

            // Scoped to the activity, so the same view model instance is returned to anything else
            // that requests it from that activity.
            mViewModel = ViewModelProviders.of(getActivity()).get(DirectoryDetailsViewModel.class);
            mObserver = new Observer<List<DirectoryDetails>>() {
                @Override
                public void onChanged(@Nullable List<DirectoryDetails> directory) {
                    Log.d(TAG, "onCreateView(), onChanged() - directory.size(): " + directory.size());
                    mRecyclerViewAdapter.addItems(directory);
                }
            };

            // This first LiveData is created but not observed here; onResume attaches mObserver,
            // and requeryLiveData then replaces both.
            mLiveData = mViewModel.getEnterpriseDirectory(mSourceQuery + mSearchQuery, Preferences.getInstance(getContext()).getSortOrder());
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter starts empty and gets rows only through the observer; this fragment is
            // passed as its click listener, so row clicks arrive in onClick.
            mRecyclerViewAdapter = new ContactsFragmentRecyclerViewAdapter(getContext().getApplicationContext(), new ArrayList<DirectoryDetails>(), this, R.layout.contact_fragment_row);

            mRecyclerView.setAdapter(mRecyclerViewAdapter);
            mRecyclerView.setOnFastScrollStateChangeListener(new OnFastScrollStateChangeListener() {
                @Override
                public void onFastScrollStart() {
                    // mIsScrolling is set while the fast-scroll thumb is dragged; when dragging
                    // stops the flag is cleared and the whole list is rebound.
                    mRecyclerViewAdapter.mIsScrolling = true;
                }

                @Override
                public void onFastScrollStop() {
                    mRecyclerViewAdapter.mIsScrolling = false;
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }

        // Returns the root layout, not the innermost view that the casts above walked down to.
        return mContactsView;
    }

    @Override
    public void onClick(View view) {
        // The clicked view's tag must be a DirectoryDetails, or the cast fails.
        DirectoryDetails details = (DirectoryDetails) view.getTag();
        Log.d(TAG, "onClick(), details = " + details.toString());
        Log.d(TAG, "onClick(), userId = " + details.userId);
        Log.d(TAG, "onClick(), source = " + details.source);

        Intent newIntent = null;
        Bundle bundle = new Bundle();
        // Phone contacts open PhoneContactDetailActivity with the device contact id; every other
        // source opens ContactDetailActivity; both receive the userId.
        if ("phone".equals(details.source)) {
            newIntent = new Intent(getActivity(), PhoneContactDetailActivity.class);
            bundle.putLong("id", details.phone_contact_id);

        } else {
            newIntent = new Intent(getActivity(), ContactDetailActivity.class);
        }

        bundle.putString("userId", details.userId);

        newIntent.putExtras(bundle);
        startActivity(newIntent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context throws at
        // once.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Swaps the observed query: detaches the observer from the old LiveData, gets a new LiveData
     * for queryString and the stored sort order, and observes it. When the fragment is not both
     * added and visible nothing changes, so early calls such as onTabSelected during onCreateView
     * have no effect.
     */
    void requeryLiveData(String queryString) {
        Log.d(TAG, "requeryLiveData(), query: " + queryString);

        // should ensure that we are visible and added.
        if (isAdded() && isVisible()) {
            if (mObserver != null) {
                mLiveData.removeObserver(mObserver);
            }
            mObserver = null;

            mLiveData = mViewModel.getEnterpriseDirectory(queryString, Preferences.getInstance(getContext()).getSortOrder());
            mObserver = new Observer<List<DirectoryDetails>>() {
                @Override
                public void onChanged(@Nullable List<DirectoryDetails> directory) {
                    Log.d(TAG, "requeryLiveData(), onChanged() - directory.isEmpty(): " + directory.isEmpty());
                    mRecyclerViewAdapter.addItems(directory);
                }
            };
            // The fragment is the lifecycle owner, and the observer is also removed explicitly
            // before each replacement and in onPause.
            mLiveData.observe(this, mObserver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

        if (mSearchView != null) {
            mSearchView.clearFocus();
        }

        // Pairs with registerReceiver in onResume, so the receiver is active only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(updateReceiver);

        // The observer is dropped here; onResume builds a fresh one through requeryLiveData.
        if (mObserver != null) {
            mLiveData.removeObserver(mObserver);
        }
        mObserver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // True only when onPause has not run since onCreateView, i.e. on the first resume; later
        // resumes find mObserver null.
        if (mObserver != null && mLiveData != null) {
            mLiveData.observe(this, mObserver);
        }

        // The filter lists the two actions updateReceiver checks.
        IntentFilter filter = new IntentFilter("FromContactsUtil");
        filter.addAction("BroadcastFromXSIActions");

        // The requery runs before the receiver is registered, so broadcasts can only requery after
        // this one.
        requeryLiveData(mSourceQuery + mSearchQuery);
        getActivity().registerReceiver(updateReceiver, filter);

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DirectoryDetails item);
    }
}
