/*
 * Links the app with the Android contacts provider and account manager. It copies device contacts
 * into the app's local directory table, finds names, ids and photos for phone numbers, and writes
 * directory entries out as contacts in an app-owned group and account. loadContacts reads phone,
 * email and organization rows on a background thread and merges them per contact into
 * DirectoryDetails. It then replaces the "phone" rows in the local database, broadcasts and calls
 * back. add_contact, get_group_id and the group delete helpers work on contacts whose raw account
 * type is the package name; each is tagged with a note string that
 * remove_previously_copied_contacts later matches to delete them. The static account helpers
 * create and remove the sync account, and cancel, query and request syncs for the configured
 * account type and authority.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * Eager singleton with no instance fields, so the one instance only groups the instance helpers,
 * while the account, photo and id lookups are static and need no instance.
 */
public class ContactUtil {
    private final static String TAG = MainActivity.TAG_PREFIX + ContactUtil.class.getSimpleName();

    private static ContactUtil ourInstance = new ContactUtil();

    public static ContactUtil getInstance() {
        return ourInstance;
    }

    private ContactUtil() {
    }


    /**
     * Gets a short status text: loadContacts passes "contacts loaded" after a scan, or "error
     * loading contacts" when no cursor came back, and calls it on its worker thread rather than
     * the caller's.
     */
    public interface DoneCallback {
        void done(String str);
    }

    /**
     * Rebuilds the local "phone" directory rows from the device contacts. The method returns at
     * once, and the scan, database writes, broadcast and callback all run later on a worker
     * thread. The callback may be null; when given, it is called once on either branch.
     */
    public void loadContacts(Context context, @Nullable final DoneCallback callback) {
        final Uri LOAD_CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;
        Log.d(TAG,"loadContacts()");

        final String COL_PHONE = ContactsContract.CommonDataKinds.Phone.NUMBER;
        final String COL_PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
        final String COL_PHONE_DISPLAY_NAME = ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME_PRIMARY;

        // Chooses the alternative sort key that is the query's ORDER BY column, so rows come back
        // in the order of the alternative display name.
        final String COL_SORT_ALT_NAME = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? ContactsContract.CommonDataKinds.Contactables.SORT_KEY_ALTERNATIVE
                : ContactsContract.RawContacts.SORT_KEY_ALTERNATIVE;

        final String COL_CONTACT_ID =  ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        final String COL_MIMETYPE = ContactsContract.CommonDataKinds.Contactables.MIMETYPE;

        final String COL_ALT_NAME =  ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME_ALTERNATIVE;


        final String PACKAGE_NAME = context.getPackageName();
        // Phone.NUMBER is the data1 column, the same column the loop reads as Contactables.DATA.
        // That one projected column carries the number, the email address or the organization
        // value, depending on the row's MIME type.
        final String[] PROJECTION = new String[]{COL_MIMETYPE,
                COL_CONTACT_ID,
                COL_PHONE_DISPLAY_NAME,
                COL_ALT_NAME,
                COL_PHONE,
                COL_PHONE_TYPE};

        // Selection arguments, in placeholder order: the package name for the ACCOUNT_TYPE "!=?"
        // test, then the three MIME types for the "in (?, ?, ?)" list. Reordering either this
        // array or SELECTION breaks the match.
        final String[] PROJECTION_SELECTION = new String[]{ PACKAGE_NAME,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

        // A new single-thread executor is created on every call, so two overlapping calls run
        // their scans and their clear-then-insert steps independently of each other.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                //how much can we get out of one query from this Contactables stuff?
                final String SELECTION = ContactsContract.RawContacts.ACCOUNT_TYPE + "!=?"
                        + " AND "
                        + COL_MIMETYPE
                        + " in (?, ?, ?)";

                // Only JELLY_BEAN_MR2 and later query the Contactables view; on older versions
                // data stays null and the error branch below runs. Rows of raw contacts whose
                // account type equals this package are filtered out.
                Cursor data = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Contactables.CONTENT_URI,
                        PROJECTION,
                        SELECTION,
                        PROJECTION_SELECTION,
                        COL_SORT_ALT_NAME)
                        : null;

                if (data != null && !data.isClosed()){
                    int count = data.getCount();
                    // Sets how often progress is logged, at one percent of the row count clamped
                    // to 1..100. Example: 5000 rows give 50, 150 rows give 1 and 50000 rows give
                    // 500, which is cut to 100.
                    int show_progress_n = count / 100;
                    if (show_progress_n < 1) {
                        show_progress_n = 1;
                    }
                    if (show_progress_n > 100) {
                        show_progress_n = 100;
                    }
                    Log.d(TAG,"loadContacts().run(), data.getCount():"+count);
                    int i=0;
                    // Keyed by aggregate CONTACT_ID. The view returns one row per phone, email or
                    // organization entry, so several rows fold into one DirectoryDetails.
                    HashMap<Long, DirectoryDetails> details = new HashMap<Long, DirectoryDetails>();
                    while (data.moveToNext()) {
                        String name, alt_name;
                        Long id;
                        name = data.getString(data.getColumnIndex(COL_PHONE_DISPLAY_NAME));
                        alt_name = data.getString(data.getColumnIndex(COL_ALT_NAME));
                        id = data.getLong(data.getColumnIndex(COL_CONTACT_ID));
                        String MIME = data.getString(data.getColumnIndex(COL_MIMETYPE));
                        String data_details = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DATA));
                        int phone_type = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        // A contact's entry is created the first time its id is seen with a
                        // non-null display name. With a null name the new entry is dropped and not
                        // stored, so the next row of the same contact tries again.
                        DirectoryDetails le = details.get(id);
                        if (le==null){
                            le = new DirectoryDetails();
                            le.displayName=name;
                            // The contact id string serves as userId; it is also the key passed to
                            // Preferences.isFavorite below.
                            le.userId=Long.toString(id);
                            le.isVirtualUser=true;
                            le.source="phone";
                            le.phone_contact_id = id;
                            le.concatenateSeearchableColumns();
                            if (le.displayName != null) {
                                le.sortName = le.displayName.toUpperCase();
                                // Both sort fields hold upper-cased names. For example, "Ann Lee"
                                // becomes "ANN LEE", and the alternative form "Lee, Ann" becomes
                                // "LEE, ANN".
                                le.alternate_sortName = alt_name.toUpperCase();
                                le.favorite = Preferences.getInstance().isFavorite(le.userId);
                                details.put(id, le);
                            } else {
                                le=null;
                            }
                        }
                        // Fields are set from every row of the contact. When a contact has several
                        // rows of one kind, the last one in sort order overwrites the earlier
                        // ones.
                        if (le!=null) {
                            // For organization rows the shared data column holds the company
                            // value, and it is kept in the department field.
                            if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(MIME)) {
                                le.additionalDetails_department = data_details;
                            }
                            if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(MIME)) {
                                le.additionalDetails_emailAddress = data_details;
                            }
                            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(MIME)) {
                                // Mobile and work-mobile numbers go to the mobile field, and main
                                // and work numbers to the primary number. Home, fax, other and
                                // custom types are not kept.
                                if (phone_type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE || phone_type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
                                    le.additionalDetails_mobile = data_details;
                                } else if (phone_type == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN || phone_type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                                    le.number = data_details;
                                }
                            }
                        }
                        // Progress is logged only for large scans: show_progress_n exceeds 20 only
                        // when there are at least 2100 rows. The test runs on each row, so one
                        // size can be logged several times while rows add no new contact.
                        if (show_progress_n > 20) {
                            if (details.size() % show_progress_n == 0) {
                                Log.d(TAG, "loadContacts().run(), added " + details.size() + " phone contacts (looked at " + i + " rows)");
                            }
                        }
                        i++;
                    }
                    Log.d(TAG,"loadContacts().run(), found " + details.size() + " phone contacts in " + (System.currentTimeMillis()-start) + "ms");
                    long clearStart = System.currentTimeMillis();
                    // Every "phone" row is cleared before the insert, even when the scan found
                    // nothing. The table then mirrors this scan, and contacts removed from the
                    // device drop out.
                    CCBWDatabase.getInstance(context).detailsDao().clear("phone");
                    Log.d(TAG,"loadContacts().run(), deleting old contacts took: " + (System.currentTimeMillis() - clearStart)+"ms)");
                    if (details.size()>0) {
                        long insertStart = System.currentTimeMillis();
                        CCBWDatabase.getInstance(context).detailsDao().insertAll(new ArrayList<DirectoryDetails>(details.values()));
                        Log.d(TAG,"loadContacts().run(), insertAll() of "+details.size()+" took: " + (System.currentTimeMillis() - insertStart)+"ms");
                    }
                    // The cursor is closed only after the database writes, but it is no longer
                    // read by then.
                    data.close();
                    // The broadcast follows the insert, so listeners that react to it read the new
                    // rows.
                    CCBWBroadcast.sendBroadcast(context, TAG, "FromContactsUtil", "PhoneContactsUpdated", null, null, null);
                    // countUsers re-reads the table, so the logged count is what the database
                    // holds, not the size of the map.
                    Log.d(TAG,"loadContacts().run(), done (added " +  CCBWDatabase.getInstance(context).detailsDao().countUsers("phone") + " phone contacts in " + (System.currentTimeMillis() - start) + "ms)");
                    // The callback runs on the worker thread after the broadcast; a caller that
                    // touches views must switch threads itself.
                    if (callback!=null) callback.done("contacts loaded");
                } else {
                    Log.e(TAG,"loadContacts().run(), data is null");
                    if (callback!=null) callback.done("error loading contacts");
                }
            }
        });
    }



    /**
     * Fills details.number and details.additionalDetails_mobile from the phone rows of one raw
     * contact. A field with no matching row keeps whatever value it had. idString is concatenated
     * into the selection without quotes, so it must be a numeric raw contact id.
     */
    public void getPhoneNumbers(String idString/*the raw contact id*/, Context context, DirectoryDetails details) {



        // get the phone number
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String selection = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = " + idString;

        Cursor phones = context.getContentResolver().query(uri, null, selection, null, null);
        if (phones != null) {
            while (phones.moveToNext()) {
                Integer phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // The two tests are separate, but their type sets don't overlap. Within each set a
                // later row overwrites an earlier one, and other phone types are skipped.
                if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN || phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK){
                    details.number=phoneNumber;
                }
                if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE || phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE){
                    details.additionalDetails_mobile=phoneNumber;
                }
            }
            phones.close();
        } else {
            Log.v(TAG,"getPhoneNumbers("+idString+"): produced nada");
        }
    }


    /**
     * Returns one email address of a raw contact, preferring work, then home, then other, then
     * mobile; custom-typed addresses are never returned. It gives null when there is no cursor or
     * no row of these four types.
     */
    public String getEmail(String idString, ContentResolver resolver) {
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL};

        Cursor emails = resolver.query(uri, projection, ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = " + idString, null, null);

        String me_work = null, me_home = null, me_other = null, me_mobile = null;
        if (emails != null) {
            // Scanning stops as soon as a work address is found, since nothing outranks it. For
            // the other types, the last row of that type is kept. Example: rows home A, mobile B,
            // home C return C.
            while (emails.moveToNext() && me_work == null) {
                Integer emailType = emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                if (emailType == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
                    me_work = emailAddress;
                } else if (emailType == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
                    me_home = emailAddress;
                } else if (emailType == ContactsContract.CommonDataKinds.Email.TYPE_OTHER) {
                    me_other = emailAddress;
                } else if (emailType == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE) {
                    me_mobile = emailAddress;
                }
            }
            emails.close();
        }

        if (me_work!=null){
            return me_work;
        } else if (me_home!=null){
            return me_home;
        } else if (me_other!=null){
            return me_other;
        } else if (me_mobile != null){
            return me_mobile;
        } else {
            return  null;
        }
    }


    /**
     * Builds "title, company" from the first organization row of a raw contact; DATA4 is the job
     * title and DATA1 the company. Example: title "Engineer" and company "Example" give "Engineer,
     * Example". If only one is filled, that one is returned alone, and with no organization row
     * the result is null.
     */
    public String getCompanyName(String idString, ContentResolver resolver) {
        // Unlike the concatenated selections above, both values are bound through "?"
        // placeholders.
        String WhereClause = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] arguments = new String[]{idString, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null, WhereClause, arguments, null);

        String companyString = null;

        if (c.moveToFirst()) {
            companyString = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
            String tempString = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA1));

            // The company is appended only when non-empty. An empty title with a filled company
            // returns just the company instead of ", company".
            if (tempString != null && tempString.length() > 0) {
                if (companyString != null && companyString.length() > 0) {
                    companyString = companyString + ", " + tempString;
                } else {
                    companyString = tempString;
                }
            }
        }
        c.close();
        return (companyString);
    }

    /**
     * Returns the display name of an aggregate contact by its _ID. It gives null when the cursor
     * is null or the contact has no row, and it makes no permission check.
     */
    public String get_contact_name(Context context, long contact_id) {

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
        String name = null;

        final String[] PROJECTION = new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID};

        Cursor cursor = context.getContentResolver().query(contactUri, PROJECTION, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
            cursor.close();
        }

        return name;
    }

    /**
     * Returns a display name for a calling number. A null or empty number gives the private-number
     * string. Otherwise the local directory table is tried with a normalised number, then the
     * device contacts through PhoneLookup. It returns null when neither source has a name.
     */
    public String findContactName(Context context, String number) {
        String ret = null;

        if (number == null || number.length() == 0) {
            ret = context.getString(R.string.private_number);
        } else {
            // Normalises for the directory match. Example with country code 44: "+44 1234 5678"
            // strips to "+4412345678", keeps its first digit because it is not a zero, then loses
            // "+44" to give "12345678". "01234 5678" gives "12345678" by dropping the zero.
            String n = PhoneNumberUtils.stripSeparators(number);
            if (n.startsWith("0")){
                n =  n.substring(1);
            }
            // The returned instance is discarded; only the static BroadWorks.mProfile is read
            // below.
            BroadWorks.getInstance();
            String prefix;
            // Without a profile or country code the prefix is empty, and only separator and
            // leading-zero stripping apply.
            if (BroadWorks.mProfile != null && BroadWorks.mProfile.countryCode != null) {
                prefix = "+" + BroadWorks.mProfile.countryCode;
            } else {
                prefix = "";
            }
            if (prefix.length()>0 && n.startsWith(prefix)){
                n = n.substring(prefix.length());
            }
            // A directory match whose displayName is null counts as no match and falls through to
            // the device contacts.
            DirectoryDetails detailsForUserMatching = CCBWDatabase.getInstance(context).detailsDao().getDetailsForUserMatching(n);
            if (detailsForUserMatching != null && detailsForUserMatching.displayName !=null){
                ret = detailsForUserMatching.displayName;
            } else {
                // name not found in directory, see if we can find it in the contacts db instead...
                if (ActivityCompat.checkSelfPermission(context, readContactsPermission) == PackageManager.PERMISSION_GRANTED) {
                    //TODO: do something with permission missing
                    number = number.replace("+", "");
                    // The fallback looks up the caller's original number with only "+" signs
                    // removed, not the normalised n. It runs only when READ_CONTACTS is granted,
                    // and otherwise ret stays null.
                    String[] PROJECTION = new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts._ID};
                    // When several contacts match the number, the display name of the first
                    // returned row is used.
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                    Cursor cursor = context.getContentResolver().query(contactUri, PROJECTION, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            ret = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        }
                        cursor.close();
                    }
                }
            }
        }
        return ret;
    }


    /**
     * The permission name used by every READ_CONTACTS check in this class. As a static field it is
     * set when the class loads, before any method runs.
     */
    static String readContactsPermission =  Manifest.permission.READ_CONTACTS;
    /**
     * Returns a rounded drawable of an aggregate contact's photo. It gives null when contact_id is
     * 0 or less, READ_CONTACTS is missing, or the contact has no photo. The bitmap keeps its
     * decoded size while the bounds are fixed at 40 by 40.
     */
    public static RoundedBitmapDrawable loadContactPhoto(Context context, Resources resources, ContentResolver cr, long contact_id) {
        RoundedBitmapDrawable ro = null;
        if (contact_id > 0){
            if (ActivityCompat.checkSelfPermission(context, readContactsPermission) == PackageManager.PERMISSION_GRANTED) {
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id));
                if (input != null) {
                    // decodeStream reads the stream before it is closed. A failure to close is
                    // only logged, and the decoded bitmap is still used.
                    Bitmap bmp = BitmapFactory.decodeStream(input);
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.d(TAG, "loadContactPhoto(" + contact_id + "), close failed: " + e.getMessage());
                    }
                    ro = RoundedBitmapDrawableFactory.create(resources, bmp);
                    // The radius is half the larger side, which rounds a square photo into a
                    // circle; a 96 by 96 photo gets radius 48.
                    ro.setCornerRadius(Math.max(bmp.getWidth(), bmp.getHeight()) / 2.0f);
                    ro.setBounds(0, 0, 40, 40);
                    ro.setAntiAlias(true);
                } else {
                    Log.d(TAG, "loadContactPhoto(" + contact_id + "),input==null");
                }
            }
        }
        return ro;
    }
    /**
     * Finds the contact for a phone number through findContactId, then builds the same kind of
     * drawable with the photo scaled to size by size. A number with no matching contact gives id 0
     * and so a null drawable.
     */
    public static RoundedBitmapDrawable loadContactPhoto(Context context, String number, int size) {
        RoundedBitmapDrawable ro = null;
        long contact_id = findContactId(context, number);
        if (contact_id > 0){
            if (ActivityCompat.checkSelfPermission(context, readContactsPermission) == PackageManager.PERMISSION_GRANTED) {
                Uri uri =  ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
                if (input != null) {
                    Bitmap bmp = BitmapFactory.decodeStream(input);
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.d(TAG, "loadContactPhoto(" + number + "), close failed: " + e.getMessage());
                    }
                    // Scaling to a square first makes the radius exactly size / 2, so size 64
                    // gives radius 32 and a full circle whatever the photo's proportions.
                    Bitmap scaledbmp = Bitmap.createScaledBitmap(bmp, size,size, true);
                    ro = RoundedBitmapDrawableFactory.create(context.getResources(), scaledbmp);
                    ro.setCornerRadius(Math.max(scaledbmp.getWidth(), scaledbmp.getHeight()) / 2.0f);
                    ro.setBounds(0, 0, size,size);
                    ro.setAntiAlias(true);
                } else {
                    Log.d(TAG, "loadContactPhoto(" + number + "),input==null");
                }
            }
        }
        return ro;
    }

    /**
     * Returns the aggregate contact _ID of the first PhoneLookup match for number. It gives 0 when
     * READ_CONTACTS is missing, the cursor is null or nothing matches. Callers test for a value
     * above 0, so 0 means not found.
     */
    private static long findContactId(Context context, String number) {
        long ret=0;

        final String[] PROJECTION = new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID};
        if (ActivityCompat.checkSelfPermission(context, readContactsPermission) == PackageManager.PERMISSION_GRANTED) {
            //TODO: do something with permission missing
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(contactUri, PROJECTION, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                }
                cursor.close();
            }
        }
        return ret;

    }

    /**
     * Returns, as a string, the raw contact id that supplies the display name of a contact that
     * matches number through PhoneLookup and whose display name equals name exactly. Otherwise, or
     * without READ_CONTACTS, it gives null. Both conditions must hold, so the same number under a
     * different name gives null.
     */
    public static String findRawContactId(Context context, String name, String number) {
        String ret = null;
        Log.v(TAG, "findRawContactId(" + number + ")");

        String[] PROJECTION = new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.PhoneLookup.NAME_RAW_CONTACT_ID,
                ContactsContract.Contacts._ID};

        // "display_name" is the column behind Contacts.DISPLAY_NAME, and the "?" is bound to name,
        // so the match is exact.
        String where = "display_name=?";
        String[] whereParms = new String[]{name};

        if (ActivityCompat.checkSelfPermission(context, readContactsPermission) == PackageManager.PERMISSION_GRANTED) {
            //TODO: do something with permission missing
            //TODO: this is pretty inefficient, but it works...
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(contactUri, PROJECTION, where, whereParms, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NAME_RAW_CONTACT_ID));
                }
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Returns the _ID of the group titled groupNameCreate, creating the group first if none
     * exists. The new group is visible and set to sync, under an account whose type is the package
     * name and whose name is the user name. The id is always read back with find_group_id, so null
     * comes back if the insert failed; batch exceptions are only printed.
     */
    public String get_group_id(Context context, String groupNameCreate) {
        String result_id = find_group_id(context, groupNameCreate);

        if (result_id == null) {
            // create it!
            Log.d(TAG, "get_group_id(), " + groupNameCreate + " not found - creating it.");
            ArrayList<ContentProviderOperation> operList = new ArrayList<ContentProviderOperation>();
            operList.add(ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
                    .withValue(ContactsContract.Groups.TITLE, groupNameCreate)
                    .withValue(ContactsContract.Groups.GROUP_VISIBLE, true)
                    .withValue(ContactsContract.Groups.SHOULD_SYNC, true)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, context.getPackageName())
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, Preferences.getInstance(context).getUsername())
                    .build());
            try {
                // The batch results are used only for logging; success is judged solely by the
                // find_group_id call below.
                ContentProviderResult[] res = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operList);
                if (res != null && res.length > 0) {
                    for (int i = 0; i < res.length; i++) {
                        Log.d(TAG, "get_group_id(), res[" + i + "]: " + res[i].toString());
                    }
                } else {
                    Log.d(TAG, "get_group_id(), no res[] returned ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return find_group_id(context, groupNameCreate);
    }

    /**
     * Scans all groups not marked deleted and returns the _ID of the first with an exact,
     * case-sensitive title match, or null. The title is compared in Java, not in the query, so
     * groups of every account take part.
     */
    public String find_group_id(Context context, String groupTitle) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null,
                ContactsContract.Groups.DELETED + "=?", new String[]{"0"}, null);

        // The cursor must be on its first row because the loop reads before it advances. The loop
        // is bounded by getCount, so with zero rows its body never runs.
        cursor.moveToFirst();

        final int groupidcol = cursor.getColumnIndex(ContactsContract.Groups._ID);
        final int groupNameCol = cursor.getColumnIndex(ContactsContract.Groups.TITLE);

        int rows = cursor.getCount();
        String result = null;
        for (int i = 0; i < rows; i++) {

            String id = cursor.getString(groupidcol);
            String name = cursor.getString(groupNameCol);
            if (name.equals(groupTitle)) {
                result = id;
                break;
            }
            cursor.moveToNext();
        }

        cursor.close();
        Log.d(TAG, "find_group_id(" + groupTitle + "), id: " + result);
        return result;
    }



    /**
     * Deletes one group row by its numeric id. With CALLER_IS_SYNCADAPTER set to true, the
     * contacts provider removes the row outright instead of only flagging it DELETED. A
     * non-numeric id throws NumberFormatException, which the catch below logs like any other
     * failure.
     */
    public void delete_group_id(Context context, String id) {
        Log.d(TAG, "delete_group_id(), id: " + id);
        try {

            ContentResolver cr = context.getContentResolver();

            ArrayList<ContentProviderOperation> ops =  new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId
                    (ContactsContract.Groups.CONTENT_URI ,Long.parseLong(id))
                    .buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build())
                    .build());

            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.d(TAG, "delete_group_id(), Exception :" + e.getMessage());
        }
    }


    /**
     * Deletes every contact that has a membership row in groupId. groupId is concatenated without
     * quotes, so it must be the numeric id that find_group_id returns.
     */
    void delete_contacts_in_group(Context context, String groupId){

        String where = GroupMembership.GROUP_ROW_ID + "=" + groupId
                + " AND " +
                ContactsContract.Contacts.Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'";


        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, null, null);

        int i = 0;

        Log.d(TAG, "delete_contacts_in_group("+groupId+") - c.getCount(): "+cursor.getCount());
        while(cursor.moveToNext()) {

            final String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
            final String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));

            // A lookup URI names the whole aggregate contact, so the delete removes all raw
            // contacts joined to it, including those of other accounts.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

            // The per-row catch lets the loop go on. i counts every membership row visited,
            // whether or not its delete worked, so the logged total is a row count.
            try {
                context.getContentResolver().delete(uri, null, null);
            } catch (java.lang.IllegalStateException e){
                Log.d(TAG, "delete_contacts_in_group("+groupId+")"+" IllegalStateException while at i="+i+" - getMessage(): "+e.getMessage());
            }
            i++;
        }
        cursor.close();

        Log.d(TAG, "delete_contacts_in_group("+groupId+") - deleted  "+i+" contacts");
    }

    /**
     * Writes one DirectoryDetails as a new raw contact in the app's account, whose type is the
     * package name and whose name is the user name, in one applyBatch call. Op 0 inserts the raw
     * contact, and each later op uses withValueBackReference(RAW_CONTACT_ID, 0) to take its new
     * id, so that insert must stay first. Group membership, the note and the source relation are
     * always written; name, numbers, email, department and SIP only when non-null.
     */
    void add_contact (Context context, String groupId, DirectoryDetails da){


        String wphone = da.number;
        String mobile = da.additionalDetails_mobile;
        String exten = da.extension;
        String name = da.displayName;
        String email = da.additionalDetails_emailAddress;
        String sip = da.userId;
        String department = da.additionalDetails_department;

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, context.getPackageName())
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, Preferences.getInstance(context).getUsername()).build());

        // group id.
        ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Contacts.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(GroupMembership.GROUP_ROW_ID, groupId)
                        .build());

        // name
        if (name != null) {
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Contacts.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(StructuredName.DISPLAY_NAME, name)
                            .build());
        }
        // work phone
        if (wphone != null) {
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, wphone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                            .build());
        }
        // mobile phone
        if (mobile != null) {
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobile)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .build());
        }
        // extension phone
        if (exten != null) {
            // The extension is stored as a phone number of TYPE_OTHER, next to the work and mobile
            // numbers.
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, exten)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                            .build());
        }

        // work email
        if (email != null) {
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .build());
        }


        // department
        if (department != null) {
            // DATA5 is Organization.DEPARTMENT, so the department goes into its own column and the
            // company column stays empty.
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.DATA5, department)
                            .build());
        }

        // sip
        if (sip != null) {
            // userId is written as the SIP address. The note that follows is always the
            // sync_enterprise_contacts_note string, which remove_previously_copied_contacts
            // matches exactly to find these contacts again.
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, sip)
                            .build());
        }


        // identifying note
        ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Note.NOTE, context.getString(R.string.sync_enterprise_contacts_note))
                        .build());


        // Source Details
        ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Contacts.Data.MIMETYPE,"vnd.android.cursor.item/relation")
                        .withValue(ContactsContract.CommonDataKinds.Relation.DATA1, da.source)
                        .build());
        // Failures are only logged; the caller cannot tell whether the contact was added.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e){
            Log.d(TAG,"add_contact(), Exception: "+e.getMessage());
        }
    }



    /**
     * Adds an account named after the user name with the configured account type, and returns the
     * Account object. The object is built before the add, so it is returned even when
     * addAccountExplicitly gives false, as it does when the account already exists, and even after
     * a SecurityException.
     */
    public static Account createSyncAccount(Context context) {
        Log.d(TAG, "createSyncAccount()");
        Account newAccount = null;
        try {
            newAccount = new Account(Preferences.getInstance().getUsername(), context.getString(R.string.account_type));

            AccountManager accountManager =
                    (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

            if (accountManager.addAccountExplicitly(newAccount, null, null)) {
                Log.d(TAG, "createSyncAccount() - account added.");
            } else {
                Log.e(TAG, "createSyncAccount() - addAccountExplicitly() failed.");
            }
        } catch (SecurityException e){
            Log.e(TAG, "createSyncAccount(), SecurityException: "+e.getMessage());
        }

        return newAccount;
    }


    /**
     * Removes each account of the configured type. removeAccount is asynchronous; with a null
     * handler its callback runs on the main thread and only logs the result, so this method
     * returns before removal completes.
     */
    public static void removeSyncAccount(Context context){
        Log.d(TAG, "removeSyncAccount()");

        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account accounts[] = accountManager.getAccountsByType(context.getString(R.string.account_type));
        for (Account a: accounts){
            Log.d(TAG, "removeSyncAccount() - removing "+a.name);
            accountManager.removeAccount(a, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    try {
                        Log.d(TAG, "removeSyncAccount(), AccountManagerCallback - wasAccountDeleted: " + String.valueOf(future.getResult()));
                    } catch (OperationCanceledException e) {
                        Log.e(TAG, "removeSyncAccount(), AccountManagerCallback - OperationCanceledException e: " + e.getMessage());
                    } catch (AuthenticatorException e) {
                        Log.e(TAG, "removeSyncAccount(), AccountManagerCallback - AuthenticatorException e: " + e.getMessage());
                    } catch (IOException e) {
                        Log.e(TAG, "removeSyncAccount(), AccountManagerCallback - IOException e: " + e.getMessage());
                    }
                }
            }, null);
        }
    }


    /**
     * Cancels any pending or running sync for the app's authority on each account of the
     * configured type. It returns false on every path, including after a SecurityException.
     */
    public static boolean cancelSync(Context context){
        try {

            AccountManager accountManager =
                    (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
            if (accounts!=null) {
                for (int i = 0 ; i < accounts.length ; i++) {
                    Log.i(TAG, "cancelSync() ["+i+"], name: " + accounts[i].name);
                    ContentResolver.cancelSync(accounts[i], context.getString(R.string.authority));
                }
            } else {
                Log.i(TAG, "cancelSync(), no accounts found");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "cancelSync(), SecurityException: " + e.getMessage());
        }

        return false;
    }

    /**
     * True when any account of the configured type has a sync pending or running for the
     * authority; the loop ends at the first such account. A SecurityException is logged and leaves
     * the answer false.
     */
    public static boolean isSyncActive(Context context) {
        boolean syncActive=false;
        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        try {
            Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));

            if (accounts != null) {
                for (int i = 0; i < accounts.length && !syncActive; i++) {
                    syncActive = syncActive ||
                            ContentResolver.isSyncPending(accounts[i], context.getString(R.string.authority)) ||
                            ContentResolver.isSyncActive(accounts[i], context.getString(R.string.authority));
                }
            }

        } catch (SecurityException e){
            Log.e(TAG, "isSyncActive(), SecurityException: "+e.getMessage());
        }

        return  syncActive;
    }


    /**
     * Makes sure the account exists, cancels a sync already pending or running on it, then asks
     * for a new sync for the authority.
     */
    public static void requestSync(Context context){
        Log.i(TAG, "requestSync()");
        try {
            // createSyncAccount runs on each request. When the account exists, the add only
            // returns false and the same Account is still used for the calls below.
            Account account = createSyncAccount(context);
            if (ContentResolver.isSyncPending(account, context.getString(R.string.authority)) ||
                    ContentResolver.isSyncActive(account, context.getString(R.string.authority))) {
                // in this case, its already running... Kill it (if possible).
                Log.i(TAG, "requestSync(), found a SyncPending, doing a cancelSync()");
                ContentResolver.cancelSync(account, context.getString(R.string.authority));
            }
            // now request
            Bundle settingsBundle = new Bundle();
            // SYNC_EXTRAS_MANUAL makes the request ignore the user's auto-sync setting and any
            // backoff, and SYNC_EXTRAS_EXPEDITED puts it ahead of other queued syncs.
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(
                    account,
                    context.getString(R.string.authority),
                    settingsBundle);
        } catch (SecurityException e){
            Log.e(TAG, "requestSync(), SecurityException: "+e.getMessage());
        }
    }


    /**
     * Deletes the contacts marked with the current note string, then the ones marked with the
     * older note string, along with the sync group on each run.
     */
    public static void remove_previously_copied_contacts(Context context) {
        remove_previously_copied_contacts(context, context.getString(R.string.sync_enterprise_contacts_note));
        // now for backwards compatibility.
        remove_previously_copied_contacts(context, context.getString(R.string.old_sync_enterprise_contacts_note));
    }
    /**
     * Deletes every contact that has a note equal to search_string, then deletes the group named
     * by sync_enterprise_contacts_group_name if it exists.
     */
    static void remove_previously_copied_contacts(Context context, String search_string) {
        // Single quotes are doubled so the string stays one SQL literal: "Bob's" becomes 'Bob''s'.
        String where = ContactsContract.CommonDataKinds.Note.NOTE +
                "='" + search_string.replace("'", "''") + "'";
        int i = 0, times = 0;
        boolean done = false;
        // Makes at most three passes. A pass sets done only when its query finds no rows, so a
        // successful cleanup normally takes two passes: one that deletes and one that finds none
        // left. i keeps counting across passes.
        while (!done && times < 3) {
            try {
                times++;

                Cursor cursor = null;
                try {
                    cursor =
                            context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, null, null);

                    if (cursor != null && cursor.getCount()>0) {

                        Log.d(TAG, "remove_previously_copied_contacts(), attempt: " + times + ", c.getCount(): " + cursor.getCount());
                        // Progress is logged at the first delete and then every one percent of
                        // rows. Example: 450 rows give a step of 4, so logs appear at i = 1, 4, 8
                        // and so on; fewer than 200 rows give a step of 1, so every delete is
                        // logged.
                        int show_progress_n = (cursor.getCount()/100);
                        if (show_progress_n<1) show_progress_n = 1;

                        if (cursor.moveToFirst()) {
                            do {
                                final String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));

                                // The lookup URI names the whole aggregate contact, so all of its
                                // raw contacts are deleted, not only the one that has the note.
                                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

                                try {
                                    context.getContentResolver().delete(uri, null, null);
                                } catch (java.lang.IllegalStateException e) {
                                    Log.d(TAG, "remove_previously_copied_contacts()" + " IllegalStateException while at i=" + i + ": " + e.getMessage());
                                }
                                i++;
                                if (i == 1 || i % show_progress_n == 0) {
                                    Log.d(TAG, "remove_previously_copied_contacts(), progress, deleted " + i + " contacts.");
                                }


                            } while (cursor.moveToNext());
                        }
                    } else {
                        done = true;
                    }
                    cursor.close();

                    // find the group_id (if it exists) and delete it.
                    String group_id = ContactUtil.getInstance().find_group_id(context, context.getString(R.string.sync_enterprise_contacts_group_name));
                    // The group lookup and delete run on every pass, including the pass that found
                    // no contacts, so an empty leftover group is removed too.
                    if (group_id!=null){
                        getInstance().delete_group_id(context, group_id);
                    }
                } catch (java.lang.IllegalStateException e){
                    Log.d(TAG, "remove_previously_copied_contacts()"+" IllegalStateException while at i="+i+": "+e.getMessage());
                } catch (Exception e) {
                    Log.d(TAG, "remove_previously_copied_contacts()"+" Exception while at i="+i+": "+e.getMessage());
                }

            } finally {
                // Runs once per pass, so the running total is logged up to three times.
                Log.d(TAG, "remove_previously_copied_contacts() done, deleted " + i + " contacts.");
            }
        }
    }
}
