/*
 * Copies the locally stored enterprise directory into the Android contacts provider as raw
 * contacts of one account, whose type is the app's package name and whose name is the user's
 * username. onPerformSync first deletes that account's existing raw contacts and makes its
 * ungrouped contacts visible. It then builds a WHERE filter from preferences, loads matching rows
 * through the Room DAO, and hands them to add_contacts. add_contacts turns each row into
 * ContentProviderOperations through add_contact and applies them in batches, broadcasting progress
 * as it goes. mCancelSignalReceived is shared between onSyncCanceled and the add loop; on cancel
 * the loop stops, the enterprise sync preference is switched off and the account's contacts are
 * deleted again.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;


public class EnterpriseDirectoryLocalSyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Progress intents carry the total list size and the current loop index under the two extra
	 * keys below.
	 */
	public static final String ACTION_SYNC_PROGRESS = "ACTION_SYNC_PROGRESS";
	public static final String ACTION_SYNC_FINISHED = "ACTION_SYNC_FINISHED";
	public static final String kSyncProgress_total_contacts = "kSyncProgress_total_contacts";
	public static final String kSyncProgress_added_contacts = "kSyncProgress_added_contacts";

	private static final String TAG = "ccbw.SyncAdapterLocal";

	Context mContext;
    /**
     * Set by onSyncCanceled, which the framework may call on a different thread than the sync
     * itself; volatile makes the add loop see the change without locking.
     */
    private volatile boolean mCancelSignalReceived = false;
    /**
     * Start time of the current sync, used only for the runtime figures in log messages.
     */
    private long mOnPerformSyncStarttime = 0;

	public EnterpriseDirectoryLocalSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		Log.d(TAG, "EnterpriseDirectoryLocalSyncAdapter()");
	}

	public EnterpriseDirectoryLocalSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		mContext = context;
		Log.d(TAG, "EnterpriseDirectorySyncAdapter(), allowParallelSyncs: " + allowParallelSyncs);
	}

	/**
	 * Only logs the account, authority and sync result after the default handling.
	 */
	@Override
	public void onSecurityException (Account account, Bundle extras, String authority, android.content.SyncResult syncResult) {
		super.onSecurityException(account, extras, authority, syncResult);
		Log.e(TAG, "onSecurityException(), account: " + account.toString());
		Log.e(TAG, "onSecurityException(), authority: " + authority);
		Log.e(TAG, "onSecurityException(), authority: " + syncResult.toDebugString());
	}

    /**
     * Raising the flag does not stop anything directly; add_contacts checks it before each contact
     * and rolls back when it sees it.
     */
    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        long runTime = System.currentTimeMillis()-mOnPerformSyncStarttime;
        Log.d(TAG, "onSyncCanceled(), runtime was " + runTime + "ms" );
        mCancelSignalReceived = true;
    }

	/**
	 * Logs and then defers entirely to the default behaviour.
	 */
	@Override
	public boolean onUnsyncableAccount() {
		Log.d(TAG, "onUnsyncableAccount()");
		return super.onUnsyncableAccount();
	}

	/**
	 * Runs on the adapter's sync thread, so the blocking database, provider and network calls
	 * below are acceptable here.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		Log.d(TAG, "onPerformSync(), authority: " + authority);
		Log.d(TAG, "onPerformSync(), extras: " + extras);
		Log.d(TAG, "onPerformSync(), account.name: " + account.name);
        mOnPerformSyncStarttime = System.currentTimeMillis();
		// Cleared at the start so that a cancel from an earlier run does not abort this one.
		mCancelSignalReceived = false;

		// Removing old rows first means every sync rebuilds the account from scratch, so repeated
		// syncs never duplicate contacts.
		delete_contacts_in_group();

		setAccountContactsVisibility(mContext, account, true);

		// load enterprise directory from local database
		// only default groups
		String filter = "(" + DirectoryDetails.AV_filter_enterprise;

		if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts()) {
			filter += " OR " + DirectoryDetails.AV_filter_personal;
		}
		if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts()) {
			filter += " OR " + DirectoryDetails.AV_filter_group;
		}

		// With both preferences on, the filter reads "(enterprise OR personal OR group) ", so the
		// clauses are ORed together and ANDed with the rest of the query.
		filter += ") ";

		// A null list means the query failed; like an empty list, it skips add_contacts, so no
		// finished broadcast is sent in that case.
		List<DirectoryDetails> list = getEnterpriseDirectoryList(filter);

		Log.d(TAG, "onPerformSync() list.size(): " + (list != null ? list.size() : 0));

		if (list != null && list.size() > 0) {
			add_contacts(list);
		}

		Log.d(TAG, "onPerformSync() done, elapsted time: " + ( System.currentTimeMillis() - mOnPerformSyncStarttime ) + "ms, mCancelSignalReceived: " + mCancelSignalReceived );
    }
	

	/**
	 * Builds raw SQL around the given filter. It excludes rows whose last name begins with an
	 * underscore (the LIKE pattern escapes "_", which would otherwise match any character), and
	 * rows flagged nameLooksLikeAPhoneNumber. The rest are sorted by sortName regardless of case.
	 * It returns null when SQLite throws.
	 */
	List<DirectoryDetails> getEnterpriseDirectoryList(String filter) {
		List<DirectoryDetails> list = null;

		// regular ones..
		String sql = "SELECT * from enterprise_directory WHERE " + filter
				+ " AND (lastName is null OR lastName NOT LIKE '\\_%' ESCAPE '\\')";

		// hide contacts with phone numbers for names
		sql += " AND ( nameLooksLikeAPhoneNumber=0 ) ";
		sql += "  ORDER BY sortName COLLATE NOCASE ASC";

		Log.d(TAG, "getEnterpriseDirectoryList(" + filter + ") -> " + sql);

		try {

			// No bind arguments are passed, so the filter text is inserted into the statement
			// exactly as given.
			list = CCBWDatabase.getInstance(mContext.getApplicationContext()).detailsDao().filterUsersAsList(new SimpleSQLiteQuery(sql, null));

		} catch (android.database.sqlite.SQLiteException e) {
			Log.e(TAG, "getEnterpriseDirectoryList(" + filter + ") -> SQLiteException: " + e.getMessage());
		} catch (android.database.SQLException e) {
			Log.e(TAG, "getEnterpriseDirectoryList(" + filter + ") -> SQLException: " + e.getMessage());
		}

		return list;
	}


	/**
	 * Inserts a ContactsContract.Settings row for the account, with UNGROUPED_VISIBLE set to 1 or
	 * 0, which controls whether contacts that belong to no group are shown.
	 */
	public static void setAccountContactsVisibility(Context context, Account account, boolean visible) {
		ContentValues values = new ContentValues();
		values.put(android.provider.ContactsContract.Settings.ACCOUNT_NAME, account.name);
		values.put(android.provider.ContactsContract.Settings.ACCOUNT_TYPE, account.type);
		values.put(android.provider.ContactsContract.Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);
		context.getContentResolver().insert(android.provider.ContactsContract.Settings.CONTENT_URI, values);
	}

	// Removes all raw contacts belonging to this app's sync account
	void   delete_contacts_in_group() {
		// Without WRITE_CONTACTS, nothing is deleted; the attempt is only logged.
		if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_CONTACTS)
				== PackageManager.PERMISSION_GRANTED) {
			// CALLER_IS_SYNCADAPTER=true makes the provider remove the rows outright instead of
			// only marking them deleted. The account type and name parameters limit the delete to
			// this app's account, and they must match the values add_contact writes.
			Uri deleteUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, mContext.getPackageName())
					.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, Preferences.getInstance(mContext).getUsername())
					.build();

			int		contacts_deleted = 0;

			try {
				// If the provider throws IllegalStateException, the count stays 0 and the sync
				// continues with the add step.
				contacts_deleted = mContext.getContentResolver().delete(deleteUri, null, null);
			} catch (IllegalStateException ise) {
				Log.e(TAG, "delete_contacts_in_group() IllegalStateException, getMessage(): " + ise.getMessage());
			}

			Log.d(TAG, "delete_contacts_in_group() - deleted  " + contacts_deleted + " contacts");
		} else {
			Log.e(TAG, "delete_contacts_in_group() - aborted - we do not have write access to contexts");
		}
	}

	// Adds the contacts in batches, broadcasting progress; when cancelled,
	// the contacts added so far are removed again
	void  add_contacts(List<DirectoryDetails> list) {
		if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_CONTACTS)
				== PackageManager.PERMISSION_GRANTED) {
			if (list != null && list.size() > 0) {
				int added = 0;
				int skipped = 0;
				// A batch is applied as soon as the queue holds more than 490 operations. One
				// contact adds at most 8 operations (raw contact, name, number, mobile, extension,
				// email, department, note), so a batch holds at most 497.
				final int kAddPerformBatchSize = 490;
				int total_contacts_to_add = list.size();
				// Example: 2500 contacts gives 25, so progress is broadcast at i = 0, 25, 50 and
				// so on. With 50 contacts the division gives 0, which the next line raises to 1;
				// without that, i % 0 would throw ArithmeticException.
				int progress_update_rate = total_contacts_to_add / 100;  // Every 1%

				progress_update_rate = Math.max(progress_update_rate, 1); // but at least every 1

				ArrayList<ContentProviderOperation> ops_queue = new ArrayList<ContentProviderOperation>();

				long last_activity_ms_time = System.currentTimeMillis();

				// Declared outside the loop so that the finished broadcast can report how far the
				// loop got: list.size() on completion, or the index where a cancel broke out.
				int i = 0;

				try {
					for (i = 0; i < list.size(); i++) {
						if (mCancelSignalReceived) {
							break;
						}

						boolean skip_and_dont_add = false;

						// Rows whose last name starts with an underscore are already excluded by
						// the SQL; this check also covers lists obtained some other way.
						if ((list.get(i).lastName != null) && list.get(i).lastName.startsWith("_")) {
							skip_and_dont_add = true;
						}

						if ( (!skip_and_dont_add) && (list.get(i).lastName != null) ) {
							String last_name = list.get(i).lastName;

							// A last name beginning with "45" is skipped only when it equals the
							// first name exactly.
							if (last_name.startsWith("45")) {
								if (list.get(i).lastName.equals(list.get(i).firstName)) {
									skip_and_dont_add = true;
								}
							}
						}

						if (!skip_and_dont_add) {
							// The raw contact operation will land at this index, and add_contact's
							// data rows back-reference it. The queue is only flushed after a whole
							// contact has been added, so a contact's operations never span two
							// batches, and the index restarts at 0 after each clear.
							int raw_contact_insert_index = ops_queue.size();

							add_contact(raw_contact_insert_index, list.get(i), ops_queue);
							added++;

							if (ops_queue.size() > kAddPerformBatchSize) {
								Log.d(TAG, "add_contacts(), ops_queue.size(): " + ops_queue.size() + " - calling applyBatch()");

								// applyBatch runs synchronously; RemoteException or
								// OperationApplicationException propagates to the catch below and
								// ends the whole add loop.
								mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops_queue);

								Log.d(TAG, "add_contacts(), applyBatch() done, added " + i + " of " + list.size() + " contacts");
								ops_queue.clear();
							}
						} else {
							Log.d(TAG, "add_contacts(), skipping() " + " " + i + " - " + list.get(i).toString());

							skipped++;
						}

						// The "added" extra carries the loop index i, which counts skipped rows
						// too, not the added counter.
						if ((i % progress_update_rate) == 0) {
							Intent sync_progress = new Intent(ACTION_SYNC_PROGRESS);

							sync_progress.putExtra(kSyncProgress_total_contacts, total_contacts_to_add);
							sync_progress.putExtra(kSyncProgress_added_contacts, i );

							mContext.sendBroadcast(sync_progress);

							Log.d(TAG, "add_contacts(), progress, i: " + i + ", added " + added + " of " + list.size() + " contacts (skipped: " + skipped + ")");
						}
						
						// every 30 seconds, do some dummy network activity
						if (System.currentTimeMillis()-last_activity_ms_time > 30000) {
							// The timestamp is reset before the request, so the next one comes at
							// least 30 seconds later. The request blocks the loop while it runs.
							last_activity_ms_time = System.currentTimeMillis();

							Log.d(TAG, "add_contacts(), dummy network activity");

							network_request("https://keepalive.example/");
						}
					}

					// Flushes the remainder, which is always at most 490 operations, including the
					// partial batch left when a cancel broke the loop.
					if (ops_queue.size() > 0) {
						Log.d(TAG, "add_contacts(), i: " + i + ", ops_queue.size(): " + ops_queue.size() + " - calling applyBatch()");

						mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops_queue);
					}

					if (true) {
						// Also sent after a cancel break, but never when an exception skips to the
						// catch.
						Intent sync_progress = new Intent(ACTION_SYNC_FINISHED);

						sync_progress.putExtra(kSyncProgress_total_contacts, total_contacts_to_add);
						sync_progress.putExtra(kSyncProgress_added_contacts, i );

						mContext.sendBroadcast(sync_progress);
					}

				} catch (Exception e) {
					// Catching Exception covers batch failures. Batches that were already applied
					// stay in the provider unless the cancel flag is also set.
					Log.e(TAG, "add_contacts() Exception: " + e.getMessage());
				} finally {
					// On cancel, the enterprise sync preference is switched off and
					// delete_contacts_in_group removes every raw contact of the account, including
					// batches that were already applied.
					if (mCancelSignalReceived) {
						Log.e(TAG, "add_contacts(), aborted due to cancel signal received - removing already sync'ed contacts"
								+ "  (" + added + " contacts of  " + list.size() + ")");

						Preferences.getInstance(mContext).setSynchronizeEnterpriseContacts(false);
						delete_contacts_in_group();
					} else {
						Log.d(TAG, "add_contacts(), added " + added + " of " + list.size() + " contacts (skipped: " + skipped + ")");
					}
				}
			} else {
				Log.e(TAG, "add_contacts() aborted, no contacts from DB");
			}
		} else {
			Log.e(TAG, "add_contacts() - aborted - we do not have write access to contexts");
		}
	}
	
	// parked, not intended to be used
	void add_contactxx(int raw_contact_insert_index, DirectoryDetails contact, ArrayList<ContentProviderOperation> ops_list) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();
	}


	/**
	 * Appends one raw contact insert, followed by data row inserts for each non-null field and an
	 * unconditional note. It relies on the raw contact operation sitting at
	 * raw_contact_insert_index in the same batch.
	 */
	void add_contact(int raw_contact_insert_index, com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails contact, ArrayList<ContentProviderOperation> ops_list) {
		// These could well be null, if so, then they are not added
		String number = contact.number;
		String mobile = contact.additionalDetails_mobile;
		String extension = contact.extension;
		String display_name = contact.displayName;
		String email = contact.additionalDetails_emailAddress;
		String id_uid = contact.userId;
		String additionalDetails_department = contact.additionalDetails_department;

		// first the raw contact, then the data rows referring back to it
		// through raw_contact_insert_index
		ContentProviderOperation.Builder builderInsert = ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
						ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());

		builderInsert.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, mContext.getPackageName());
		// The account type and name written here are what delete_contacts_in_group filters on; if
		// they change on one side only, old contacts will survive the next sync.
		builderInsert.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, Preferences.getInstance(mContext).getUsername());

		// Allowing a yield only on the raw contact operation lets the provider break its
		// transaction between contacts, never in the middle of one; the data rows set or keep
		// yield off.
		builderInsert.withYieldAllowed(true);
		ops_list.add(builderInsert.build());

		if (display_name != null)
		{
			builderInsert = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			// The back-reference fills RAW_CONTACT_ID with the _id returned by the operation at
			// raw_contact_insert_index. Phone.RAW_CONTACT_ID is the same column as
			// Data.RAW_CONTACT_ID.
			builderInsert.withValueBackReference(
					ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
					raw_contact_insert_index);
			builderInsert.withValue(
					ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			builderInsert.withValue(
					ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
					display_name);
			builderInsert.withYieldAllowed(false);
			ops_list.add(builderInsert.build());
		}


		if (number != null)
		{
			builderInsert = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builderInsert.withValueBackReference(
					ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
					raw_contact_insert_index);
			builderInsert.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builderInsert.withValue(
					ContactsContract.CommonDataKinds.Phone.NUMBER, number);
			builderInsert.withValue(
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
			ops_list.add(builderInsert.build());
		}

		if (mobile != null) {
			builderInsert = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builderInsert.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, raw_contact_insert_index);
			builderInsert.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builderInsert.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobile);
			builderInsert.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			ops_list.add(builderInsert.build());
		}

		if (extension != null) {
			builderInsert = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builderInsert.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, raw_contact_insert_index);
			builderInsert.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			// For the phone mimetype, DATA1 is the number column and DATA2 is the type column, so
			// this row is a phone of TYPE_OTHER.
			builderInsert.withValue(ContactsContract.Data.DATA1, extension);
			builderInsert.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
			ops_list.add(builderInsert.build());
		}

		if (email != null)
		{
			builderInsert = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builderInsert.withValueBackReference(
					ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
					raw_contact_insert_index);
			builderInsert.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			builderInsert.withValue(ContactsContract.CommonDataKinds.Email.DATA,
					email);
			builderInsert.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			ops_list.add(builderInsert.build());
		}

		if (additionalDetails_department != null) {
			ContentProviderOperation.Builder builderInsert_department = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			builderInsert_department.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_insert_index);
			builderInsert_department.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			// For the organization mimetype, DATA5 is the department column; no company name is
			// set.
			builderInsert_department.withValue(ContactsContract.Data.DATA5, additionalDetails_department);
			ops_list.add(builderInsert_department.build());
		}

		// Here we add a "Note"
		builderInsert = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

		// The note is added for every contact, so each contact yields at least two operations: the
		// raw contact and the note.
		builderInsert.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, raw_contact_insert_index);
		builderInsert.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
		builderInsert.withValue(ContactsContract.Data.DATA1, mContext.getString(R.string.sync_enterprise_contacts_note));
		builderInsert.withYieldAllowed(false);

		ops_list.add(builderInsert.build());
	}


	/**
	 * Performs a plain GET. On HTTP 200 it reads the whole body character by character into a
	 * string and logs its length; other status codes and IOExceptions are only logged. The
	 * connection is always disconnected in finally, and nothing is returned to the caller.
	 */
	void network_request(String url) {
		String result = "";
		HttpURLConnection urlConnection = null;
		InputStreamReader in;
		int read;

		try {
			urlConnection = (HttpURLConnection) (new URL(url).openConnection());

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = new InputStreamReader(urlConnection.getInputStream());

				read = in.read();

				while (read != -1) {
					char p = (char) read;
					result += p;
					read = in.read();
				}
				Log.d(TAG, "network_request(" + url + "), got " + result.length() + " bytes");
			} else {
				Log.e(TAG, "network_request(" + url + ") -> urlConnection.getResponseCode(): " + urlConnection.getResponseCode());
			}
		} catch (IOException e) {
			Log.e(TAG, "network_request(" + url + ") -> IOException: " + e.getMessage() );
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

}
