/*
 * Runs ContactUtil.remove_previously_copied_contacts on a background thread; the task ignores its
 * string arguments, always returns null and only logs when it finishes.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.os.AsyncTask;

public class ContactUtilRemoveContactsTask extends AsyncTask<String, Void, String> {

    String TAG = "ccbw.ContactUtilRemoveContactsTask";

    /**
     * The context is kept for the whole run and handed to the removal call.
     */
    private final Context mContext;

    public ContactUtilRemoveContactsTask(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String[] ns) {
        ContactUtil.remove_previously_copied_contacts(mContext);
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG,"onPostExecute(), result for remove_previously_copied_contacts()");
    }
}
