package com.dalrivio.callcontrolforbroadworks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

/**
 * Tells a user who forgot his username or password how to get them: the credentials service
 * (Preferences.kTDC_CredentialsServiceNumber) sends them. The button opens the platform's dialer
 * with that number; the user is not signed in, so the call cannot go through BroadWorks.
 */
public class AccountRequestCredentialsActivity extends CCBWActivity {

    String TAG = "ccbw.AccountRequestCredentialsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.account_request_credentials);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.account_request_credentials_title);

        TextView text = (TextView) findViewById(R.id.account_request_credentials_text);
        if (text != null) {
            text.setText(getString(R.string.account_request_credentials_text, Preferences.kTDC_CredentialsServiceNumber));
        }

        Button button = (Button) findViewById(R.id.account_request_credentials_call_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "account_request_credentials_call_button.onClick()");

                    // ACTION_DIAL shows the number in the dialer and needs no permission.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Preferences.kTDC_CredentialsServiceNumber));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "account_request_credentials_call_button.onClick(), no dialer: " + e.getMessage());
                    }
                }
            });
        }
    }
}
