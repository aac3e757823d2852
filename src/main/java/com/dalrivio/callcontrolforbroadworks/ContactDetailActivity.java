package com.dalrivio.callcontrolforbroadworks;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

/**
 * Hosts ContactDetailFragment for one directory entry. The intent's extras ("userId", and for the
 * picker "pickermode" and "pickeraction") become the fragment's arguments. In picker mode the
 * fragment sets the title, the result ("number") and finishes this activity.
 */
public class ContactDetailActivity extends CCBWActivity {

    String TAG = "ccbw.ContactDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // The name row of the fragment shows who this is.
            ab.setTitle(null);
        }

        // After a recreate the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            ContactDetailFragment fragment = new ContactDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }
}
