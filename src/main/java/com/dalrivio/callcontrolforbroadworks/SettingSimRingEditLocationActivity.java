/*
 * Edits one entry of the simultaneous-ring location list held in the shared BroadworksSettings
 * singleton, or adds a new one. onCreate picks the mode from the index passed in the intent and
 * loads that entry's number and confirmation flag into fields, which update_view pushes into the
 * switch and text box. save changes the shared list first and then starts
 * XSIActionsWriteSettingsTask; success closes the screen, while an error shows a Snackbar and
 * calls refresh, which fetches again and redraws. In edit mode a switch toggle or the Enter key
 * saves at once, but a new entry is saved only through the Save menu item.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

public class SettingSimRingEditLocationActivity extends CCBWActivity implements CompoundButton.OnCheckedChangeListener, View.OnKeyListener {

    String TAG = "ccbw.SettingSimRingEditLocationActivity";
    Context mContext = null;
    public static final String kBroadWorksSRPLocation = "BroadWorksSRPLocation";
    String mNumber = null;
    /**
     * Read from the intent extra; save and the delete item both use it to address the same list
     * entry.
     */
    int mLocationIndex = 0;
    boolean mAnswerConfirmationRequired = false;
    /**
     * True only when onCreate found the index inside the list; it chooses between set and add in
     * save, shows the delete item, and makes switch and Enter changes save immediately.
     */
    boolean editMode = false;
    /**
     * Set by the delete item just before save, so save skips the number check and neither replaces
     * nor adds an entry; save clears it again.
     */
    boolean mDeleted = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;
        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_simring_number);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // An index at or past the list size, or a null list, leaves editMode false and the
            // screen adds a new entry, for example index 3 in a list of 3 entries.
            mLocationIndex = bundle.getInt(kBroadWorksSRPLocation);
            if (BroadworksSettings.getInstance().mSRP.simRingLocations != null) {
                if (mLocationIndex < BroadworksSettings.getInstance().mSRP.simRingLocations.size()) {
                    BroadWorksSRPLocation location = BroadworksSettings.getInstance().mSRP.simRingLocations.get(mLocationIndex);
                    if (location != null) {
                        mAnswerConfirmationRequired = location.answerConfirmationRequired;
                        mNumber = location.address;
                    }
                    // editMode is set even when the stored entry is null, in which case the fields
                    // keep their defaults.
                    editMode = true;
                }
            }
        }

        TextView textView = findViewById(R.id.account_copyright_notice);
        if (textView != null) textView.setText(Preferences.getInstance().getAppName());

        Switch aSwitch = findViewById(R.id.settings_srp_answerConfirmationRequired_switch);
        if (aSwitch != null) aSwitch.setOnCheckedChangeListener(this);

        EditText editText = findViewById(R.id.settings_srp_number);
        if (editText != null) editText.setOnKeyListener(this);

        TextView headerTextView = findViewById(R.id.settings_srp_number_header);
        TextView descriptionTextView = findViewById(R.id.settings_srp_number_description);
        if (headerTextView != null && descriptionTextView != null) {
            if (editMode) {
                headerTextView.setText(R.string.settings_srp_edit_number_header);
                descriptionTextView.setText(R.string.description_for_edit_simultaneous_ring_personal_number);
            } else {
                headerTextView.setText(R.string.settings_srp_new_number_header);
                descriptionTextView.setText(R.string.description_for_new_simultaneous_ring_personal_number);
            }
        }
        update_view();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delete is offered only for an existing entry; Save is always present.
        if (editMode) getMenuInflater().inflate(R.menu.delete, menu);
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_save) {
            EditText editText = findViewById(R.id.settings_srp_number);
            // Save reads the text box itself, so a number typed without pressing Enter is still
            // saved.
            if (editText != null) mNumber = editText.getText().toString();
            Log.d(TAG, "onOptionsItemSelected, save, mNumber: " + mNumber);
            save();
        } else if (id == R.id.action_delete) {
            Log.d(TAG, "onOptionsItemSelected, delete");
            // The entry leaves the shared list before the write is sent, so save only has to write
            // the list as it now stands.
            BroadworksSettings.getInstance().mSRP.simRingLocations.remove(mLocationIndex);
            mDeleted = true;
            save();
        } else {
            Log.d(TAG, "onOptionsItemSelected: item.getItemId(): " + item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }


    void update_view() {
        Switch aSwitch = findViewById(R.id.settings_srp_answerConfirmationRequired_switch);
        if (aSwitch != null) {
            // The listener is detached while the switch is set, because in edit mode
            // onCheckedChanged would otherwise call save for this programmatic change.
            aSwitch.setOnCheckedChangeListener(null);
            aSwitch.setChecked(mAnswerConfirmationRequired);
            aSwitch.setOnCheckedChangeListener(this);
        }
        EditText editText = findViewById(R.id.settings_srp_number);
        if (editText != null) editText.setText(mNumber);
    }


    @Override
    void refresh() {
        super.refresh();
        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.refreshing), true);

        new XSIActionsGetTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mService + "): " + result);
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                mProgressDialog = null;
                update_view();
            }
        }.execute("Simultaneous Ring Personal");

    }


    void save() {
        // A null or empty number changes nothing in the list and only shows an error. A delete is
        // written whatever the number field holds.
        if (mDeleted || (mNumber != null && mNumber.length() > 0)) {
            mProgressDialog = ProgressDialog.show(SettingSimRingEditLocationActivity.this, null, getString(R.string.progress_updating_srp), true);
            // For an edit at index 1 of a 3-entry list this replaces element 1; for a new entry it
            // is appended and becomes index 3.
            final BroadWorksSRPLocation location = new BroadWorksSRPLocation(mAnswerConfirmationRequired, mNumber);
            if (mDeleted) {
                // the location was already removed from the list, only write it
                mDeleted = false;
            } else if (editMode) {
                // The replace is skipped if the list now holds mLocationIndex entries or fewer;
                // the write is still sent.
                if (BroadworksSettings.getInstance().mSRP.simRingLocations.size() > mLocationIndex)
                    BroadworksSettings.getInstance().mSRP.simRingLocations.set(mLocationIndex, location);
            } else {
                BroadworksSettings.getInstance().mSRP.simRingLocations.add(location);
            }

            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                    mProgressDialog = null;
                    // A null result means the write succeeded and the screen closes; any other
                    // result is the error text shown to the user.
                    if (result != null) {
                        Log.d(TAG, "error changing srp: " + result);
                        View view = findViewById(android.R.id.content);
                        if (view != null) {
                            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                        }
                        // After its fetch, refresh calls update_view, which redraws from this
                        // activity's fields, so the values entered stay on screen.
                        refresh();
                    } else {
                        finish();
                    }
                }
            }.execute("Simultaneous Ring Personal");
        } else {
            View view = findViewById(android.R.id.content);
            if (view != null) {
                Snackbar.make(view, getString(R.string.error_srp_number_needed), Snackbar.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "onCheckedChanged(), mAnswerConfirmationRequired for " + mNumber + " changed to: " + isChecked);
        mAnswerConfirmationRequired = isChecked;
        // In new mode the flag is only kept for the later Save.
        if (editMode) save();
    }


    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the key-down of Enter is consumed; returning true stops the default Enter handling,
        // and other keys return false so normal typing goes through.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                EditText editText = (EditText) view;
                Log.d(TAG, "onKey(), ACTION_DOWN, KEYCODE_ENTER on " + editText.getText());
                mNumber = editText.getText().toString();
                if (editMode) save();
                return true;
            }
        }
        return false;
    }
}
