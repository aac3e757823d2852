/*
 * Shows one directory contact, or the signed-in user's own entry, as a list of typed rows, and
 * lets the user act on them: dial, text, email, return a number to an active call, switch zone or
 * mobile identity, join or leave call centers, and change ACD state. The arguments read in
 * onCreateView choose the mode and load the stored DirectoryDetails. initAdapter and
 * updateContactDetailRows then fill mContactDetailRows, which a ContactDetailFragmentRowAdapter
 * renders using the three listener fields. While the fragment is resumed, updateReceiver reloads
 * details on matching broadcasts and calls updateListView, which rebuilds only while the fragment
 * is visible and added. Write actions change shared settings objects in memory first, show
 * mProgressDialog, then start an async write whose completion dismisses the dialog, shows any
 * error in a Snackbar and re-renders.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.ListFragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointment;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;




/**
 * A ListFragment driven by its arguments bundle. kMe, kPickerMode and kPickerAction pick the
 * layout and row set, and "userId" plus kID identify whose details are shown.
 */
public class ContactDetailFragment extends ListFragment {
    static String TAG="ccbw."+ContactDetailFragment.class.getSimpleName();
    /**
     * Request code for the CALL_PHONE permission request. onRequestPermissionsResult reacts only
     * to results carrying this code.
     */
    private static int kRequestCode_askPermissions = 11;

    /**
     * Argument key. When true, the fragment shows the user's own entry with the me layout, and
     * setUserVisible replaces mUserId with the stored username.
     */
    public static final String kMe = "me";
    /**
     * Argument key for picker mode, where tapping a number hands it back to the calling activity
     * instead of dialing it.
     */
    public static final String kPickerMode = "pickermode";
    /**
     * Argument key for an int compared with the ActiveCallNewActivity picker constants, which
     * chooses the action bar title in picker mode.
     */
    public static final String kPickerAction = "pickeraction";

    /**
     * Stored directory record for mUserId; nearly every row decision reads it. It stays null for
     * an empty userId, is reloaded on matching broadcasts and in setUserVisible, and refresh loads
     * it lazily when it is still null.
     */
    DirectoryDetails mEnterpriseDirectoryDetails = null;
    /**
     * Cached BlueCloud contact. Its ExtendedPresence, CalendarPresence and JobPrivatePresence
     * flags decide which requests refresh issues and which rows are added.
     */
    BlueCloudContact mBlueCloudContact = null;
    /**
     * Appointments reloaded on every row rebuild. Only their count is used here: more than one
     * appointment adds a second calendar row.
     */
    List<BlueCloudCalendarAppointment> mBlueCloudCalendar = null;


    /**
     * Created afresh in each onCreateView, then cleared and refilled in place by
     * updateContactDetailRows rather than replaced. Both adapter constructions receive this same
     * list instance.
     */
    private List<ContactDetailFragmentRow> mContactDetailRows;

    /**
     * Argument key for mContactId, a long that is passed on to the row adapter.
     */
    public static final String kID = "id";
    /**
     * Stays 0 when the kID argument is absent, because Bundle.getLong defaults to 0.
     */
    long mContactId = 0;
    String mUserId = null;

    /**
     * Only one progress dialog is tracked at a time. Each write action overwrites this field, and
     * completion callbacks, onResume and the put-completed broadcast dismiss it and set it to
     * null.
     */
    ProgressDialog mProgressDialog = null;

    boolean mIsMe = false;
    boolean mPickerMode = false;
    /**
     * Overwritten in onCreateView by getInt, which returns 0 when the key is missing, so this
     * default only survives when there are no arguments at all.
     */
    int mPickerAction = ActiveCallNewActivity.PickerModeAddCall;

    /**
     * Reads the arguments, inflates one of three layouts, builds the first rows and adapter
     * through initAdapter, and labels where the contact came from. Arguments must be read first,
     * because the layout choice, initAdapter and the source label all depend on mPickerMode, mIsMe
     * and the loaded details.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();

        if (b != null) {
            // Plain "userId" string key, unlike the constant keys used for the other arguments.
            mUserId = b.getString("userId");
            mContactId = b.getLong(kID);
                // Details are looked up only for a non-empty userId. Otherwise the field stays
                // null and initAdapter logs and builds no adapter.
                if (mUserId != null && mUserId.length() > 0) {
                mEnterpriseDirectoryDetails = CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(mUserId);
            }

            mPickerMode = b.getBoolean(kPickerMode, false);
            mIsMe = b.getBoolean(kMe, false);

            mPickerAction = b.getInt(kPickerAction);

            Log.d(TAG, "onCreateView, mUserId: " + mUserId + ", mIsMe: " + mIsMe + ", mPickerMode: " + mPickerMode);

            // Picker mode retitles the hosting activity's action bar. Blind transfer gets its own
            // title, add-call and keypad share another, any other action keeps the current title,
            // and the up arrow is enabled so home is handled in onOptionsItemSelected.
            if (mPickerMode) {
                AppCompatActivity activity = ((AppCompatActivity)getActivity());
                ActionBar actionBar = activity.getSupportActionBar();

                if (mPickerAction == ActiveCallNewActivity.PickerModeBlindTransfer) {
                    actionBar.setTitle(R.string.activecall_contactpicker_blind_transfer);
                }
                else if (mPickerAction == ActiveCallNewActivity.PickerModeAddCall ||
                        mPickerAction == ActiveCallNewActivity.PickerModeKeypad) {
                    actionBar.setTitle(R.string.activecall_contactpicker_add);
                }



                actionBar.setDisplayHomeAsUpEnabled(true);

            }
        }
        else {
            Log.d(TAG, "onCreateView, iznogood - no b");
        }

        View rootView;

        // Picker mode takes precedence over me mode. For example, with both flags true the picker
        // layout is inflated.
        if (mPickerMode) {
            rootView = inflater.inflate(R.layout.contactdetail_pickerfragment, container, false );
        }
        else if (mIsMe) {
            rootView = inflater.inflate(R.layout.me_fragment, container, false);
        }
        else {
            rootView = inflater.inflate(R.layout.contactdetail_fragment, container, false);
        }
        // A new list is created before initAdapter so rows from an earlier view are not carried
        // over.
        mContactDetailRows = new ArrayList<ContactDetailFragmentRow>();
        initAdapter();

        // ListFragment expects the inflated layout to contain a ListView with the
        // android.R.id.list id.
        ListView lv = (ListView)rootView.findViewById(android.R.id.list);
        if (lv != null) {
            lv.setDividerHeight(0);
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                Log.d(TAG, "onItemClick(), v.getTag().toString(): " + v.getTag().toString());
            }
        });
// Enables onCreateOptionsMenu so the favorite star can be shown.
setHasOptionsMenu(true);

        // Maps the stored source string to a label: Enterprise, GroupCommon, Personal, phone and
        // EnterpriseCommon each have their own text. Any other value leaves the inflated text
        // unchanged, and me mode hides the label.
        TextView v = rootView.findViewById(R.id.contacts_fragment_row_source);
        if (v != null) {
            if (mIsMe) {
                v.setVisibility(View.GONE);
            }
            else if (mEnterpriseDirectoryDetails != null) {
                if ("Enterprise".equals(mEnterpriseDirectoryDetails.source)) {
                    v.setText(getString(R.string.source_is_enterprise));
                }
                else if ("GroupCommon".equals(mEnterpriseDirectoryDetails.source)) {
                    v.setText(getString(R.string.source_is_group));
                }
                else if ("Personal".equals(mEnterpriseDirectoryDetails.source)) {
                    v.setText(getString(R.string.source_is_personal));
                }
                else if ("phone".equals(mEnterpriseDirectoryDetails.source)) {
                    v.setText(getString(R.string.source_is_phone));
                }
                else if ("EnterpriseCommon".equals(mEnterpriseDirectoryDetails.source)) {
                    v.setText(getString(R.string.source_is_enterprise_common));
                }
            }
        }

        return rootView;
    }

    /**
     * Builds the rows and a new adapter, but only when directory details are loaded. Along the way
     * it may start an enterprise directory fetch and set the contact photo.
     */
    void initAdapter() {
        Log.d(TAG, "initAdapter()");

        if (mEnterpriseDirectoryDetails != null) {


            // For enterprise contacts, and only when BroadWorks has at least one service, a fresh
            // directory entry is requested asynchronously. Its callback re-renders through
            // updateListView whether or not an error is reported.
            if (mEnterpriseDirectoryDetails != null &&
                    "Enterprise".equals(mEnterpriseDirectoryDetails.source) &&
                    BroadWorks.getInstance(getContext()).mServices.size() > 0
                    ) {
                BroadWorks.getInstance(getContext()).getEnterpriseDirectoryEntryFor(
                        mEnterpriseDirectoryDetails.userId,
                        new BroadWorks.DoneCallback() {


                            @Override
                            public void done(String error) {


                                updateListView();
                            }
                        }
                );
            }


            // The BlueCloud contact must be loaded before updateContactDetailRows, which reads it
            // for the presence, calendar and zone rows.
            mBlueCloudContact = CCBWDatabase.getInstance(getContext()).blueCloudContactDao().getBlueCloudContact(mEnterpriseDirectoryDetails.userId);

            updateContactDetailRows();

            // A photo is only looked up for other people's contacts, and only when READ_CONTACTS
            // is already granted; this method never asks for it. The main number is tried first,
            // then the mobile number.
            if (mIsMe == false) {
                Bitmap photo = null;

                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                    if (mEnterpriseDirectoryDetails.number != null) {
                        photo = loadContactPhoto(getResources(), getActivity().getContentResolver(), mEnterpriseDirectoryDetails.number);
                    }
                    if (photo == null) {
                        if (mEnterpriseDirectoryDetails.additionalDetails_mobile != null) {
                            photo = loadContactPhoto(getResources(), getActivity().getContentResolver(), mEnterpriseDirectoryDetails.additionalDetails_mobile);
                        }
                    }

                    if (photo != null) {
                        BitmapDrawable myDrawable = new BitmapDrawable(getResources(), photo);

                        // Both photo targets are looked up among the hosting activity's views, and
                        // each one is skipped when it is absent.
                        ImageView toolbarImage = (ImageView)getActivity().findViewById(R.id.toolbar_bg_image);
                        if (toolbarImage != null) {
                            toolbarImage.setImageDrawable(myDrawable);
                            // Moves the toolbar image to child index 0 so it is drawn beneath its
                            // siblings.
                            sendViewToBack(toolbarImage);
                        }

                        ImageButton img = (ImageButton) getActivity().findViewById(R.id.contactdetail_fragment_name_row_photo);
                        if (img != null) {
                            img.setImageDrawable(myDrawable);
                        }
                    }
                }

            }

            // The adapter receives the shared row list, mUserId, mContactId and the click, spinner
            // and switch listeners that handle taps inside rows.
            setListAdapter(new ContactDetailFragmentRowAdapter(getActivity(), mContactDetailRows, mUserId, mOnClickListener, mOnSpinnerItemSelectedListener, mOnCheckedChangeListener, mContactId));


        }
        else {
            Log.d(TAG, "initAdapter - iznogood -  mEnterpriseDirectoryDetails==null");
        }
    }


    /**
     * Removes the view and re-adds it at index 0 of the same parent, so it is drawn first under
     * the default drawing order. It does nothing for a view without a parent.
     */
    public void sendViewToBack(final View v) {
        ViewGroup parent = (ViewGroup)v.getParent();
        if (null != parent) {
            parent.removeView(v);
            parent.addView(v, 0);
        }
    }



    /**
     * Resolves the number to a contacts-provider id, then decodes that contact's photo stream. It
     * returns null when no contact matches (id 0), when the contact has no photo, or when
     * BitmapFactory cannot decode the stream. The stream is closed in finally even if decoding
     * throws.
     */
    public Bitmap loadContactPhoto(Resources resources, ContentResolver contentResolver, String number) {

        Bitmap photo = null;

        Log.d(TAG, "loadContactPhoto(" + number + ")");

        long id = findContactId(contentResolver, number);
        if (id > 0) {


            Log.d(TAG, "got an id: " + id);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    contentResolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));

                if (input == null) {
                    Log.d(TAG, "loadContactPhoto(" + number + "),input==null");
                    return null;
                }

                try {
                    photo = BitmapFactory.decodeStream(input);
                } finally {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.d(TAG, "loadContactPhoto(" + number + "), close failed: " + e.getMessage());
                    }
                }
        }

        return photo;


    }


    /**
     * Queries the PhoneLookup filter URI, which matches numbers the way the contacts provider
     * does. It returns the _ID of the first matching row, or 0 when nothing matches or the cursor
     * is null; callers treat only values above 0 as found.
     */
    private static long findContactId (ContentResolver cr, String srcPhoneNumber) {
        Log.v(TAG, "findContact(" + srcPhoneNumber + ")");

        String[] projection = new String[] {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID
        };


        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        // The number is URI-encoded because characters such as '+' or '#' would otherwise change
        // the path.
        Uri contactUri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(srcPhoneNumber));

        Cursor cursor = cr.query(contactUri, projection, selection, selectionArgs, sortOrder);
        long res = 0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                res = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));


            }
            cursor.close();
        }

        return res;
    }

    /**
     * Handles only results for this fragment's request code, walking the parallel permissions and
     * grantResults arrays. A denied CALL_PHONE shows a Snackbar. A grant does not retry the call
     * that triggered the request, so the user has to tap the number again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        if (requestCode == kRequestCode_askPermissions) {
            for (int i = 0; i < permissions.length; i++) {
                String p = permissions[i];
                 int g = grantResults[i];

            if (p.equals(Manifest.permission.CALL_PHONE)) {
                if (g != PackageManager.PERMISSION_GRANTED) {
                    View view = getActivity().findViewById(android.R.id.content);
                    if (view != null) {
                        Snackbar snack = Snackbar.make(view, R.string.dialing_not_permitted, Snackbar.LENGTH_LONG);
                        snack.show();
                    }
                }
            }
        }
        }
    }

    /**
     * Clears the menu first so items from earlier inflations are not duplicated. The favorite star
     * is shown only for other contacts when favorites are enabled: the "on" menu when the contact
     * is already a favorite, the "off" menu otherwise.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");

        if (menu != null) {
            menu.clear();
        }

        if (! mIsMe && Preferences.getInstance().shouldShowFavorites()) {
            if (Preferences.getInstance(getContext()).isFavorite(mUserId)) {
                inflater.inflate(R.menu.favorite_on, menu);
            } else {
                inflater.inflate(R.menu.favorite_off, menu);
            }
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The "on" item means the contact is currently a favorite, so pressing it removes the
        // favorite. Preferences and the database row are updated together so both stay in
        // agreement, and invalidateOptionsMenu re-runs onCreateOptionsMenu to swap the icon.
        if (item.getItemId() == R.id.action_favorite_on) {
            Log.d(TAG, "onOptionsItemSelected(), action_favorite_on pressed");

            Preferences.getInstance(getContext()).removeFavorite(mUserId);
            CCBWDatabase.getInstance(getContext()).detailsDao().updateFavorite(mUserId, false);
            getActivity().invalidateOptionsMenu();

            return true;
        }
        else if (item.getItemId() == R.id.action_favorite_off) {
            Log.d(TAG, "onOptionsItemSelected(), action_favorite_off pressed");

            Preferences.getInstance(getContext()).addFavorite(mUserId);
            CCBWDatabase.getInstance(getContext()).detailsDao().updateFavorite(mUserId, true);
            getActivity().invalidateOptionsMenu();
            return true;

        }
        else if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected(), home pressed");

            getActivity().onBackPressed();

            return true;
        }
        else if (item.getItemId() == R.id.action_refresh) {
			Log.d(TAG, "onOptionsItemSelected: refresh");
            refresh();
            return true;

        }
		Log.d(TAG, "onOptionsItemSelected: something else than refresh: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }


    /**
     * Registered in onResume and unregistered in onPause, so it only runs while the fragment is
     * resumed. The action blocks are independent ifs, so one intent can dismiss the progress
     * dialog, run one action block and show its error extra.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            String callError = intent.getStringExtra("error");

            String eventType = intent.getStringExtra("EventType");
            String eventData = intent.getStringExtra("eventData");
            String eventUserId = intent.getStringExtra("userId");




            // The progress dialog closes on a put-completed event carried by any action, and on
            // any calls broadcast.
            if (mProgressDialog != null &&
                    ("kEventType_putCompleted".equals(eventType) ||
                            "BroadcastFromCalls".equals(action))
                    ) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            }

            // XSI events reload the details when they concern the displayed user. A cc event
            // re-renders the list, and hook-status or presence events for this contact re-render
            // it as well. When the BlueCloud contact has extended presence, those events also
            // trigger a presence request.
            if ("BroadcastFromXSIEvents".equals(action)) {
                if (mUserId != null && mUserId.equals(eventUserId)) {
                    mEnterpriseDirectoryDetails = CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(eventUserId);
                }



                if ("kEventType_cc".equals(eventType)) {
                    Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + eventUserId + ", error: " + callError);
                    updateListView();
                }

                if ("kEventType_hookStatus".equals(eventType) || "kEventType_presence".equals(eventType)) {
                    if (eventUserId != null &&
                            mEnterpriseDirectoryDetails != null &&
                            eventUserId.equals(mEnterpriseDirectoryDetails.userId)) {


                        Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + eventUserId + ", data: " + eventData + ", error: " + callError + ", details: " + mEnterpriseDirectoryDetails.toString());

                        updateListView();
                        if (Preferences.getInstance().isTDCA()) {
                            if (mBlueCloudContact != null && mBlueCloudContact.ExtendedPresence) {
                                BlueCloud.getInstance(getActivity()).getPresence(eventUserId, mBlueCloudContact.Id);
                            }

                        }
                    }
                }
            }

            if ("BroadcastFromBlueCloud".equals(action)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", data: " + eventData + ", error: " + callError);
                updateListView();
            }

            // Action and BroadWorks broadcasts always re-render the list. The details are reloaded
            // first only when the broadcast's userId matches the displayed user.
            if ("BroadcastFromXSIActions".equals(action) || "BroadcastFromBroadWorks".equals(action)) {


                Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + eventUserId + ", error: " + callError);
                if (mUserId != null && mUserId.equals(eventUserId)) {
                    mEnterpriseDirectoryDetails = CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(eventUserId);

                }
                updateListView();
            }

            if ("BroadcastFromCalls".equals(action)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + eventUserId + ", error: " + callError);
            }


            // The error extra is shown unless it is null, empty or exactly "OK". For example, "OK"
            // shows nothing, while any other non-empty text appears as a Snackbar.
            if (callError != null && callError.length() > 0 && callError.equals("OK") == false) {
                View view = getActivity().findViewById(android.R.id.content);
                if (view != null) {
                    Snackbar snack = Snackbar.make(view, callError, Snackbar.LENGTH_LONG);
                    snack.show();
                }
            }
        }
    };
    /**
     * setUserVisible reloads details and the adapter first. Any stale progress dialog is then
     * dropped, and the receiver is registered before refresh starts its requests, so broadcasts
     * produced after this point reach updateReceiver.
     */
    @Override
    public void onResume() {
        super.onResume();


        Log.d(TAG, "onResume()");
        setUserVisible(true);


        // A dialog left over from before the pause is closed here. A write that is still running
        // will then find the field null and skip its own dismissal.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;



        IntentFilter filter = new IntentFilter("BroadcastFromCalls");
        filter.addAction("BroadcastFromXSIActions");
        filter.addAction("BroadcastFromXSIEvents");
        filter.addAction("BroadcastFromBlueCloud");
        filter.addAction("BroadcastFromBroadWorks");
        getActivity().registerReceiver(updateReceiver, filter);

        refresh();
        updateListView();



        Preferences.getInstance().haveGoogleAnalytics();

        if (mEnterpriseDirectoryDetails != null) {
            Log.d(TAG, "onResume(), mUserId: " + mUserId + ", mEnterpriseDirectoryDetails.userId: " + mEnterpriseDirectoryDetails.userId);
        }
        else {
            Log.d(TAG, "onResume(), mUserId: " + mUserId + ", mEnterpriseDirectoryDetails==null");
        }

    }

    /**
     * The unregisterReceiver call must stay paired with the registration in onResume, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     * setUserVisible(false) only logs.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

        setUserVisible(false);


        if (mEnterpriseDirectoryDetails != null) {
            Log.d(TAG, "onPause(), userId: " + mEnterpriseDirectoryDetails.userId);
        }
        else {
            Log.d(TAG, "onPause(), mEnterpriseDirectoryDetails==null");
        }

        getActivity().unregisterReceiver(updateReceiver);

    }

    /**
     * Only logs. At this point the details may still be null, because arguments are read later in
     * onCreateView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mEnterpriseDirectoryDetails != null) {
            Log.d(TAG, "onAttach(), userId: " + mEnterpriseDirectoryDetails.userId);
        }
        else {
            Log.d(TAG, "onAttach(), mEnterpriseDirectoryDetails==null");
        }
    }

    /**
     * Only logs which contact is being detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mEnterpriseDirectoryDetails != null) {
            Log.d(TAG, "onDetach(), userId: " + mEnterpriseDirectoryDetails.userId);
        }
        else {
            Log.d(TAG, "onDetach(), mEnterpriseDirectoryDetails==null");
        }
    }



    /**
     * Dispatches on the tapped row's layout id. Row names set in updateContactDetailRows, such as
     * "Private", "Job" and "PrivateIdentity", must match the literals tested here.
     */
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        Log.d(TAG, "onListItemClick(), position: " + position + ", item.name: " + mContactDetailRows.get(position).name);

        ContactDetailFragmentRow cdfr = mContactDetailRows.get(position);

        // Zone rows act only when BlueCloud holds an MEX and the tapped zone differs from the
        // current one. The progress text is built before Zone is overwritten, so it reads old then
        // new. For example, with zone "Job" and "Private" tapped, it shows Job to Private, sets
        // Zone to Private locally, and then sends putMEX.
        if (cdfr.layout == R.layout.contactdetail_fragment_mex_row &&
                BlueCloud.getInstance(getContext()).mMEX != null
                ) {
            String currentZone = BlueCloud.getInstance(getContext()).mMEX.Zone;
            String requestedZone = null;

            if (cdfr.name.equals("Private")) {
                if ("Private".equals(currentZone) == false) {
                    requestedZone = "Private";
                }
            }
            else if (cdfr.name.equals("Job")) {
                if ("Job".equals(currentZone) == false) {
                    requestedZone = "Job";
                }
            }

            if (requestedZone != null) {
                mProgressDialog = ProgressDialog.show(getContext(), null, String.format(getString(R.string.progress_changing_mex), Translator.getInstance().getString(BlueCloud.getInstance(getContext()).mMEX.Zone), Translator.getInstance().getString(requestedZone)), true);

                // The zone is changed in memory before the server confirms it, so the immediate
                // re-render already shows the new choice. On error, refresh re-fetches the zone.
                BlueCloud.getInstance(getContext()).mMEX.Zone = requestedZone;

                BlueCloud.getInstance(getActivity()).putMEX(
                        requestedZone,
                        new BlueCloud.Callback() {
                            @Override
                            public void done(String error) {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                mProgressDialog = null;

                                if (error != null) {
                                    Log.d(TAG, "onListItemClick, putMEX() failed: " + error);
                                    View view = getActivity().findViewById(android.R.id.content);
                                    if (view != null) {
                                        Snackbar snack = Snackbar.make(view, error, Snackbar.LENGTH_LONG);
                                        snack.show();
                                    }
                                    refresh();
                                }
                                updateListView();
                            }
                        }
                );

                updateListView();
            }
        }
        else if (cdfr.layout == R.layout.contactdetail_fragment_hv_identity_row) {
            // Identity rows need the mobility settings and both identities. A change happens only
            // when the tapped identity differs from useMobilityCallingLineID. Private sets the
            // profile to ring fixed, the mobile identity to ring mobile and the calling line ID
            // on; business sets both to ring both and the calling line ID off. The edited settings
            // are then written under "BroadWorks Mobility".
            if (BroadworksSettings.mMobility != null && BroadworksSettings.mMobility.profileIdentity != null && BroadworksSettings.mMobility.primaryMobileIdentity != null) {

            Log.d(TAG, "onListItemClick(), hv_identity_row, row.name: " + cdfr.name + ", mMobility: " + BroadworksSettings.mMobility.toString());


            boolean isPrivate = cdfr.name.equals("PrivateIdentity");
            if (isPrivate != BroadworksSettings.mMobility.primaryMobileIdentity.useMobilityCallingLineID) {

                BroadworksSettings.mMobility.profileIdentity.devicesToRing = (isPrivate) ? BroadWorksMobility.AV_devicesToRing_Fixed : BroadWorksMobility.AV_devicesToRing_Both;
                BroadworksSettings.mMobility.primaryMobileIdentity.devicesToRing = (isPrivate) ? BroadWorksMobility.AV_devicesToRing_Mobile : BroadWorksMobility.AV_devicesToRing_Both;
                BroadworksSettings.mMobility.primaryMobileIdentity.useMobilityCallingLineID = isPrivate;

                mProgressDialog = ProgressDialog.show(getContext(), null, getString(R.string.progress_changing_mobile_identity), true);

                new XSIActionsWriteMobilityTask() {
                    @Override
                    protected void onPostExecute(String error) {
                        super.onPostExecute(error);
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog = null;

                        if (error != null) {

                            Log.d(TAG, "onListItemClick, setting BroadWorksMobility failed: " + error);
                            View view = getActivity().findViewById(android.R.id.content);
                            if (view != null) {
                                Snackbar snack = Snackbar.make(view, error, Snackbar.LENGTH_LONG);
                                snack.show();
                            }
                            refresh();
                        }
                        updateListView();
                    }
                }.execute("BroadWorks Mobility");
                updateListView();
            } else {
                Log.d(TAG, "onListItemClick() nothing to do");
            }

            }
            else {
                // Logs which of the two identities was missing, for rows that could not be
                // switched.
                if (BroadworksSettings.mMobility.profileIdentity == null) {
                    Log.d(TAG, "onListItemClick(), hv_identity_row, row.name: " + cdfr.name + " but profileIdentity is null");
                }
                if (BroadworksSettings.mMobility.primaryMobileIdentity == null) {
                    Log.d(TAG, "onListItemClick(), hv_identity_row, row.name: " + cdfr.name + " but primaryMobileIdentity is null");
                }
            }

        }
        else if (cdfr.layout == R.layout.contactdetail_fragment_callcenter_acd_row) {
            // The ACD row opens its own settings screen instead of changing anything here.
            startActivity(new Intent(getActivity(), SettingCallCenterACDActivity.class));
        }
        else if (cdfr.layout == R.layout.contactdetail_fragment_callcenter_row) {
            // A tap on a call center row only logs; availability changes arrive through
            // mOnCheckedChangeListener.
            Log.d(TAG, "onListItemClick(), callcenter, row.name: " + cdfr.name);

        }

        else if (cdfr.layout == R.layout.contactdetail_fragment_email_row) {

            String dataString = null;

            // Only a row named kNumberRow_Email sends mail. The clicked view's tag holds the
            // address, which is placed in a mailto URI.
            if (mContactDetailRows.get(position).name.equals(ContactDetailFragmentRow.kNumberRow_Email)) {


                        if (v.getTag() != null) {
                            dataString = v.getTag().toString();
                        }

                        Log.d(TAG, "onClick(), mailto: " + dataString);
                        Intent sendto = new Intent(Intent.ACTION_SENDTO);
                        sendto.setData(Uri.parse("mailto:" + dataString));
                        sendto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                            startActivity(sendto);
            }
        }
        else if (cdfr.layout == R.layout.contactdetail_fragment_number_row_pickermode) {
            // In picker mode the stripped number is returned in the "number" extra with RESULT_OK,
            // and the activity finishes. A missing tag or empty number leaves the screen open.
            String dataString = null;
            if (v.getTag() != null) {
                dataString = PhoneNumberUtils.stripSeparators(v.getTag().toString());
            }

            Log.d(TAG, "onListItemClick(), dial(pickermode), v.getTag().toString(): " + dataString + ", calls.size(): " + Calls.getInstance().getCallCount() + ", mPickerAction: " + mPickerAction);

            if (dataString != null && dataString.length() > 0) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("number", dataString);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();


            }
        }
        else if (cdfr.layout == R.layout.contactdetail_fragment_number_row) {
            String dataString = null;
            if (v.getTag() != null) {
                dataString = PhoneNumberUtils.stripSeparators(v.getTag().toString());
            }

            // A number row named as email also sends mail. Otherwise the number is dialed only
            // when no call is in progress. With native dialing and no CALL_PHONE permission, a
            // permission request is made instead, and the number is not kept for later.
            if (mContactDetailRows.get(position).name.equals(ContactDetailFragmentRow.kNumberRow_Email)) {

                Log.d(TAG, "onClick(), mailto: " + dataString);
                Intent sendto = new Intent(Intent.ACTION_SENDTO);
                sendto.setData(Uri.parse("mailto:" + dataString));
                sendto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                startActivity(sendto);
            }

            else {

                Log.d(TAG, "onListItemClick(), dial, v.getTag().toString(): " + dataString + ", calls.size(): " + Calls.getInstance().getCallCount());

                if (dataString != null && dataString.length() > 0) {
                    if (Calls.getInstance().getCallCount() == 0) {
                        if (Calls.getInstance().useNativeDialing() &&
                                ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                            requestPermissions(
                                    new String[]{Manifest.permission.CALL_PHONE},
                                    kRequestCode_askPermissions);

                            Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
                        } else {
                            Calls.getInstance().call(dataString, getActivity());
                        }
                    }

                }
            }
        }
        else if (cdfr.layout == R.layout.contactdetail_fragment_presence_row) {
            // The personal assistant settings screen takes precedence. The BlueCloud presence
            // screen is opened only when no personal assistant is loaded and the preference flag
            // is set; otherwise the tap does nothing.
            if (BroadworksSettings.mPersonalAssistant != null) {
                startActivity(new Intent(getActivity(), SettingPAPresenceActivity.class));
            }
            else if (Preferences.getInstance().isTDCA()) {
                    startActivity(new Intent(getActivity(), ContactDetailPresenceActivity.class));
            }

        }
    }

    /**
     * With visible true and mUserId set, me mode first swaps in the stored username and its
     * details. The BlueCloud contact is then reloaded, or cleared when the flag is off or no
     * details exist, and a new adapter is built before re-rendering. A null mUserId or visible
     * false only logs, so me mode still needs a non-null userId argument.
     */
    public void setUserVisible(boolean visible) {


        if (visible) {
            if (mUserId != null) {
                if (mIsMe) {
                    mUserId = Preferences.getInstance().getUsername();
                    mEnterpriseDirectoryDetails = CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(mUserId);
                }


                if (mEnterpriseDirectoryDetails != null && mEnterpriseDirectoryDetails.userId != null && Preferences.getInstance().isTDCA()) {
                    mBlueCloudContact = CCBWDatabase.getInstance(getContext()).blueCloudContactDao().getBlueCloudContact(mEnterpriseDirectoryDetails.userId);
                    if (mBlueCloudContact != null) {
                        Log.d(TAG, "setUserVisibleHint(), mUserId: " + mUserId + ", mBlueCloudContact.Id: " + mBlueCloudContact.Id);
                    } else {
                        Log.d(TAG, "setUserVisibleHint(), mUserId: " + mUserId + " have no mBlueCloudContact");
                    }
                } else {
                    mBlueCloudContact = null;
                }

                if (mEnterpriseDirectoryDetails != null) {
                    Log.d(TAG, "setUserVisibleHint(), mUserId: " + mUserId + ", mEnterpriseDirectoryDetails.userId: " + mEnterpriseDirectoryDetails.userId);
                    setListAdapter(new ContactDetailFragmentRowAdapter(getActivity(), mContactDetailRows, mUserId, mOnClickListener, mOnSpinnerItemSelectedListener, mOnCheckedChangeListener, mContactId));
                    updateListView();
                } else {
                    Log.d(TAG, "setUserVisibleHint(), mUserId: " + mUserId + ", mEnterpriseDirectoryDetails==null");
                }

            } else {
                Log.d(TAG, "setUserVisibleHint(),  visible - but not initialzed yet (mUSerId==null)");
            }
        } else {
            Log.d(TAG, "setUserVisibleHint(), not visible - doing nada");
        }
    }

    /**
     * Loads the details if they are still missing, then issues asynchronous requests. These are
     * the MEX zone (own entry with job/private presence only), the calendar, extended presence,
     * and call center settings when call centers exist. Nothing is re-rendered here.
     */
    public void refresh() {

        if (mEnterpriseDirectoryDetails == null && mUserId != null) {

            Log.d(TAG, "refresh(), doing a getDetailsFor("+mUserId+")");
            mEnterpriseDirectoryDetails =CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(mUserId);
        }

        if (mEnterpriseDirectoryDetails != null) {
            Log.d(TAG, "refresh(), userId: " + mEnterpriseDirectoryDetails.userId);
            if (Preferences.getInstance().isTDCA()) {
                if (mBlueCloudContact != null) {
                    if (mBlueCloudContact.JobPrivatePresence && mIsMe) {
                        BlueCloud.getInstance(getActivity()).getMEX(mBlueCloudContact.ScaleUserId, mBlueCloudContact.Id);
                    }
                    if (mBlueCloudContact.CalendarPresence) {
                        BlueCloud.getInstance(getActivity()).getCalendar(mBlueCloudContact.ScaleUserId, mBlueCloudContact.Id);
                    }
                    if (mBlueCloudContact.ExtendedPresence) {
                        BlueCloud.getInstance(getActivity()).getPresence(mBlueCloudContact.ScaleUserId, mBlueCloudContact.Id);
                    }
                }
            }

            if (BroadworksSettings.getInstance().have_callcenters()) {
                BroadWorks.getInstance(getContext()).getSettingsFor("Call Center", null);
            }

        } else {
            Log.d(TAG, "refresh(), mEnterpriseDirectoryDetails==null");
        }

    }

    /**
     * Rebuilds only while the fragment is visible and added, because getString and the activity
     * lookups need an attached fragment. It refills the rows in place and notifies the existing
     * adapter; without an adapter, initAdapter builds both.
     */
    void updateListView() {


        if (isVisible() && isAdded()) {
            Log.d(TAG, "updatelistview(), visible");

            ContactDetailFragmentRowAdapter adapter = (ContactDetailFragmentRowAdapter) getListAdapter();

            if (adapter != null) {
                updateContactDetailRows();
                adapter.notifyDataSetChanged();
            } else {
                Log.e(TAG, "updatelistview() adapter is null, so could not do a notifyDataSetChanged()");
                initAdapter();
            }
        }
        else {
            Log.d(TAG, "updatelistview() aborted - not visible");
        }

    }

    /**
     * Clears the list and appends rows section by section in a fixed order. The order is: name
     * (other contacts), presence (non-virtual users), calendar, zone (own entry), identity (own
     * entry), call centers (own entry), own profile numbers, directory numbers (other non-phone
     * contacts), then phone contact numbers.
     */
    void updateContactDetailRows() {
        if (mEnterpriseDirectoryDetails != null) {
            Log.d(TAG, "updateContactDetailRows() " + mEnterpriseDirectoryDetails.toString());
        }
        else {
            Log.e(TAG, "updateContactDetailRows(), mEnterpriseDirectoryDetails is null");
        }

        if (BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility")) {
            if (BroadworksSettings.getInstance().mMobility != null) {
                Log.d(TAG, "updateContactDetailRows(), mMobility: " + BroadworksSettings.getInstance().mMobility.toString());
            }
            else {
                Log.d(TAG, "updateContactDetailRows(), user have BroadWorksMobility, but mMobility is null");
            }

        }
        if (BroadworksSettings.getInstance().isAssigned("Personal Assistant")) {
            if (BroadworksSettings.getInstance().mPersonalAssistant != null) {
                Log.d(TAG, "updateContactDetailRows(), mPersonalAssistant: " + BroadworksSettings.getInstance().mPersonalAssistant.toString());
            }
            else {
                Log.d(TAG, "updateContactDetailRows(), user have PersonalAssistant, but mPersonalAssistant is null");
            }

        }
        if (Preferences.getInstance().isTDCA()) {
            if (mBlueCloudContact != null) {
                Log.d(TAG, "updateContactDetailRows(), mBlueCloudContact: " + mBlueCloudContact.toString());
            }
            else {
                Log.e(TAG, "updateContactDetailRows(), mBlueCloudContact is null");
            }
        }

        if (mContactDetailRows != null) {
            mContactDetailRows.clear();



            // Each added row gets the current count as its position and then one increment, so
            // positions follow list order. For example, another person's contact gets name at 0,
            // the presence header at 1 and the presence row at 2.
            int rows = 0;
            if (mIsMe == false) {
                mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kNameRow,rows, R.layout.contactdetail_fragment_name_row));
                rows++;
            }

            // virtual users have no presence
            if (mEnterpriseDirectoryDetails == null || mEnterpriseDirectoryDetails.isVirtualUser == false) {
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_presence_header), rows, R.layout.contactdetail_fragment_section_header_row));
                rows++;

                // Extended presence comes from the BlueCloud flag or an assigned personal
                // assistant. The boolean passed to the row is true only for the own entry with
                // extended presence.
                boolean haveExtendedPresence = (mBlueCloudContact != null && mBlueCloudContact.ExtendedPresence) || BroadworksSettings.getInstance().isAssigned("Personal Assistant");
                mContactDetailRows.add(new ContactDetailFragmentRow("ExtendedPresence", rows, R.layout.contactdetail_fragment_presence_row, mIsMe && haveExtendedPresence));
                rows++;
            }

            if (Preferences.getInstance().isTDCA()) {
                if (mBlueCloudContact != null && mBlueCloudContact.CalendarPresence) {
                    // Appointments are reloaded on every rebuild. The first calendar row is always
                    // added, and the second only with more than one appointment; for example,
                    // three appointments give two rows.
                    mBlueCloudCalendar = CCBWDatabase.getInstance(getContext()).blueCloudCalendarAppointmentDao().getBlueCloudCalendarAppointments(mEnterpriseDirectoryDetails.userId);

                    mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_calendar_header), rows, R.layout.contactdetail_fragment_section_header_row));
                    rows++;

                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kCalendarRow1, rows, R.layout.contactdetail_fragment_calendar_row, false));
                    rows++;

                    if (mBlueCloudCalendar != null && mBlueCloudCalendar.size() > 1) {
                        mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kCalendarRow2, rows, R.layout.contactdetail_fragment_calendar_row, false));
                        rows++;
                    }
                }
            }

            if (Preferences.getInstance().isTDCA()) {


                // Zone rows appear only on the own entry with job/private presence. Their names
                // double as the zone values sent by onListItemClick.
                if (mIsMe && mBlueCloudContact != null && mBlueCloudContact.JobPrivatePresence) {

                    mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_mex_header), rows, R.layout.contactdetail_fragment_section_header_row));
                    rows++;


                    mContactDetailRows.add(new ContactDetailFragmentRow("Private", rows, R.layout.contactdetail_fragment_mex_row));
                    rows++;
                    mContactDetailRows.add(new ContactDetailFragmentRow("Job", rows, R.layout.contactdetail_fragment_mex_row));
                    rows++;
                }

            }


            // Identity rows need the provider flag, the own entry, and BroadWorks Mobility
            // assigned, loaded and active.
            if (Preferences.getInstance().isTele2HostedVoice() && mIsMe &&
                    ((BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility")) &&
                            BroadworksSettings.getInstance().mMobility != null &&
                            BroadworksSettings.getInstance().mMobility.active
                    )) {


                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_identity_header), rows, R.layout.contactdetail_fragment_section_header_row));
                rows++;

                mContactDetailRows.add(new ContactDetailFragmentRow("BusinessIdentity", rows, R.layout.contactdetail_fragment_hv_identity_row));
                rows++;

                mContactDetailRows.add(new ContactDetailFragmentRow("PrivateIdentity", rows, R.layout.contactdetail_fragment_hv_identity_row));
                rows++;


                Log.d(TAG, "updateContactDetailRows(), mIsMe: " + mIsMe + ", mMobility: " + BroadworksSettings.getInstance().mMobility.toString());

            }

            // The call center section appears on the own entry when call centers exist and are not
            // shown in settings instead. The ACD row is left out under either of two provider
            // flags, and each listed call center adds a row named by its serviceUserId.
            if (mIsMe && BroadworksSettings.getInstance().getNumberOfCallCenters() > 0 && Preferences.getInstance().shouldShowCCInSettings() == false) {
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_callcenter_header), rows, R.layout.contactdetail_fragment_section_header_row));
                rows++;


                if (Preferences.getInstance().isTDCA() == false && Preferences.getInstance().isVodafoneOne() == false) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_callcenter_acd), rows, R.layout.contactdetail_fragment_callcenter_acd_row));
                    rows++;
                }






                if (BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.callCenterList != null
                        ) {


                    for (int ind = 0; ind < BroadworksSettings.callCenter.callCenterList.size(); ind++) {
                        String serviceUserId = BroadworksSettings.callCenter.callCenterList.get(ind).serviceUserId;
                        ContactDetailFragmentRow row = new ContactDetailFragmentRow(serviceUserId, rows, R.layout.contactdetail_fragment_callcenter_row, false);


                        mContactDetailRows.add(row);
                        Log.d(TAG, "updateContactDetailRows(), cc["+ind+"] - " + serviceUserId + ", isLogOffAllowed: " + BroadworksSettings.callCenter.callCenterList.get(ind).isLogOffAllowed);
                        rows++;


                    }
                }
                else {
                    Log.d(TAG, "updateContactDetailRows(), no cc");
                }


            }

            // Own profile numbers are shown when fewer than 3 rows were added so far, or under the
            // provider flag, and only with a loaded profile. For example, an own entry with just
            // the presence header and presence row (size 2) gets this section.
            if (mIsMe && (
                    mContactDetailRows.size() < 3 || Preferences.getInstance().isTele2HostedVoice()
            )
                    && BroadworksSettings.profile != null) {


                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_details_header), rows, R.layout.contactdetail_fragment_section_header_row));
                rows++;

                boolean haveMobileNumber = false;

                if (Preferences.getInstance().shouldShowMobileFirst() && BroadworksSettings.profile != null && BroadworksSettings.profile.additionalDetails_mobile != null && BroadworksSettings.profile.additionalDetails_mobile.length() > 0) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kProfileRow_Mobile, rows, R.layout.contactdetail_fragment_number_row));
                    rows++;
                    haveMobileNumber = true;
                }

                // The main number is skipped when one number ends with the other. For example,
                // number "200" and mobile "0700200" show only the mobile. Only the mobile-first
                // order can skip it, since haveMobileNumber is still false when the mobile row
                // comes last.
                if (BroadworksSettings.profile != null && BroadworksSettings.profile.number != null && BroadworksSettings.profile.number.length() > 0 &&
                        (haveMobileNumber == false ||
                        (BroadworksSettings.profile.number.endsWith(BroadworksSettings.profile.additionalDetails_mobile) == false &&
                        BroadworksSettings.profile.additionalDetails_mobile.endsWith(BroadworksSettings.profile.number) == false))
                        ) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kProfileRow_Number, rows, R.layout.contactdetail_fragment_number_row));
                    rows++;
                }

                if (BroadworksSettings.profile !=null && BroadworksSettings.profile.extension != null && BroadworksSettings.profile.extension.length() > 0) {


                    ContactDetailFragmentRow extRow;
                    extRow = (new ContactDetailFragmentRow(ContactDetailFragmentRow.kProfileRow_Extension, rows, R.layout.contactdetail_fragment_number_row));
                    rows++;

                    // Under this provider flag with native dialing, the extension row is kept but
                    // marked disabled.
                    if (Preferences.getInstance().isQSC() && "Native".equals(Preferences.getInstance().getDialMethod()))
                    {
                        extRow.enabled = false;
                    }

                    mContactDetailRows.add(extRow);

                }

                if (Preferences.getInstance().shouldShowMobileFirst() == false && BroadworksSettings.profile != null && BroadworksSettings.profile.additionalDetails_mobile != null && BroadworksSettings.profile.additionalDetails_mobile.length() > 0) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kProfileRow_Mobile, rows, R.layout.contactdetail_fragment_number_row));
                    rows++;
                    haveMobileNumber = true;
                }


                if (BroadworksSettings.profile != null && BroadworksSettings.profile.additionalDetails_emailAddress != null && BroadworksSettings.profile.additionalDetails_emailAddress.length() > 0) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kProfileRow_Email, rows, R.layout.contactdetail_fragment_email_row));
                    rows++;
                }

            }

            // Directory numbers for other people's contacts whose source is not the phone's
            // address book. The same row layout is used for all their number rows.
            boolean haveMobileNumber = false;

            if (mEnterpriseDirectoryDetails != null && mIsMe == false && mEnterpriseDirectoryDetails.source.equals("phone") == false) {

                Log.d(TAG, "updateContactDetailRows(), !mIsM, source: " + mEnterpriseDirectoryDetails.source);
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_details_header), rows, R.layout.contactdetail_fragment_section_header_row));
                rows++;


                // The in-call layout is used while any call exists; picker mode overrides both, so
                // a picker opened during a call still gets picker rows.
                int rowLayout = R.layout.contactdetail_fragment_number_row;
                if (Calls.getInstance().getCallCount() > 0 && ! mIsMe) {
                    rowLayout = R.layout.contactdetail_fragment_number_row_inacall;
                }

                if (mPickerMode) {
                    rowLayout = R.layout.contactdetail_fragment_number_row_pickermode;
                }

                haveMobileNumber = false;

                if (Preferences.getInstance().shouldShowMobileFirst() && mEnterpriseDirectoryDetails != null && mEnterpriseDirectoryDetails.additionalDetails_mobile != null && mEnterpriseDirectoryDetails.additionalDetails_mobile.length() > 0) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kNumberRow_Mobile, rows, rowLayout));
                    rows++;
                    haveMobileNumber = true;
                }

                // The same suffix rule as the profile section: the main number is skipped only in
                // mobile-first order when it and the mobile number end with one another.
                if (mEnterpriseDirectoryDetails != null && mEnterpriseDirectoryDetails.number != null && mEnterpriseDirectoryDetails.number.length() > 0 &&
                        (haveMobileNumber == false ||
                                (mEnterpriseDirectoryDetails.number.endsWith(mEnterpriseDirectoryDetails.additionalDetails_mobile) == false &&
                                        mEnterpriseDirectoryDetails.additionalDetails_mobile.endsWith(mEnterpriseDirectoryDetails.number) == false))
                        ) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kNumberRow_Number, rows, rowLayout));
                    rows++;
                }


                if (mEnterpriseDirectoryDetails != null && mEnterpriseDirectoryDetails.extension != null && mEnterpriseDirectoryDetails.extension.length() > 0) {

                    ContactDetailFragmentRow extRow;
                    extRow = new ContactDetailFragmentRow(ContactDetailFragmentRow.kNumberRow_Extension, rows, rowLayout);
                    rows++;

                    // A disabled extension also falls back to the plain number layout, overriding
                    // the in-call or picker layout chosen above.
                    if (Preferences.getInstance().isQSC() && "Native".equals(Preferences.getInstance().getDialMethod()))
                    {
                        extRow.enabled = false;
                        extRow.layout = R.layout.contactdetail_fragment_number_row;
                    }

                    mContactDetailRows.add(extRow);

                }

                if (Preferences.getInstance().shouldShowMobileFirst() == false && mEnterpriseDirectoryDetails != null && mEnterpriseDirectoryDetails.additionalDetails_mobile != null && mEnterpriseDirectoryDetails.additionalDetails_mobile.length() > 0) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kNumberRow_Mobile, rows, rowLayout));
                    rows++;
                    haveMobileNumber = true;
                }


                // The email row is left out in picker mode, where only numbers can be returned.
                if (mEnterpriseDirectoryDetails != null && mEnterpriseDirectoryDetails.additionalDetails_emailAddress != null && mEnterpriseDirectoryDetails.additionalDetails_emailAddress.length() > 0 && !mPickerMode) {
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kNumberRow_Email, rows, R.layout.contactdetail_fragment_email_row));
                    rows++;
                }
            }

            // Contacts from the phone's address book list every number stored under
            // phone_contact_id, reading type, label and number from the contacts provider cursor.
            if (mEnterpriseDirectoryDetails != null && mEnterpriseDirectoryDetails.source.equals("phone")) {
                mContactDetailRows.add(new ContactDetailFragmentRow(getString(R.string.contactdetail_fragment_row_details_header), rows, R.layout.contactdetail_fragment_section_header_row));
                rows++;

                Log.d(TAG, "updateContactDetailRows(), !mIsM, source: " + mEnterpriseDirectoryDetails.source);
                Log.d(TAG, "updateContactDetailRows(), !mIsM, phone_contact_id: " + mEnterpriseDirectoryDetails.phone_contact_id);

                Log.d(TAG, "updateContactDetailRows(), !mIsM, mUserId: " + mUserId);
                Log.d(TAG, "updateContactDetailRows(), !mIsM, mContactId: " + mContactId);

                long contactId = mEnterpriseDirectoryDetails.phone_contact_id;

                int rowLayout = R.layout.contactdetail_fragment_number_row;
                if (Calls.getInstance().getCallCount() > 0 ) {
                    rowLayout = R.layout.contactdetail_fragment_number_row_inacall;
                }

                if (mPickerMode) {
                    rowLayout = R.layout.contactdetail_fragment_number_row_pickermode;
                }
                Cursor cursorNumbers = getPhoneNumbersForContact(contactId);

                while (cursorNumbers.moveToNext()) {

                    Integer phoneType = cursorNumbers.getInt(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    String phoneLabel = cursorNumbers.getString(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                    String phoneNumber = cursorNumbers.getString(cursorNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    if (phoneLabel == null) {
                        phoneLabel = "Phone";
                    }
                    // Types above TYPE_CUSTOM get the platform's localized type name. Custom-typed
                    // numbers keep their stored label, or "Phone" when none is stored.
                    if (phoneType > ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                          phoneLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), phoneType, phoneLabel).toString();
                    }


                    // The final flag is true only for mobile-typed numbers outside picker mode.
                    mContactDetailRows.add(new ContactDetailFragmentRow(ContactDetailFragmentRow.kAndroidNumberRow, rows, rowLayout, phoneLabel, phoneNumber, phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE && !mPickerMode));


                    Log.d(TAG, "updateContactDetailRows(), label: " + phoneLabel + ", number: " + phoneNumber);

                    rows++;
                }
                Log.d(TAG, "updateContactDetailRows(), added "+ mContactDetailRows.size());
                cursorNumbers.close();

            }



            Log.d(TAG, "updateContactDetailRows(), added "+ mContactDetailRows.size());
        }
        else {
            Log.e(TAG, "updateContactDetailRows(), mContactDetailRows is null");
        }

    }



    /**
     * Returns a cursor of number, type, label and _ID for one contact; the caller must close it.
     * The selection is built by string concatenation from a long, so no quoting is needed.
     */
    private Cursor getPhoneNumbersForContact(long contactId) {
        String[] PROJECTION = new String[] {

                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                BaseColumns._ID,
        };
        Log.v(TAG, "specification: " + "contact_id" + " = " + contactId);

        String query = "contact_id" + " = " + contactId;





        return getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                query,
                null,
                null);
    }


    /**
     * The switch's tag holds a call center's serviceUserId. Availability is set in memory first,
     * then written, and writeCallCenterAvailable reads that new value for its progress text.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton v, boolean checked) {


            Log.d(TAG, "onCheckedChanged(), isChecked: " + checked);
            if (v.getTag() != null) {
                Log.d(TAG, "onCheckedChanged(), callcenter, v.getTag().toString(): " + v.getTag().toString() + "s.isChecked(): " + ((Switch)v).isChecked());
                setCallCenterAvailable(v.getTag().toString(), ((Switch)v).isChecked());
                writeCallCenterAvailable(v.getTag().toString());
            }
            else {
                Log.d(TAG, "onCheckedChanged(),callcenter, with no v.getTag()");
            }
        }
    };


    /**
     * The position indexes BroadWorksCallCenter.A_agentACDStates. Positions equal to the current
     * state or out of range are ignored, so a spinner reporting the state already selected causes
     * no write.
     */
    private AdapterView.OnItemSelectedListener mOnSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != BroadworksSettings.callCenter.agentACDState_index() && position >= 0 && position < BroadWorksCallCenter.A_agentACDStates.size()) {

                BroadworksSettings.callCenter.agentACDState = BroadWorksCallCenter.A_agentACDStates.get(position);

                Log.d(TAG, "acdspinner.onItemSelected(), pos: " + position + " = " + BroadWorksCallCenter.A_agentACDStates.get(position));

                writeCallCenterACDState();

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG, "acdspinner.onNothingSelected()");

        }
    };


    /**
     * Row buttons carry their number in the tag, with separators stripped. The view id checks are
     * independent ifs: SMS opens the messaging app, direct transfer transfers the call, dial and
     * transfer introduction both place a call (not in picker mode), and the call center switch
     * only logs.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            String stripped = null;
            if (v.getTag() != null) {
                stripped = PhoneNumberUtils.stripSeparators(v.getTag().toString());
            }

            if (v.getId() == R.id.contactdetail_fragment_row_number_sms) {

                Log.d(TAG, "onClick(), sms, v.getTag().toString(): " + v.getTag().toString());
                Intent sendto = new Intent(Intent.ACTION_SENDTO);
                sendto.setData(Uri.parse("sms:" + stripped));
                sendto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(sendto);
            }

                    if (v.getId() == R.id.contactdetail_fragment_row_number_transfer_direct) {

                        Log.d(TAG, "onClick(), contactdetail_fragment_row_number_transfer_direct, v.getTag().toString(): " + stripped + ", calls.size(): " + Calls.getInstance().getCallCount());

                        if (stripped != null && stripped.length() > 0) {
                            Calls.getInstance().transfer(stripped, getActivity());
                        }
                    }
                    if (v.getId() == R.id.contactdetail_fragment_row_number_dial || v.getId() == R.id.contactdetail_fragment_row_number_transfer_introduction) {

                        Log.d(TAG, "onClick(), dial/transfer_introduction, v.getTag().toString(): " + stripped + ", calls.size(): " + Calls.getInstance().getCallCount() + ", pickermode: " + mPickerMode);

                        if (stripped != null && stripped.length() > 0 && !mPickerMode) {

                                // The permission check mirrors onListItemClick: with native
                                // dialing and CALL_PHONE missing, a permission request is made
                                // instead of the call.
                                if (Calls.getInstance().useNativeDialing() &&
                                        ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                                    requestPermissions(
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            kRequestCode_askPermissions);

                                    Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
                                } else {
                                    Calls.getInstance().call(stripped, getContext());
                                }
                        }

                    }

                    if (v.getId() == R.id.contactdetail_fragment_row_callcenter_switch) {
                        if (v.getTag() != null) {
                            Log.d(TAG, "onClick(), callcenter, v.getTag().toString(): " + v.getTag().toString());
                        }
                        else {
                            Log.d(TAG, "onClick(),callcenter, with no v.getTag()");
                        }
                    }







        }

    };


    /**
     * Changes availability only in the in-memory call center details, and does nothing for an
     * unknown serviceUserId. Nothing is sent to the server.
     */
    public void setCallCenterAvailable(String serviceUserId, boolean available) {
        BroadWorksCallCenterDetails details = BroadworksSettings.getInstance().getCallCenterDetails(serviceUserId);
        Log.d(TAG, "setCallCenterAvailable(), serviceUserId: " + serviceUserId + ", available: " + available);
        if (details != null) {
            details.available = available;
        }
    }

    /**
     * Flips availability in memory and re-renders, but only when log-off is allowed; it does not
     * write the change.
     */
    public void toggleCallCenterAvailable(String serviceUserId) {

        BroadWorksCallCenterDetails details = BroadworksSettings.getInstance().getCallCenterDetails(serviceUserId);
        if (details != null && details.isLogOffAllowed) {
            Log.d(TAG, "toggleCallCenterAvailable(), serviceUserId: " + serviceUserId + "' available is now: " + details.available);

            details.available = ! details.available;
            updateListView();


        }
    else {
            Log.d(TAG, "toggleCallCenterAvailable(), iznogood, no details for serviceUserId: " + serviceUserId);
        }
    }

    /**
     * Writes the whole "Call Center" settings when the details exist and log-off is allowed. The
     * stored display name is preferred over the serviceUserId, and the progress text says joining
     * or unjoining according to the availability already set.
     */
    public void writeCallCenterAvailable(String serviceUserId) {


        BroadWorksCallCenterDetails details = BroadworksSettings.getInstance().getCallCenterDetails(serviceUserId);
        if (details != null && details.isLogOffAllowed) {
            Log.d(TAG, "writeCallCenterAvailable(), serviceUserId: " + serviceUserId);


            String callCenterName = serviceUserId;
            String storedName = CCBWDatabase.getInstance(getContext()).ccNamesDao().getNameFor(serviceUserId);

            if (storedName != null && storedName.isEmpty() == false) {
                callCenterName = storedName;
            }

            String unjoiningText = String.format(getString(R.string.progress_unjoining_callcenter), callCenterName);
            String progressText = details.available ? String.format(getString(R.string.progress_joining_callcenter), callCenterName) : unjoiningText;

            mProgressDialog = ProgressDialog.show(getContext(), null, progressText, true);


            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String error) {
                    super.onPostExecute(error);

                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    mProgressDialog = null;
                    if (error != null) {
                        Log.d(TAG, "writeCallCenterAvailable() failed: " + error);
                        // Checks for a detached activity before looking up the Snackbar anchor,
                        // since the write may finish after the fragment has left.
                        View view = getActivity() == null ? null : getActivity().findViewById(android.R.id.content);
                        if (view != null) {
                            Snackbar snack = Snackbar.make(view, error, Snackbar.LENGTH_LONG);
                            snack.show();
                        }
                        refresh();
                    }
                    updateListView();
                }
            }.execute("Call Center");
        }
        else {
            Log.d(TAG, "writeCallCenterAvailable(), iznogood, no details for serviceUserId: " + serviceUserId);
        }

    }


    /**
     * Expects the spinner listener to have already stored the new agentACDState. The description
     * array is indexed by agentACDState_index, so it must stay parallel to A_agentACDStates. The
     * list is re-rendered right away and again when the write completes.
     */
    public void writeCallCenterACDState() {



        String[] descriptions = getResources().getStringArray(R.array.contactdetail_fragment_row_callcenter_acd_spinner_values);
        Log.d(TAG, "writeCallCenterACDState(), agentACDState: " + BroadworksSettings.callCenter.agentACDState + " (" + descriptions[BroadworksSettings.callCenter.agentACDState_index()] + ")");
        String writingText = String.format(getString(R.string.progress_changing_callcenter_acd), descriptions[BroadworksSettings.callCenter.agentACDState_index()]);

        mProgressDialog = ProgressDialog.show(getContext(), null, writingText, true);

        new XSIActionsWriteSettingsTask() {
            @Override
            protected void onPostExecute(String error) {
                super.onPostExecute(error);

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;

                if (error != null) {

                    Log.d(TAG, "writeCallCenterACDState() failed: " + error);
                    View view = getActivity().findViewById(android.R.id.content);
                    if (view != null) {
                        Snackbar snack = Snackbar.make(view, error, Snackbar.LENGTH_LONG);
                        snack.show();
                    }
                    refresh();
                }
                updateListView();
            }
        }.execute("Call Center");


        updateListView();
    }
}
