/*
 * Lets the user add a Personal Assistant exclusion number, or edit or delete an existing one,
 * working on the shared exclusion list held by BroadworksSettings. An int extra in the launching
 * intent picks an entry. When it falls inside the list the screen enters edit mode; otherwise a
 * blank entry is filled in for adding. Field text is copied into mExclusion, and save and delete
 * then run XSI background tasks. Their onPostExecute callbacks dismiss the progress dialog, show
 * any error string in a Snackbar, and on success mirror the change into the shared list and, when
 * asked, close the activity. In edit mode the entry is re-fetched from the server on every resume.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

public class SettingPAEditExceptionActivity extends CCBWActivity implements View.OnKeyListener {
    String TAG = "ccbw.SettingPAEditExceptionActivity";

    Context mContext = null;

    /**
     * Slot of the entry in the shared exclusion list; refresh, save and delete use it to re-read,
     * replace or remove that same slot.
     */
    int mExclusionIndex = 0;
    /**
     * Set by each save call; decides whether a successful add or update closes the screen (true
     * from the Save menu item, false from the Enter key).
     */
    boolean mFinishWhenDone = false;
    /**
     * True only when the intent index matched an existing entry; it picks the edit headers,
     * disables the number field, adds the Delete menu item, enables refresh on resume and makes
     * Enter save at once.
     */
    boolean editMode = false;

    /**
     * Entry shown and edited by the fields, never null after onCreate; in edit mode it is the
     * object taken from the shared list itself, not a copy.
     */
    BroadWorksPersonalAssistantExclusionNumberEntry mExclusion = null;

    /**
     * Intent extra key carrying the int index of the entry to edit.
     */
    public static final String kBroadWorksPAExclusion = "BroadWorksPAExclusion";

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Copied into the base class's TAG field before its onCreate runs, so the base class holds
        // this activity's tag from the start.
        super.TAG = this.TAG;
        super.onCreate(savedInstanceState);

        mContext = this;

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.setting_pa_exception);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();

        if (b != null)
        {
            // Bundle.getInt returns 0 when the key is absent, so extras without this key select
            // the first entry if the list is non-empty.
            mExclusionIndex = b.getInt(kBroadWorksPAExclusion);

            if (BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList != null)
            {
                if (BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList != null)
                {
                    // Only an index inside the list turns on edit mode: with 3 entries, index 2
                    // edits the last one, while index 3 leaves mExclusion null and the screen adds
                    // a new entry.
                    if (mExclusionIndex < BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList.size())
                    {
                        mExclusion = BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList.get(mExclusionIndex);
                        editMode = true;
                    }
                }
            }
        }

        // Add mode starts from an empty entry so update_view and save can read and write its
        // members.
        if (mExclusion == null)
            mExclusion = new BroadWorksPersonalAssistantExclusionNumberEntry();

        actionBar.setTitle(R.string.settings_pa_exclusion);

        TextView copyrightNotice = (TextView) findViewById(R.id.account_copyright_notice);

        if (copyrightNotice != null)
        {
            copyrightNotice.setText(Preferences.getInstance().getAppName());
        }

        TextView header = (TextView) findViewById(R.id.settings_pa_edit_exclusion_header);
        TextView description = (TextView) findViewById(R.id.description_for_edit_pa_exception);

        // Both views must exist; the add or edit wording follows editMode as decided above.
        if (header != null && description != null) {

            if (editMode) {
                header.setText(R.string.settings_pa_edit_exclusion_header);
                description.setText(R.string.description_for_edit_personal_assistant_exclusion);
            }
            else {
                header.setText(R.string.settings_pa_add_exclusion_header);
                description.setText(R.string.description_for_add_personal_assistant_exclusion);
            }
        }

        // Must run after mExclusion is settled, since it copies that entry into the fields.
        update_view();
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume()");

        super.onResume();

        // Only edit mode has a server entry to reload into the fields.
        if (editMode)
            refresh();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Delete is offered only for an existing entry; Save is inflated after it in every mode.
        if (editMode) {
            MenuInflater deleteInflater = getMenuInflater();
            deleteInflater.inflate(R.menu.delete, menu);
        }

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            default:
                break;
        }

        // Every item, handled here or not, is still passed to the superclass below, which also
        // receives the Up item.
        if (item.getItemId() == R.id.action_save)
        {
            Log.d(TAG, "onOptionsItemSelected, save, number: " + mExclusion.number);
            Log.d(TAG, "onOptionsItemSelected, save, description: " + mExclusion.description);

            save(true);
        }
        else
            if (item.getItemId() == R.id.action_delete)
            {
                Log.d(TAG, "onOptionsItemSelected, delete, number: " + mExclusion.number);
                Log.d(TAG, "onOptionsItemSelected, delete, description: " + mExclusion.description);

                delete();
            }
            else
            {
                Log.d(TAG, "onOptionsItemSelected: item.getItemId(): " + item.getItemId());
                Log.d(TAG, "onOptionsItemSelected: item: " + item.toString());
            }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies mExclusion into the two fields and attaches the Enter handler. In edit mode the
     * number field is disabled, so the number later sent to the delete task stays as loaded.
     */
    void update_view()
    {
        Log.d(TAG, "update_view()");

        EditText location_number = (EditText)findViewById(R.id.settings_anywhere_location_number);

        if (location_number != null)
        {
            location_number.setText(mExclusion.number);

            location_number.setOnKeyListener(this);

            if (editMode) {
                location_number.setEnabled(false);
            }
        }

        EditText location_description = (EditText)findViewById(R.id.settings_anywhere_location_description);

        if (location_description != null)
        {
            // A missing description is shown as an empty field rather than left with old text.
            if (mExclusion.description != null)
                location_description.setText(mExclusion.description);
            else
                location_description.setText("");

            location_description.setOnKeyListener(this);
        }
    }

    /**
     * Shows a blocking progress dialog and re-reads the Personal Assistant settings from the
     * server. It then takes the entry at mExclusionIndex again if the index still fits the list,
     * and redraws the fields; if the index no longer fits, the previous mExclusion stays on
     * screen.
     */
    void refresh()
    {
        super.refresh();

        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.refreshing), true);

        XSIActionsGetTask mXSIActionsGetTask = new XSIActionsGetTask() { protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            if (mProgressDialog != null)
            {
                if (mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            }

            mProgressDialog = null;

            if (BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList != null
                    && BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList != null
                    && mExclusionIndex < BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList.size())
                mExclusion = BroadworksSettings.getInstance().mPersonalAssistantExclusionNumberList.exclusionNumberList.get(mExclusionIndex);

            update_view();
        }
        };

        mXSIActionsGetTask.execute("Personal Assistant");
    }

    /**
     * Deletes the entry on the server by its number. A non-null result string is an error, which
     * is shown before the entry is reloaded; null means success, so the same slot is removed from
     * the shared list and the screen closes.
     */
    void delete()
    {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_delete_pa_exclusion), true);

        XSIActionsDeletePAExclusionTask deleteTask;
        deleteTask = new XSIActionsDeletePAExclusionTask() { protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            if (mProgressDialog != null)
            {
                if (mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            }

            mProgressDialog = null;

            if (s != null)
            {
                Log.d(TAG, "error deleting exclusion: " + s);

                View view = findViewById(android.R.id.content);

                if (view != null)
                    Snackbar.make(view, s, Snackbar.LENGTH_LONG).show();

                refresh();
            }
            else
            {
                // remove(int) drops the slot at mExclusionIndex, the one loaded in onCreate or the
                // last refresh.
                BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.remove(mExclusionIndex);

                finish();
            }
        }
        };

        deleteTask.execute(mExclusion.number);
    }

    /**
     * Hides the keyboard only when the input method reports it is accepting text, using the window
     * token of the focused view.
     */
    private void hideSoftKeyBoard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm.isAcceptingText()) {

            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
    }

    /**
     * Reads both fields into mExclusion and, if a number is present, sends an update (edit mode)
     * or an add (add mode) task. The callback treats a non-null string as an error to show; on
     * null it mirrors the change into the shared list and finishes when finishWhenDone was true.
     */
    void save(boolean finishWhenDone)
    {
        mFinishWhenDone = finishWhenDone;

        hideSoftKeyBoard();

        EditText location_number = (EditText)findViewById(R.id.settings_anywhere_location_number);

        if (location_number != null)
        {
            // Field text overrides anything onKey stored, so what is sent is what the fields show
            // now.
            mExclusion.number = location_number.getText().toString();
        }

        EditText location_description = (EditText)findViewById(R.id.settings_anywhere_location_description);

        if (location_description != null)
        {
            mExclusion.description = location_description.getText().toString();
        }

        Log.d(TAG, "save(), phoneNumber: " + mExclusion.number);
        Log.d(TAG, "save(), description: " + mExclusion.description);

        // An empty or null number blocks both server calls and shows the "number needed" Snackbar
        // instead.
        if (mExclusion.number != null && mExclusion.number.length() > 0)
        {
            if (editMode) {
                mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_save_pa_exclusion), true);

                XSIActionsUpdatePAExclusionTask updateTask;
                updateTask = new XSIActionsUpdatePAExclusionTask() {
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);

                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing())
                                mProgressDialog.dismiss();
                        }

                        mProgressDialog = null;

                        if (s != null) {
                            Log.d(TAG, "error saving exclusion: " + s);

                            View view = findViewById(android.R.id.content);

                            if (view != null)
                                Snackbar.make(view, s, Snackbar.LENGTH_LONG).show();

                            // After a failed update the server copy is reloaded, so the fields
                            // stop showing the rejected values.
                            if (editMode) {
                                refresh();
                            }
                        } else {
                            // set() writes mExclusion back into its own slot, keeping the list
                            // length unchanged, unlike the add path below.
                            BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.set(mExclusionIndex, mExclusion);

                            if (mFinishWhenDone)
                                finish();
                        }
                    }
                };

                updateTask.execute(mExclusion);
            }
            else {
                mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_save_pa_exclusion), true);

                XSIActionsAddPAExclusionTask addTask;
                addTask = new XSIActionsAddPAExclusionTask() {
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);

                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing())
                                mProgressDialog.dismiss();
                        }

                        mProgressDialog = null;

                        if (s != null) {
                            Log.d(TAG, "error adding exclusion: " + s);

                            View view = findViewById(android.R.id.content);

                            if (view != null)
                                Snackbar.make(view, s, Snackbar.LENGTH_LONG).show();
                        } else {
                            // The new entry is appended only when the shared list and its inner
                            // list both exist.
                            if (BroadworksSettings.mPersonalAssistantExclusionNumberList != null
                                    && BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList != null)
                                BroadworksSettings.mPersonalAssistantExclusionNumberList.exclusionNumberList.add(mExclusion);

                            // Only the Save menu path closes the screen; a save started by Enter
                            // keeps it open.
                            if (mFinishWhenDone)
                                finish();
                        }
                    }
                };

                addTask.execute(mExclusion);
            }
        }
        else
        {
            View view = findViewById(android.R.id.content);

            if (view != null)
                Snackbar.make(view, getString(R.string.error_anywhere_number_needed), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Handles Enter pressed in either field by storing the text into the matching member of
     * mExclusion. In edit mode it also saves without closing; in add mode nothing is sent until
     * Save. Returning true consumes the Enter, and every other key returns false so the EditText
     * handles it normally.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            EditText editText = (EditText) v;
            String value = editText.getText().toString();
            Log.d(TAG, "onKey(), ACTION_DOWN, KEYCODE_ENTER on " + value);

            if (editText.getId() == R.id.settings_anywhere_location_number)
                mExclusion.number = value;
            else if(editText.getId() == R.id.settings_anywhere_location_description)
                mExclusion.description = value;

            if (editMode)
                save(false);

            return true;
        }

        return false;
    }
}
