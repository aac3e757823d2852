/*
 * Edits one Anywhere location from the cached settings list, or builds a new one. onCreate reads a
 * list index from the intent extras. If that index falls inside the cached list, the screen binds
 * to that entry and enters edit mode; otherwise it works on a fresh BroadworksAnywhereLocation.
 * update_view copies the location's fields into the switches and text fields. Switch toggles and
 * Enter presses copy values back into mLocation and, in edit mode only, write them at once through
 * save(false). The Save item calls save(true), and Delete removes the entry on the server and then
 * from the cached list by the same index, with every async step sharing mProgressDialog.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

public class SettingAnywhereEditLocationActivity extends CCBWActivity implements CompoundButton.OnCheckedChangeListener, View.OnKeyListener {
    /**
     * Intent extra key holding the list index of the location to edit; the same string is also the
     * first argument given to the get task in refresh.
     */
    public static final String kBroadWorksAnywhereLocation = "BroadWorksAnywhereLocation";

    String TAG = "ccbw.SettingAnywhereEditLocationActivity";
    Context mContext = null;
    /**
     * Position in the cached location list, kept so refresh and delete reread or remove the same
     * entry later.
     */
    int mLocationIndex = 0;
    /**
     * Set on each save call and read only when the write task completes, to decide whether the
     * screen closes.
     */
    boolean mFinishWhenDone = false;
    /**
     * True only when the extra index pointed at an existing cached entry; it gates the Delete
     * item, immediate saves from toggles and Enter, and rereads from the server.
     */
    boolean editMode = false;
    /**
     * Controls write straight into this object, so in edit mode changes land in the very instance
     * held in the cached list.
     */
    BroadworksAnywhereLocation mLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already has this tag during its own
        // creation.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);

        mContext = this;

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_anywhere_location);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // figure out what we are supposed to do
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // getInt yields 0 when the key is absent, so a bundle without the extra selects the
            // first cached entry if the list has one.
            mLocationIndex = bundle.getInt(kBroadWorksAnywhereLocation);
            if (BroadworksSettings.getInstance().mAnywhere.locations != null) {
                // Bounds check: with 2 cached entries, index 2 fails here and a new empty location
                // is used with editMode left false.
                if (mLocationIndex < BroadworksSettings.getInstance().mAnywhere.locations.size()) {
                    mLocation = BroadworksSettings.getInstance().mAnywhere.locations.get(mLocationIndex);
                    editMode = true;
                }
            }
        }

        if (mLocation == null) {
            mLocation = new BroadworksAnywhereLocation();
        }

        actionBar.setTitle(R.string.settings_anywhere_location);

        TextView copyright_view = (TextView) findViewById(R.id.account_copyright_notice);
        if (copyright_view != null) {
            copyright_view.setText(Preferences.getInstance().getAppName());
        }

        {
            TextView header_view = (TextView) findViewById(R.id.settings_anywhere_edit_location_header);
            TextView description_view = (TextView) findViewById(R.id.description_for_edit_anywhere_location);
            if (header_view != null && description_view != null) {
                // Header and description texts differ between editing an existing entry and
                // creating a new one.
                if (editMode) {
                    header_view.setText(R.string.settings_anywhere_edit_location_header);
                    description_view.setText(R.string.description_for_edit_anywhere_location);
                } else {
                    header_view.setText(R.string.settings_anywhere_new_location_header);
                    description_view.setText(R.string.description_for_new_anywhere_location);
                }
            }
        }

        update_view();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Only an existing entry has a server copy to reread; a new location keeps what the user
        // typed.
        if (editMode) {
            refresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the main menu items
        if (editMode) {
            // Delete is offered only for an existing entry; Save is always added after it.
            getMenuInflater().inflate(R.menu.delete, menu);
        }
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            Log.d(TAG, "onOptionsItemSelected, save, phoneNumber: " + mLocation.phoneNumber);
            Log.d(TAG, "onOptionsItemSelected, save, description: " + mLocation.description);
            // true closes the screen once the write succeeds.
            save(true);
        } else if (id == R.id.action_delete) {
            Log.d(TAG, "onOptionsItemSelected, delete");
            delete();
        } else {
            Log.d(TAG, "onOptionsItemSelected: item.getItemId(): " + item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }

    void update_view() {
        Log.d(TAG, "update_view()");

        {
            Switch switchIsActive = (Switch)findViewById(R.id.settings_anywhere_location_active_switch);
            if (switchIsActive != null) {
                // The listener is detached around setChecked so filling in the stored value does
                // not reach onCheckedChanged, which in edit mode would start a server write.
                switchIsActive.setOnCheckedChangeListener(null);
                switchIsActive.setChecked(mLocation.active);
                switchIsActive.setOnCheckedChangeListener(this);
            }
        }

        {
            Switch switchIsUseDiversionInhibitor = (Switch)findViewById(R.id.settings_anywhere_location_useDiversionInhibitor_switch);
            if (switchIsUseDiversionInhibitor != null) {
                switchIsUseDiversionInhibitor.setOnCheckedChangeListener(null);
                switchIsUseDiversionInhibitor.setChecked(mLocation.useDiversionInhibitor);
                switchIsUseDiversionInhibitor.setOnCheckedChangeListener(this);
            }
        }

        {
            Switch switchIsBroadworksCallControl = (Switch)findViewById(R.id.settings_anywhere_location_broadworksCallControl_switch);
            if (switchIsBroadworksCallControl != null) {
                switchIsBroadworksCallControl.setOnCheckedChangeListener(null);
                switchIsBroadworksCallControl.setChecked(mLocation.broadworksCallControl);
                switchIsBroadworksCallControl.setOnCheckedChangeListener(this);
                // The call-control switch is shown or removed entirely depending on a preference,
                // but its value is still bound and saved.
                switchIsBroadworksCallControl.setVisibility(Preferences.getInstance().shouldShowBroadworksCallControl() ? View.VISIBLE : View.GONE);
            }
        }

        {
            Switch switchIsAnsorConfirmationRequired = (Switch)findViewById(R.id.settings_anywhere_location_answerConfirmationRequired_switch);
            if (switchIsAnsorConfirmationRequired != null) {
                switchIsAnsorConfirmationRequired.setOnCheckedChangeListener(null);
                switchIsAnsorConfirmationRequired.setChecked(mLocation.answerConfirmationRequired);
                switchIsAnsorConfirmationRequired.setOnCheckedChangeListener(this);
            }
        }

        {
            EditText editText = (EditText)findViewById(R.id.settings_anywhere_location_number);
            if (editText != null) {
                editText.setText(mLocation.phoneNumber);
                // Enter in this field is handled by onKey, which copies the text and may save.
                editText.setOnKeyListener(this);
            }
        }

        {
            EditText editText = (EditText)findViewById(R.id.settings_anywhere_location_description);
            if (editText != null) {
                // A null description is shown as an empty field.
                if (mLocation.description != null) {
                    editText.setText(mLocation.description);
                } else {
                    editText.setText("");
                }
                editText.setOnKeyListener(this);
            }
        }
    }

    @Override
    void refresh() {
        super.refresh();
        // Kept in the shared field so the task's completion callback can dismiss it.
        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_reading_anywhere), true);
        new XSIActionsGetTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
                mProgressDialog = null;
                // After the get task finishes, the entry at the same index is taken from the
                // cached list again, replacing mLocation, and the view is redrawn from it.
                mLocation = BroadworksSettings.getInstance().mAnywhere.locations.get(mLocationIndex);
                update_view();
            }
        }.execute(kBroadWorksAnywhereLocation, mLocation.locationUri);
    }

    /**
     * Deletes the server copy of mLocation; the cached list is changed only after the task reports
     * success.
     */
    void delete() {
        // call the asynch task to do this
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_delete_anywhere_location), true);
        new XSIActionsDeleteAnywhereLocationTasks() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
                mProgressDialog = null;

                // A non-null result is an error message; it is shown and the entry reloaded, and
                // the screen stays open.
                if (result != null) {
                    // show (not toast) error result at bottom of screen
                    Log.d(TAG, "error changing anywhere: " + result);
                    View view = findViewById(android.R.id.content);
                    if (view != null) {
                        Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                    }

                    // force a refresh
                    refresh();
                } else {
                    // Removal by index shifts later entries down, so the index is only valid until
                    // this point; the screen closes right after.
                    BroadworksSettings.getInstance().mAnywhere.locations.remove(mLocationIndex);
                    finish();
                }
            }
        }.execute(mLocation.locationUri);
    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Hides the keyboard only when an input method is currently taking text.
        if (imm.isAcceptingText()) { // verify if the soft keyboard is open
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    void save(boolean finishWhenDone) {
        // Stored in a field because the value is needed later, in the async completion callback.
        mFinishWhenDone = finishWhenDone;

        hideSoftKeyBoard();

        EditText editText;
        // Typed text reaches mLocation otherwise only on Enter, so both fields are read again here
        // before validating and writing.
        editText = (EditText)findViewById(R.id.settings_anywhere_location_number);
        if (editText != null) {
            mLocation.phoneNumber = editText.getText().toString();
        }
        editText = (EditText)findViewById(R.id.settings_anywhere_location_description);
        if (editText != null) {
            mLocation.description = editText.getText().toString();
        }

        Log.d(TAG, "save(), phoneNumber: " + mLocation.phoneNumber);
        Log.d(TAG, "save(), description: " + mLocation.description);

        // check if they have a number, if not, let them know
        if (mLocation.phoneNumber == null || mLocation.phoneNumber.length() <= 0) {
            View view = findViewById(android.R.id.content);
            if (view != null) {
                // show (not toast) error result at bottom of screen
                Snackbar.make(view, getString(R.string.error_anywhere_number_needed), Snackbar.LENGTH_LONG).show();
            }
            return;
        }

        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_updating_anywhere), true);
        // The whole mLocation object is passed to the write task, covering both new and existing
        // entries.
        new XSIActionsWriteAnywhereLocationTasks() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
                mProgressDialog = null;

                // A non-null result is an error message; success returns null.
                if (result != null) { // on error revert back
                    // show (not toast) error result at bottom of screen
                    Log.d(TAG, "error changing anywhere: " + result);
                    View view = findViewById(android.R.id.content);
                    if (view != null) {
                        // show (not toast) error result at bottom of screen
                        Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                    }
                    // force a refresh
                    if (editMode) {
                        // Only an existing entry can be reread from the server; a new one keeps
                        // the user's input for another try.
                        refresh();
                    }

                } else {
                    // Immediate saves from toggles or Enter pass false, so the screen stays open
                    // after them.
                    if (mFinishWhenDone) {
                        finish();
                    }
                }
            }
        }.execute(mLocation);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One listener serves all four switches, told apart by view id; each copies its new state
        // into the matching field.
        if (buttonView.getId() == R.id.settings_anywhere_location_active_switch) {
            Log.d(TAG, "onCheckedChanged(), active for " + mLocation.phoneNumber + " changed to: " + isChecked);
            mLocation.active = isChecked;
        } else if (buttonView.getId() == R.id.settings_anywhere_location_useDiversionInhibitor_switch) {
            Log.d(TAG, "onCheckedChanged(), useDiversionInhibitor for " + mLocation.phoneNumber + " changed to: " + isChecked);
            mLocation.useDiversionInhibitor = isChecked;
        } else if (buttonView.getId() == R.id.settings_anywhere_location_broadworksCallControl_switch) {
            Log.d(TAG, "onCheckedChanged(), broadworksCallControl for " + mLocation.phoneNumber + " changed to: " + isChecked);
            mLocation.broadworksCallControl = isChecked;
        } else if (buttonView.getId() == R.id.settings_anywhere_location_answerConfirmationRequired_switch) {
            Log.d(TAG, "onCheckedChanged(), answerConfirmationRequired_ for " + mLocation.phoneNumber + " changed to: " + isChecked);
            mLocation.answerConfirmationRequired = isChecked;
        }
        // For a new location the toggles only change mLocation, which is written when Save is
        // chosen.
        if (editMode) {
            save(false);
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only the key-down event is acted on, so one Enter press leads to at most one save.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    EditText editText = (EditText) view;
                    Log.d(TAG, "onKey(), ACTION_DOWN, KEYCODE_ENTER on " + editText.getText());
                    if (editText.getId() == R.id.settings_anywhere_location_number) {
                        mLocation.phoneNumber = editText.getText().toString();
                    } else if (editText.getId() == R.id.settings_anywhere_location_description) {
                        mLocation.description = editText.getText().toString();
                    }
                    if (editMode) {
                        save(false);
                    }
                    // Returning true consumes Enter so the field does not handle it further.
                    return true;
            }
        }
        // Other keys and key-up events fall through so normal typing keeps working.
        return false;
    }
}
