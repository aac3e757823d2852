/*
 * Runs getCLID off the main thread for the number type given as the first parameter; the result
 * reaches the app through the fields and broadcast getCLID updates, not through this task's return
 * value.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class ONEAppServiceGetTask extends AsyncTask<String,Void,String> {
    String TAG = "ccbw.ONEAppServiceGetTask";
    String mNumberType=null;

    @Override
    protected void onPreExecute() {}

    @Override
    protected String doInBackground(String[] params) {
        if (params.length > 0) {
            mNumberType=params[0];
            if (mNumberType!=null) {
                Log.d(TAG, "doInBackground(), calling getCLID(" + mNumberType+")");
                ONEAppService.getInstance().getCLID(mNumberType);
            }
        }
        // Always null, so onPostExecute logs null whatever getCLID found.
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {}

    @Override
    protected void onPostExecute(String aString) {
        Log.d(TAG,"onPostExecute(), getCLID("+mNumberType+") returned: "+aString);
    }
}
