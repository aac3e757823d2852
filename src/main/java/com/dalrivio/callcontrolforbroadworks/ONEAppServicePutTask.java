/*
 * Runs putCLID off the main thread, with the number type and the number as its two parameters, and
 * logs the outcome when it finishes.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class ONEAppServicePutTask extends AsyncTask <String,Void,String> {
    String TAG = "ccbw.ONEAppServicePutTask";
    String mNumberType=null;
    String mNumber=null;

    @Override
    protected String doInBackground(String[] params) {
        String answer = null;
        // Any count other than exactly two, or a null entry, skips the request and yields null,
        // which onPostExecute cannot tell apart from success.
        if (params.length == 2) {
            mNumberType=params[0];
            mNumber=params[1];
            if (mNumberType!=null && mNumber!=null) {
                Log.d(TAG, "doInBackground(), calling putCLID(" + mNumberType+","+mNumber+")");
                answer=ONEAppService.getInstance().putCLID(mNumberType,mNumber);
            }
        }
        return answer;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected void onProgressUpdate(Void... values) {}

    @Override
    protected void onPostExecute(String aString) {
        Log.d(TAG, "onPostExecute(), putCLID("+mNumberType+") returned: "+aString);
    }
}
