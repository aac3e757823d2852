/*
 * Shows the Personal Assistant presence values as a list with a checkmark and writes the chosen
 * presence, with an optional expiration, to the server. Tapping a different row sets it at once
 * ("None" with no expiration, "Gone for the Day" until the next UTC midnight) or opens a duration
 * dialog whose choice becomes an expiration time. setPresence changes the shared
 * BroadworksSettings.mPersonalAssistant fields first and then runs the write task. On error it
 * restores the saved old values and checkmark; on success it records the new presence in the local
 * database and closes. mSelectedPresence is the state shared by the adapter, the click handler and
 * the dialog listener.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SettingPAPresenceActivity extends CCBWActivity implements  AdapterView.OnItemClickListener {
    String TAG = "ccbw.SettingPAPresenceActivity";
    Context mContext = null;

    /**
     * Labels for the duration dialog; their order must match the cases in durationDialogListener.
     */
    String[] mDurations = null;
    /**
     * Presence values stored untranslated into the settings and compared against them; index 0,
     * "None", is the available state.
     */
    String[] mPresences =
            {"None",
                    "Business Trip",
                    "Gone for the Day",
                    "Lunch",
                    "Meeting",
                    "Out Of Office",
                    "Temporarily Out",
                    "Training",
                    "Unavailable",
                    "Vacation"};

    /**
     * Index into mPresences of the checked row; durationDialogListener also reads it to know which
     * presence to send.
     */
    int mSelectedPresence = 0;

    PresencesAdapter mAdapter = null;

    String mContactId = null;

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        Log.d(TAG, "onCreate(), mContactId: " + mContactId);

        setContentView(R.layout.contactdetail_presence);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.settings_pa_presence);

        // Seven labels, indexes 0 to 6, one per switch case in durationDialogListener, with 6
        // meaning no end.
        mDurations = new String[7];
        mDurations[0] = getString(R.string.contactdetail_presence_duration_15min);
        mDurations[1] = getString(R.string.contactdetail_presence_duration_30min);
        mDurations[2] = getString(R.string.contactdetail_presence_duration_one_hour);
        mDurations[3] = getString(R.string.contactdetail_presence_duration_two_hours);
        mDurations[4] = getString(R.string.contactdetail_presence_duration_one_day);
        mDurations[5] = getString(R.string.contactdetail_presence_duration_one_week);
        mDurations[6] = getString(R.string.contactdetail_presence_duration_no_end);

        mSelectedPresence = 0;

        if (BroadworksSettings.mPersonalAssistant != null &&
                BroadworksSettings.mPersonalAssistant.presence != null) {
            // The loop stops at the first match past index 0; a value of "None" or one matching no
            // entry both leave row 0 checked.
            for (int i = 0; i < mPresences.length && mSelectedPresence == 0; i++) {
                if (BroadworksSettings.mPersonalAssistant.presence.equals(mPresences[i]))
                    mSelectedPresence = i;
            }
        }

        mAdapter = new PresencesAdapter(this, mPresences);

        ListView listView = (ListView)findViewById(android.R.id.list);

        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(this);

        TextView description = (TextView)findViewById(R.id.contactdetail_presence_description);

        if (description != null) {
            description.setText(R.string.description_for_personal_assistant_presences);
        }

        TextView copyrightNotice = (TextView) findViewById(R.id.account_copyright_notice);

        if (copyrightNotice != null)
        {
            copyrightNotice.setText(Preferences.getInstance().getAppName());
        }
    }

    /**
     * Draws each presence with its translated name, a "yes" icon for row 0 and a "no" icon for
     * every other row, and a checkmark only on mSelectedPresence. notifyDataSetChanged redraws the
     * checkmarks after the selection moves.
     */
    public class PresencesAdapter extends ArrayAdapter<String>
    {
        public PresencesAdapter(Context context, String[] presences)
        {
            super(context, com.dalrivio.callcontrolforbroadworks.R.layout.contactdetail_presence_row, presences);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get the data item for this position
            String presence = getItem(position);

            // Only the displayed text is translated; the adapter's items stay the raw values.
            presence = Translator.getInstance().getPresenceString(presence);


            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null)
            {
                // A recycled row is reused as is, so every view in it is reset below for the
                // current position.
                convertView = LayoutInflater.from(getContext()).inflate(com.dalrivio.callcontrolforbroadworks.R.layout.contactdetail_presence_row, parent, false);
            }

            // Lookup view for data population
            ImageView icon = convertView.findViewById(com.dalrivio.callcontrolforbroadworks.R.id.contactdetail_presence_row_icon);
            ImageView checkMark = convertView.findViewById(com.dalrivio.callcontrolforbroadworks.R.id.contactdetail_presence_row_checkmark);

            TextView presenceName = convertView.findViewById(com.dalrivio.callcontrolforbroadworks.R.id.contactdetail_presence_row_name);

            // Populate the data into the template view using the data object
            presenceName.setText(presence);

            if (position == 0)
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
            else
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));

            if (mSelectedPresence == position)
                checkMark.setVisibility(View.VISIBLE);
            else
                checkMark.setVisibility(View.INVISIBLE);

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Applies the new presence and expiration to the shared settings before sending, keeping the
     * three old values so a failed write can roll them back.
     */
    void setPresence(String presence, Date expiration)
    {

        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.progress_updating_pa), true);

        final String oldPresence = BroadworksSettings.mPersonalAssistant.presence;
        final String oldExpirationTime = BroadworksSettings.mPersonalAssistant.expirationTime;
        final Boolean oldEnableExpirationTime = BroadworksSettings.mPersonalAssistant.enableExpirationTime;

        BroadworksSettings.mPersonalAssistant.presence = presence;

        if (expiration != null) {
            SimpleDateFormat dateFormat;

            // Formats in UTC with a four-digit offset, so the text ends in something like
            // ".000+0000".
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));

            BroadworksSettings.mPersonalAssistant.expirationTime = dateFormat.format(expiration);

            String expirationFull = dateFormat.format(expiration);

            // Insert a colon into the zone offset (+0000 -> +00:00)
            String part1 = expirationFull.substring(0, expirationFull.length() - 2);
            // Splitting before the final two characters separates the offset hours from its
            // minutes.
            String part2 = expirationFull.substring(expirationFull.length() - 2);

            expirationFull = part1 + ":" + part2;

            BroadworksSettings.mPersonalAssistant.expirationTime = expirationFull;

            BroadworksSettings.mPersonalAssistant.enableExpirationTime = true;
        }
        else
        {
            // With no expiration the time is cleared and its flag turned off; row 0 and the "no
            // end" duration both take this path.
            BroadworksSettings.mPersonalAssistant.expirationTime = null;
            BroadworksSettings.mPersonalAssistant.enableExpirationTime = false;
        }

        XSIActionsWriteSettingsTask writeTask = null;

        writeTask = new XSIActionsWriteSettingsTask() { protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // A null, empty or "OK" result counts as success; any other string is an error message
            // for the user.
            if (s != null && s.length() > 0 && !s.equals("OK")) {
                View view = findViewById(android.R.id.content);

                if (view != null)
                    Snackbar.make(view, s, Snackbar.LENGTH_LONG).show();

                BroadworksSettings.mPersonalAssistant.presence = oldPresence;
                BroadworksSettings.mPersonalAssistant.expirationTime = oldExpirationTime;
                BroadworksSettings.mPersonalAssistant.enableExpirationTime = oldEnableExpirationTime;

                // Re-finds the old presence's row; if the old value matches none, row 0 is
                // checked.
                mSelectedPresence = 0;
                for (int i = 0; i < mPresences.length; i++) {
                    if (mPresences[i].equals(oldPresence)) {
                        mSelectedPresence = i;
                        break;
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
            else
            {
                // CCBWDatabase
                CCBWDatabase db = CCBWDatabase.getInstance(getApplicationContext());
                // Stores the new state for the current user locally; the flag argument is true
                // only when the presence is "None".
                db.detailsDao().updatePresence(Preferences.getInstance().getUsername(),
                        "None".equals(BroadworksSettings.mPersonalAssistant.presence),
                        BroadworksSettings.mPersonalAssistant.presence,
                        BroadworksSettings.mPersonalAssistant.expirationTime);

                finish();
            }
        }
        };

        writeTask.execute("Personal Assistant");
    }

    /**
     * Turns the chosen duration row into an expiration measured from now and sends the presence
     * already in mSelectedPresence. onItemClick set that index to the tapped row before the dialog
     * could be answered.
     */
    DialogInterface.OnClickListener durationDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(TAG, "durationDialogListener, onItemClick: " + which);

            Date now = new Date();
            Date expiration = null;

            switch (which) {
                case 0:
                    expiration = new Date(now.getTime() + (15 * 60 * 1000));
                    break;
                case 1:
                    expiration = new Date(now.getTime() + (30 * 60 * 1000));
                    break;
                case 2:
                    expiration = new Date(now.getTime() + (60 * 60 * 1000)); // 1 hour
                    break;
                case 3:
                    expiration = new Date(now.getTime() + (2 * 60 * 60 * 1000)); // 2 hours
                    break;
                case 4:
                    expiration = new Date(now.getTime() + (24 * 60 * 60 * 1000)); // 1 day
                    break;
                case 5:
                    // Seven days is 604,800,000 ms, still within int range, so the int product
                    // does not overflow.
                    expiration = new Date(now.getTime() + (7 * 24 * 60 * 60 * 1000)); // 1 week
                    break;
                case 6:
                    expiration = null;
                    break;
                default:
                    // trying to avoid warning
                    break;
            }

            dialog.dismiss();

            setPresence(mPresences[mSelectedPresence], expiration);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Log.d(TAG, "Listview, onItemClick: " + position);

        // Tapping the row that is already checked sends nothing.
        if (mSelectedPresence != position)
        {
            if (mPresences[position].equals("Gone for the Day"))
            {
                // Expires at the next midnight (UTC)
                Date now = new Date();
                // Time left until the next multiple of a day since the epoch, which is UTC
                // midnight: at 22:00 UTC the remainder is 79,200,000 ms, leaving 7,200,000 ms, two
                // hours.
                long milli = 24 * 60 * 60 * 1000;
                milli = milli - (now.getTime() % milli);
                Date expiration = new Date(now.getTime() + milli);

                setPresence(mPresences[position], expiration);
            }
            else if (position == 0 )
            {
                setPresence(mPresences[position], null);
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                String header = getString(R.string.contactdetail_presence_duration_header);

                header = String.format(header, Translator.getInstance().getPresenceString(mPresences[position]));

                builder.setTitle(header);

                builder.setItems(mDurations, durationDialogListener);

                // Kept so that cancelling the dialog can restore the checkmark, because the tapped
                // row is checked below before the user answers.
                final int previousPresence = mSelectedPresence;
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mSelectedPresence = previousPresence;
                        mAdapter.notifyDataSetChanged();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // Runs on every tap, including right after the dialog is shown, so the dialog listener
        // reads the tapped row; a failed write or a cancel resets it later.
        mSelectedPresence = position;

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clears any items so this screen shows no action-bar options; it still returns true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d(TAG, "onCreateOptionsMenu()");

        if (menu != null)
            menu.clear();

        return true;
    }
}
