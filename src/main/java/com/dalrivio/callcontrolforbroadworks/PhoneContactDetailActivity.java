/*
 * Shows one device contact's name, organization, phone numbers and email addresses as list rows,
 * and lets the user dial, transfer, text or email from them. onCreate reads the contact id from
 * the launching intent and binds an adapter over a row list. updateListView rebuilds that list
 * from the contacts provider each time the activity resumes and whenever the receiver gets a
 * relevant broadcast. onResume registers the receiver and onPause unregisters it, so the two calls
 * come in pairs. Row taps go to onItemClickListener, button taps inside a row go to
 * mOnClickListener, and the options menu toggles the contact's favorite state in both preferences
 * and the local database.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state is the contact id, the row list and its adapter; updateListView clears and refills
 * the same list object it handed to the adapter, so the positions the click listener gets index
 * the rows being shown.
 */
public class PhoneContactDetailActivity extends CCBWActivity {

    /**
     * Extra key under which the launching intent passes the contact id as a long.
     */
    final static public String kID = "id";

    String TAG = "ccbw.PhoneContactDetailActivity";
    /**
     * Contact id used in every provider query, and as the favorite key in its decimal string form;
     * it stays 0 when the intent has no extras.
     */
    long mId = 0;
    /**
     * Kept so the anonymous listeners can pass this activity to the call and transfer methods.
     */
    Context mContext = null;
    ContactDetailFragmentRowAdapter mAdapter = null;
    private List<ContactDetailFragmentRow> mContactDetailRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.phone_contact_detail_activity);
        mContext = this;

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // The title is left empty; the name row at the top of the list carries the contact's
            // name.
            ab.setTitle(null);
        }

        // Get the intent and it's data.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getLong returns 0 when the key is absent, so a missing id leaves mId at 0.
            mId = extras.getLong(kID);
        }

        // The list starts empty here and is first filled by updateListView from onResume, which
        // runs after onCreate.
        mContactDetailRows = new ArrayList<ContactDetailFragmentRow>();
        mAdapter = new ContactDetailFragmentRowAdapter(this, mContactDetailRows,
                null, mOnClickListener, null, null, mId);

        ListView lv = (ListView) findViewById(android.R.id.list);
        if (lv != null) {
            // Zero divider height leaves spacing to the row layouts themselves.
            lv.setDividerHeight(0);
            lv.setOnItemClickListener(this.onItemClickListener);
            lv.setAdapter(mAdapter);
        }

        // show our brand
        TextView account_copyright_notice = (TextView) findViewById(R.id.account_copyright_notice);
        if (account_copyright_notice != null) {
            account_copyright_notice.setText(
                    Preferences.getInstance().getAppName()
            );
        }

    }

    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");
        // Items are cleared before inflating, so each rebuild triggered by invalidateOptionsMenu
        // holds a single favorite item.
        if (null != menu) {
            menu.clear();
        }
        if (Preferences.getInstance().shouldShowFavorites()) {
            // The item shown matches the current state: a favorite contact gets the "on" item,
            // whose tap removes it, and a non-favorite gets the "off" item, whose tap adds it.
            if (Preferences.getInstance(this).isFavorite(Long.toString(mId)))
                getMenuInflater().inflate(R.menu.favorite_on, menu); // add favorite on as default
            else
                getMenuInflater().inflate(R.menu.favorite_off, menu); // add favorite off as default
        }

        // Returning true makes the menu visible even when favorites are disabled and nothing was
        // inflated.
        return true; // display the menu
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The "on" item means the contact is a favorite now, so a tap removes it from preferences,
        // sets the database flag to false, and invalidateOptionsMenu makes onCreateOptionsMenu
        // swap in the "off" item.
        if (item.getItemId() == R.id.action_favorite_on) {
            Log.d(TAG, "onOptionsItemSelected(), action_favorite_on pressed");

            Preferences.getInstance(this).removeFavorite(Long.toString(mId));
            CCBWDatabase.getInstance(this).detailsDao().updateFavorite(Long.toString(mId), false);
            invalidateOptionsMenu();
            return true;
        }

        // Mirror of the branch above: the contact is added in preferences, flagged true in the
        // database, and the menu is rebuilt to show the "on" item.
        if (item.getItemId() == R.id.action_favorite_off) {
            Log.d(TAG, "onOptionsItemSelected(), action_favorite_off pressed");
            Preferences.getInstance(this).addFavorite(Long.toString(mId));
            CCBWDatabase.getInstance(this).detailsDao().updateFavorite(Long.toString(mId), true);
            invalidateOptionsMenu();
            return true;
        }

        Log.d(TAG, "onOptionsItemSelected: something else than refresh: " + item.getItemId());
        // Any other item, such as the home/up arrow, goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Counterpart of registerReceiver in onResume; unregistering a receiver that is not registered
     * throws IllegalArgumentException, so these two calls must stay paired.
     */
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause()");

        //Unregister the BroadcastReceiver when your
        //app is not used anymore to avoid leaking it.

        unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onResume() {
        // The base class gets this activity's tag before its own onResume runs.
        super.TAG = TAG;
        super.onResume();
        // Rows are rebuilt on every resume, so contact edits made elsewhere and changes in call
        // state show up when the user returns.
        updateListView();

        // Three action strings share one receiver; onReceive tells them apart by the intent
        // action.
        IntentFilter filter = new IntentFilter("BroadcastFromCalls");
        filter.addAction("BroadcastFromBroadWorks");
        filter.addAction("BroadcastFromXSIEvents");
        registerReceiver(updateReceiver, filter);
    }

    /**
     * BroadWorks broadcasts always rebuild the list. XSI event broadcasts rebuild it only for the
     * call-control event type, or when their userId equals the configured username. Calls
     * broadcasts dismiss the progress dialog, rebuild the list and show their error. For the first
     * two actions, an error other than empty or "OK" shows a snackbar in the shared check below.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            String action = intent.getAction();
            String event = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");

            if ("BroadcastFromBroadWorks".equals(action)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", error: " + error);

                updateListView();
            }

            // Calling equals on the constant tolerates a null event; the username comparison is
            // false when userId is absent.
            if ("BroadcastFromXSIEvents".equals(action)
                    && ("kEventType_cc".equals(event) || Preferences.getInstance().getUsername().equals(userId))){
                Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", error: " + error);

                updateListView();
            }

            // Calls broadcasts are excluded because their own branch shows the error after closing
            // the dialog; without this check a call error would appear twice.
            if (error != null && error.length() > 0 && !error.equals("OK") && !"BroadcastFromCalls".equals(action)) {
                View view = findViewById(android.R.id.content);
				if (view != null) {
					Snackbar.make(view, error, Snackbar.LENGTH_LONG).show();
				}
            }

            if ("BroadcastFromCalls".equals(action)) {
                // mProgressDialog is the base class's dialog; it is nulled after dismiss, so a
                // later broadcast does not dismiss it again.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                updateListView();

                if (error != null && error.length() > 0 && !error.equals("OK")) {
                    View view = findViewById(android.R.id.content);
					if (view != null) {
						Snackbar.make(view, error, Snackbar.LENGTH_LONG).show();
					}
                }
            }
        }
    };

    /**
     * A tap on a whole row: email rows open a mail composer, number rows place a call, and header
     * and name rows match neither layout and do nothing.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            ContactDetailFragmentRow row = mContactDetailRows.get(pos);
            Log.d(TAG, "onClick(), name: " + row.name + ", row.number: " + row.number);

            if (row.layout == R.layout.contactdetail_fragment_number_row || row.layout == R.layout.contactdetail_fragment_email_row) {
                // Email rows are recognized by their name constant; their number field holds the
                // email address.
                if (mContactDetailRows.get(pos).name.equals(ContactDetailFragmentRow.kAndroidEmailRow)) {
                    Log.d(TAG, "onClick(), mailto: " + row.number);

                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:" + row.number));
                    // FLAG_ACTIVITY_NEW_TASK starts the mail app in its own task.
                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(emailIntent);
                } else { // number row
                    // stripSeparators keeps only dialable characters, e.g. "+1 (555) 010-0199"
                    // becomes "+15550100199"; a null or empty result skips the call.
                    String number = row.number;
                    if (number != null)
                        number = PhoneNumberUtils.stripSeparators(number);

                    // Check if we already have permission to make a call.
                    if (number != null && number.length() > 0) {
                        // With native dialing the CALL_PHONE permission is checked first; when it
                        // is not granted the tap only logs and returns, and no call is placed.
                        if (Calls.getInstance().useNativeDialing()) {
                            if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PermissionChecker.PERMISSION_GRANTED) {
                                Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
                                return;
                            }
                        }
                        Calls.getInstance().call(number, mContext);
                    }
                }
            }
        }
    };

    /**
     * A tap on a button inside a number row: the button's tag carries the number, and the view id
     * chooses between transfer, SMS and dial. A view without a tag only logs.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String number = null;
            if (v.getTag() != null) {
                number = PhoneNumberUtils.stripSeparators(v.getTag().toString());

                // Transfer passes the stripped number to Calls; an empty number is ignored.
                if (v.getId() == R.id.contactdetail_fragment_row_number_transfer_direct) {
                    Log.d(TAG, "onClick(), contactdetail_fragment_row_number_transfer_direct, v.getTag().toString(): " + number + ", calls.size(): " + Calls.getInstance().getCallCount());
                    if (number != null && number.length() > 0) {
                        Calls.getInstance().transfer(number, mContext);
                    }
                } else if (v.getId() == R.id.contactdetail_fragment_row_number_sms) {

                    Log.d(TAG, "onClick(), sms, v.getTag().toString(): " + number);
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // An sms: URI with ACTION_SENDTO opens a messaging app addressed to the
                    // number.
                    intent.setData(Uri.parse("sms:" + number));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else if (v.getId() == R.id.contactdetail_fragment_row_number_dial || v.getId() == R.id.contactdetail_fragment_row_number_transfer_introduction) {

                    Log.d(TAG, "onClick(), dial, v.getTag().toString(): " + number);

                    // Check if we already have permission to make a call.
                    if (number != null && number.length() > 0) {
                        if (Calls.getInstance().useNativeDialing()) {
                            if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(), Manifest.permission.CALL_PHONE) != PermissionChecker.PERMISSION_GRANTED) {
                                Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
                                return;
                            }
                        }
                        Calls.getInstance().call(number, mContext);
                    }

                }

            } else {
                Log.d(TAG, "onClick(), v.getTag() is empty");
            }
        }
    };

    private static int kRequestCode_askPermissions = 11;

    /**
     * Rebuilds all rows from scratch. Position 0 is the name row and position 1 the numbers
     * header, followed by one row per phone number. An email header and one row per address come
     * last, and only when the contact has an email. The second constructor argument is a running
     * index: two numbers and one email give 2 and 3 for the numbers, 4 for the email header and 5
     * for the email. notifyDataSetChanged at the end makes the ListView redraw.
     */
    void updateListView() {

        mContactDetailRows.clear();
        ContactDetailFragmentRow row;

        // The call count is read once per rebuild, so the number-row layout changes only on the
        // next rebuild, which calls broadcasts trigger.
        int in_a_call_layout = Calls.getInstance().getCallCount() > 0 ? R.layout.contactdetail_fragment_number_row_inacall : R.layout.contactdetail_fragment_number_row;

        // Name
        row = new ContactDetailFragmentRow(ContactDetailFragmentRow.kAndroidNameRow, 0,
                R.layout.contactdetail_fragment_name_row,
                getCompanyName(),
                getDisplayName()
        );
        mContactDetailRows.add(row);

        // Header Numbers
        row = new ContactDetailFragmentRow(
                getString(R.string.contactdetail_fragment_row_details_header),
                1,
                R.layout.contactdetail_fragment_section_header_row);
        mContactDetailRows.add(row);

        int i = 2;
        Cursor phoneCursor = getPhoneNumbersForContact(mId);
        while (phoneCursor.moveToNext()) {
            // Column indexes are looked up by name, so the order of the projection does not
            // matter.
            Integer type = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            String label = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
            String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            String typeLabel;
            // A missing label falls back to "Phone". For types above 0, getTypeLabel gives the
            // localized type name, e.g. the word for mobile on TYPE_MOBILE. For type 0, the custom
            // type, the stored label or "Phone" is shown as is.
            if (label == null) {
                label = "Phone";
            }
            if (type > 0) {
                typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, label).toString();
            } else {
                typeLabel = label;
            }

            row = new ContactDetailFragmentRow(ContactDetailFragmentRow.kAndroidNumberRow, i++, in_a_call_layout,
                    typeLabel, number, type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

            mContactDetailRows.add(row);
        }
        // The cursor is closed here; getPhoneNumbersForContact leaves closing to its caller.
        phoneCursor.close();

        Cursor emailsCursor = getEmailsForContact(mId);
        if (emailsCursor != null) {
            // The header is added only when at least one address exists, so a contact without
            // email shows no empty section.
            if (emailsCursor.getCount() > 0) {
                // Header Emails
                row = new ContactDetailFragmentRow(
                        getString(R.string.contactdetail_fragment_row_email_header),
                        i++,
                        R.layout.contactdetail_fragment_section_header_row);
                mContactDetailRows.add(row);

                while (emailsCursor.moveToNext()) {
                    Integer type = emailsCursor.getInt(emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    String label = emailsCursor.getString(emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                    String address = emailsCursor.getString(emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

                    String typeLabel;
                    if (label == null) {
                        // Same label rule as for phones, with "Email" as the fallback text.
                        label = "Email";
                    }
                    if (type > 0) {
                        typeLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), type, label).toString();
                    } else {
                        typeLabel = label;
                    }

                    row = new ContactDetailFragmentRow(ContactDetailFragmentRow.kAndroidEmailRow, i++, R.layout.contactdetail_fragment_email_row,
                            typeLabel, address, type == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);

                    mContactDetailRows.add(row);
                }
            }
            emailsCursor.close();
        }

        // Without this notification the ListView would keep showing stale rows after the clear and
        // refill.
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Queries the phone data rows of one contact for number, type, label and id. The id is a long,
     * so concatenating it into the selection puts only digits there. The caller must close the
     * returned cursor.
     */
    private Cursor getPhoneNumbersForContact(long id) {

        String[] PROJECTION = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone._ID };

        Log.v(TAG, "specification: "
                + ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                + " = " + id);

        return getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                null, null);
    }

    /**
     * Reads DISPLAY_NAME from the contact row addressed by appending mId to Contacts.CONTENT_URI;
     * returns null when no row matches or the query returns no cursor.
     */
    private String getDisplayName() {
        String displayName = null;
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId);
        String[] projection = new String[]{
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Contacts._ID,
        };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
            cursor.close();
        }
        return displayName;
    }

    /**
     * Builds the organization text from the contact's first Organization data row, where DATA4
     * holds the job title and DATA1 the company name. With both present the result is "title,
     * company": title "Engineer" and name "Widget Works" give "Engineer, Widget Works". With only
     * one present the result is that one value. With no Organization row the result is null.
     */
    private String getCompanyName() {
        String organization = null;

        // The ? placeholders are filled in order from whereParameters: the contact id, then the
        // Organization MIME type.
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{Long.toString(mId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

        Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);
        if (cursor.moveToFirst()) {
            // Title
            organization = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4));
            // Name
            String organizationName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
            if (organizationName != null && organizationName.length() > 0) {
                if (organization != null && organization.length() > 0) {
                    organization += ", " + organizationName;
                } else {
                    organization = organizationName;
                }
            }

        }
        cursor.close();

        return organization;
    }

    /**
     * Queries the email data rows of one contact for id, address, type and label, built the same
     * way as the phone query; the caller must close the cursor.
     */
    private Cursor getEmailsForContact(long id) {

        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL};

        Log.v(TAG, "specification: "
                + ContactsContract.CommonDataKinds.Email.CONTACT_ID
                + " = " + id);

        return getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id,
                null, null);
    }

}
