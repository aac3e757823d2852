/*
 * Runs as the Android sync adapter that copies a BroadWorks enterprise directory into the device
 * contacts provider, under an account whose type is the app package name and whose name is the
 * stored username. onPerformSync first removes the account's existing raw contacts and calls the
 * ContactUtil cleanup. getEnterpriseDirectory then fetches one page synchronously with Basic auth,
 * parses it, passes it to add_contacts, and calls itself with the next start index until all
 * records are read or a cancel arrives. add_contacts filters the entries and builds insert
 * operations through add_contact. The shared state is mCancelSignalReceived, set by
 * onSyncCanceled, and mSyncResult, where errors are counted for the framework.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.EnterpriseDirectory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.xmlpull.v1.XmlPullParserException;

public class EnterpriseDirectorySyncAdapter extends AbstractThreadedSyncAdapter{

    private static final String TAG = "ccbw.SyncAdapter";
    Context mContext;
    /**
     * Volatile because onSyncCanceled may run on a different thread from the one running
     * onPerformSync. Both the page loop and the per-contact loop read this flag and stop once it
     * is true.
     */
    private volatile boolean mCancelSignalReceived = false;
    /**
     * Replaced by the framework's SyncResult at the start of each onPerformSync, so the error
     * counts and the databaseError flag set later reach the sync manager. The initial instance
     * only catches writes made outside a sync.
     */
    private SyncResult mSyncResult = new SyncResult();

    /**
     * Broadcast after each page that has another page after it. The added-contacts extra holds
     * that page's start index, not an exact count.
     */
    public static final String ACTION_SYNC_PROGRESS = "ACTION_SYNC_PROGRESS";
    public static final String kSyncProgress_added_contacts = "kSyncProgress_added_contacts";
    public static final String kSyncProgress_total_contacts = "kSyncProgress_total_contacts";
    /**
     * Broadcast when the last page is processed or a cancel stopped paging. It is not sent after a
     * database error or a failed request.
     */
    public static final String ACTION_SYNC_FINISHED = "ACTION_SYNC_FINISHED";
    /**
     * A Volley queue created at the start of each sync and stopped when onPerformSync finishes.
     */
    private RequestQueue mRequestQueue;


    public EnterpriseDirectorySyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        Log.d(TAG, "EnterpriseDirectorySyncAdapter()");
    }


    /**
     * allowParallelSyncs is passed to the framework, which uses it to decide whether several
     * accounts may sync at the same time.
     */
    public EnterpriseDirectorySyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContext = context;
        Log.d(TAG, "EnterpriseDirectorySyncAdapter(), allowParallelSyncs: " + allowParallelSyncs);
    }


    /**
     * Only adds logging after the default handling. The third line prints the sync result's debug
     * string.
     */
    @Override
    public void onSecurityException(Account account, Bundle extras, String authority, SyncResult syncResult) {
        super.onSecurityException(account, extras, authority, syncResult);
        Log.e(TAG, "onSecurityException(), account: " + account.toString());
        Log.e(TAG, "onSecurityException(), authority: " + authority);
        Log.e(TAG, "onSecurityException(), authority: " + syncResult.toDebugString());
    }

    /**
     * Called when the framework cancels this sync. The flag set here is checked between pages and
     * between contacts, and the finally block in add_contacts then removes what was synced so far.
     */
    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        Log.d(TAG, "onSyncCanceled()");
        mCancelSignalReceived = true;
    }

    /**
     * Keeps the default answer and only adds logging.
     */
    @Override
    public boolean onUnsyncableAccount() {
        Log.d(TAG, "onUnsyncableAccount()");
        return super.onUnsyncableAccount();
    }

    /**
     * Resets the cancel flag and adopts the framework's SyncResult before any work, because both
     * are read throughout the run. The account's contacts are deleted before the first page, so
     * each sync rebuilds the directory rather than merging into it. getEnterpriseDirectory(1)
     * blocks, recursing page by page, until paging stops. The elapsed time does not include the
     * first delete.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        Log.d(TAG, "onPerformSync(), authority: " + authority);
        Log.d(TAG, "onPerformSync(), extras: " + extras);
        Log.d(TAG, "onPerformSync(), account.name: " + account.name);
        mCancelSignalReceived = false;
        mSyncResult = syncResult;
        mRequestQueue = Volley.newRequestQueue(mContext);
        delete_contacts_in_group();
        long time_start = System.currentTimeMillis();
        ContactUtil.remove_previously_copied_contacts(mContext);
        // The first page is requested with start=1. Each later start index is computed from the
        // previous reply.
        getEnterpriseDirectory(1);
        mRequestQueue.stop();
        long time_stop = System.currentTimeMillis();
        long elapsedTime = time_stop - time_start;
        Log.d(TAG, "onPerformSync() done, elapsted time: " + elapsedTime + "ms");
    }


    /**
     * Fetches one directory page, stores it, then calls itself for the next page, so N pages means
     * N nested calls on the sync thread. The request goes through the shared CCBWRequestQueue, and
     * the method waits on a RequestFuture, blocking until Volley delivers a response or an error.
     * Any error ends paging and is counted in mSyncResult. Parse failures count as parse
     * exceptions, an AuthFailureError cause counts as an auth exception, and other request
     * failures count as IO exceptions.
     */
    public void getEnterpriseDirectory(final int startIndex) {

        // The base URL is the redirected host plus the Xsi actions root; BroadWorks adds the
        // enterprise directory path for the current user.
        String host_ca_bw_endpoint = Preferences.getInstance(mContext).getRedirectedToHostname() + "/com.broadsoft.xsi-actions";
        String endpoint = BroadWorks.getInstance(mContext).getUriFor("Enterprise");
        String url = host_ca_bw_endpoint + endpoint;

        String where_statement;
        String encodedDomainName = null;

        String xml = null;

        // see if we can find the users domain in another way
        try {
            // Encoded so the domain can sit inside a query value. The variable stays null when no
            // default domain is stored, because URLEncoder.encode throws NullPointerException on a
            // null string.
            encodedDomainName = URLEncoder.encode(Preferences.getInstance(mContext).getDefaultDomain(), "utf-8");
        } catch (NullPointerException e) {
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ") - NullPointerException " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ") - UnsupportedEncodingException " + e.getMessage());
        }

        // TDCA, Polymorphie server
        if (Preferences.getInstance(mContext).isTDCA()) {
            // Demo accounts on TDCA use a fixed pattern starting with m instead of the domain.
            if (Preferences.getInstance(mContext).getUsername().contains("demo.user")) {
                where_statement = "?userId=m*/i";
            } else {
                // Polymorphie 'trick'
                where_statement = "?userId=*" + encodedDomainName + "*/i";
            }
        } else {
            if (Preferences.getInstance(mContext).isTele2HostedVoice() || Preferences.getInstance(mContext).getUsername().endsWith("tele2.nl")) {
                where_statement = "?userId=*" + encodedDomainName + "*/i";
            } else {
                where_statement = "?";
            }
        }

        Log.d(TAG, "getEnterpriseDirectory(" + startIndex +") - calling " + url + where_statement  + "&start=" + startIndex);


        // The future serves as both the success and the error listener, and get() below blocks
        // until one of them fires. Blocking is acceptable because onPerformSync runs on a
        // background thread that the sync framework creates.
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url+where_statement  + "&start=" + startIndex,
                future,
                future) {

            // The Authorization value is "Basic " followed by Base64 of "username:password". For
            // example, user a and password b give "Basic YTpi". NO_WRAP keeps the encoded text on
            // one line.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                String creds = String.format("%s:%s",
                        Preferences.getInstance(mContext).getUsername(),
                        Preferences.getInstance(mContext).getPassword());
                String auth = "Basic "
                        + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                String no_wrap = auth.replace("\n", "");
                headers.put("Authorization", no_wrap);
                headers.put("Content-Type", "application/xml;charset=UTF-8");
                headers.put("Accept", "application/xml");

                return headers;
            }
        };

        // Volley can cancel every request carrying this tag with a single cancelAll call.
        stringRequest.setTag(TAG);
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(stringRequest);

        try {
            xml = future.get();
            // XmlParser is an inner class of EnterpriseDirectory, so it needs an outer instance,
            // which is why the expression uses new twice. The result holds the page's records and
            // the server's paging counters.
            EnterpriseDirectory directory = new EnterpriseDirectory().new XmlParser().parse(xml);
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").onSuccessResponse, totalAvailableRecords: " + directory.totalAvailableRecords);
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").onSuccessResponse, startIndex: " + directory.startIndex);
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").onSuccessResponse, numberOfRecords: " + directory.numberOfRecords);
            add_contacts(directory.enterpriseDirectory, directory.startIndex, directory.numberOfRecords);
            // A database error in add_contacts ends paging without the finished broadcast and
            // leaves the flag set for the framework.
            if (mSyncResult.databaseError) {
                return;
            }


            // Example: with 120 records in total, replies of 50, 50 and 20 records give next
            // starts of 51, 101 and 121. Since 121 is not below 120, paging ends.
            int new_start_index = directory.startIndex + directory.numberOfRecords;
            if (new_start_index < directory.totalAvailableRecords && mCancelSignalReceived != true) {
                Intent sync_progress = new Intent(ACTION_SYNC_PROGRESS);
                sync_progress.putExtra(kSyncProgress_total_contacts, directory.totalAvailableRecords);
                sync_progress.putExtra(kSyncProgress_added_contacts, startIndex); // this one could be a lot more accurate - but start index works for fine
                mContext.sendBroadcast(sync_progress);
                Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").onSuccessResponse(), calling getEnterpriseDirectory(" + new_start_index + ") ");
                // This call returns only after all later pages are done, so each page adds one
                // stack frame.
                getEnterpriseDirectory(new_start_index);
            } else {
                // done !
                Log.d(TAG, "getEnterpriseDirectory(" + startIndex + ").onSuccessResponse(), done.");

                // tell the listeners that we are done !
                Intent sync_finished = new Intent(ACTION_SYNC_FINISHED);
                // Both extras carry the total, so a listener sees progress as complete, even when
                // a cancel stopped paging early.
                sync_finished.putExtra(kSyncProgress_total_contacts, directory.totalAvailableRecords);
                sync_finished.putExtra(kSyncProgress_added_contacts, directory.totalAvailableRecords);
                mContext.sendBroadcast(sync_finished);
            }

        } catch (XmlPullParserException e) {
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex +").XmlPullParserException: " + e.getMessage());
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex +").XmlPullParserException, xml: " + xml);
            // A parse exception count marks the sync result as failed, and no further pages are
            // requested.
            mSyncResult.stats.numParseExceptions++;

        } catch (IOException e) {
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex +").IOException: " + e.getMessage());
            // An IO exception count is a soft error, for which the sync framework may schedule
            // another attempt.
            mSyncResult.stats.numIoExceptions++;
        }

        catch (InterruptedException e) {
            // An interrupted wait is only logged and leaves no count in the sync result.
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex +") InterruptedException: " + e.getMessage());
        }
        catch (ExecutionException e) {
            Log.d(TAG, "getEnterpriseDirectory(" + startIndex +") InterruptedException: " + e.getMessage());
            // Volley delivers the listener's error wrapped in an ExecutionException. An
            // AuthFailureError cause, such as a 401 or 403 reply, is counted apart from other
            // network failures.
            if (e.getCause() instanceof AuthFailureError) {
                mSyncResult.stats.numAuthExceptions++;
            } else {
                mSyncResult.stats.numIoExceptions++;
            }
        }

    }




    /**
     * Deletes every raw contact of this app's account, where the type is the package name and the
     * name is the stored username. CALLER_IS_SYNCADAPTER makes the provider remove the rows
     * outright instead of only marking them deleted. Without WRITE_CONTACTS nothing is deleted. An
     * IllegalStateException from the resolver is logged and reported as zero rows.
     */
    void delete_contacts_in_group(){

        String packageName = mContext.getPackageName();
        int permissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, mContext.getPackageName())
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, Preferences.getInstance(mContext).getUsername())
                    .build();
            int rows_deleted = 0;


            try {
                rows_deleted = mContext.getContentResolver().delete(uri, null, null);
            } catch (IllegalStateException e) {
                Log.d(TAG, "delete_contacts_in_group() IllegalStateException, getMessage(): " + e.getMessage());
            }
            Log.d(TAG, "delete_contacts_in_group() - deleted  " + rows_deleted + " contacts");

        } else {
            Log.d(TAG, "delete_contacts_in_group() - aborted - we do not have write access to contexts");
        }
    }

    /**
     * Writes one page of entries and stops early when a cancel arrives. Each kept entry is built
     * by add_contact and applied as its own batch, so a failure leaves earlier contacts stored.
     * Any exception sets databaseError, which stops getEnterpriseDirectory from fetching more
     * pages. On cancel, the finally block turns the enterprise-contacts preference off and removes
     * the account's contacts plus those handled by ContactUtil. startIndex and itemsPerPage are
     * only logged.
     */
    void add_contacts(List<DirectoryDetails> contacts, int startIndex, int itemsPerPage) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            if (contacts != null && contacts.size() > 0) {
                ArrayList<ContentProviderOperation> operationBatch;
                int skipped = 0;
                int cnt_added_contacts = 0;
                try {
                    operationBatch = new ArrayList<ContentProviderOperation>();
                    boolean bSkip = false;
                    for (int i = 0; i < contacts.size() && mCancelSignalReceived != true; i++) {
                        bSkip = false;
                        if (contacts.get(i).lastName != null) {
                            // Entries whose last name starts with an underscore are skipped.
                            if (contacts.get(i).lastName.startsWith("_")) {
                                bSkip = true;
                            }
                        }
                        if (bSkip == false) {
                            // we skip empty contacts
                            if (contacts.get(i).lastName != null) {
                                // Example: first and last name both 4512345678 is skipped, while
                                // last name 4512345678 with any other first name is kept.
                                if (contacts.get(i).lastName.startsWith("45")) {
                                    if (contacts.get(i).lastName.equals(contacts.get(i).firstName)) {
                                        bSkip = true;
                                    }
                                }
                            }
                        }
                        if (bSkip) {
                            skipped++;
                            Log.d(TAG, "add_contacts(), skipping()  " + i + " - " + contacts.get(i).toString());
                            continue;
                        }
                        add_contact(contacts.get(i), operationBatch);
                        ContentProviderResult[] results = null;
                        // Applying right after add_contact keeps each batch to one contact. Its
                        // first operation is the raw contact insert that back reference index 0 in
                        // add_contact points to. Clearing afterwards keeps that index correct for
                        // the next contact.
                        mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationBatch);
                        cnt_added_contacts++;
                        operationBatch.clear();
                        if (operationBatch.size() > 300) {
                            results = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationBatch);
                            if (results != null) {
                                for (ContentProviderResult result : results) {
                                    Log.d(TAG, "ContentProviderResult:, uri: " + result.uri + ", count: " + result.count);
                                }
                            }
                            Log.d(TAG, "add_contacts(), applyBatch() done, added " + i + " of " + contacts.size() + " contacts");
                            operationBatch.clear();
                        }
                    }
                    // possible left-overs ?
                    if (operationBatch.size() > 0) {
                        mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationBatch);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "add_contacts() Exception: " + e.getMessage());
                    mSyncResult.databaseError = true;
                } finally {
                    if (mCancelSignalReceived) {
                        Log.e(TAG, "add_contacts(), aborted due to cancel signal received - removing already sync'ed contacts  (" + cnt_added_contacts + " contacts of  " + contacts.size() + ")");
                        // remove contacts
                        Preferences.getInstance(mContext).setSynchronizeEnterpriseContacts(false);
                        delete_contacts_in_group();
                        ContactUtil.remove_previously_copied_contacts(mContext);
                    } else {
                        Log.d(TAG, "add_contacts(), added " + cnt_added_contacts + " of " + contacts.size() + " contacts (skipped: " + skipped + "), startIndex: " + startIndex + "(" + itemsPerPage + ")");
                    }
                }
            } else {
                Log.e(TAG, "add_contacts() aborted, no contacts from DB");
            }
        } else {
            Log.d(TAG, "add_contacts() - aborted - we do not have write access to contexts");
        }
    }



    /**
     * Appends one raw contact insert in this app's account, then a data row for each non-null
     * field, and always a note row taken from a string resource. Each data row links to the raw
     * contact through back reference 0, which is the insert's position in operationBatch, so the
     * list must be empty on entry. The number is stored as a work phone, the mobile as mobile, the
     * extension as other, the email as work, and the department as an organization department.
     */
    void add_contact(DirectoryDetails contact, ArrayList<ContentProviderOperation> operationBatch) {
        String phone = contact.number;
        String phone_mobile = contact.additionalDetails_mobile;
        String extension = contact.extension;
        String name = contact.displayName;
        String email = contact.additionalDetails_emailAddress;
        String sipuri = contact.userId;
        String department = contact.additionalDetails_department;

        operationBatch.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build())
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, MainActivity.getAppContext().getPackageName())
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, Preferences.getInstance(mContext).getUsername())
                .build());

        // name
        if (name != null) {
            operationBatch.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build());
        }
        if (phone != null) {
            operationBatch.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                    .build());
        }

        if (phone_mobile != null) {
            operationBatch.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone_mobile)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }


        if (extension != null) {

            operationBatch.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, extension)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                    .build());
        }



        if (email != null) {

        // email stuff
            operationBatch.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        0)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.Email.DATA, email )
                .withValue(
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                .build());
        }


        if (department != null) {

        // job title stuff
            operationBatch.add(ContentProviderOperation.newInsert(
                        ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                                0)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                                department).build());

        }


        operationBatch.add(ContentProviderOperation
                .newInsert(
                        ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
                        0)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.Note.NOTE,
                        MainActivity.getAppContext().getString(R.string.sync_enterprise_contacts_note))
                .withYieldAllowed(true)
                .build());


    }
}
