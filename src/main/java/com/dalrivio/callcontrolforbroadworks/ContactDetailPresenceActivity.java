/*
 * Shows the signed-in user's presence choices as a checklist and sends the chosen one to the
 * server. onCreate reads the user's stored presence from the local database, maps it to an index
 * in mPresences and checks that row. onItemClick then sends a tap on the last entry to setDND,
 * four entries to a duration dialog whose listener calls setPresence, and the rest straight to
 * setPresence with a computed end time. Both setters show a progress dialog, finish the activity
 * on success and show a snackbar on error. mSelectedPresence is shared by the adapter, the click
 * handler and the dialog listener.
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
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresence;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/****
 *
 * ContactDetailPresenceActivity()
 * Set DND or BlueCloud extended presence.
 *
 ****/

public class ContactDetailPresenceActivity extends CCBWActivity implements AdapterView.OnItemClickListener {

    String TAG = "ccbw.ContactDetailPresenceActivity";
    Context mContext = null;

    String[] mDurations = null;
    /**
     * Order matters: an index into this array is what setPresence sends, what presenceCode returns
     * and what onItemClick tests with fixed positions (0 available; 2, 3, 5 and 6 need a duration;
     * 8 is DND), so inserting or moving an entry changes all three.
     */
    String[] mPresences = {"Idle", "Lunch", "Meeting", "ExternalMeeting", "Left", "CustomerVisit", "OnlyImportantInterruptions", "Sick", "Dnd"};
    /**
     * Index of the checked row; it stays 0 (Idle) unless onCreate finds a stored presence, and
     * each tap overwrites it.
     */
    int mSelectedPresence = 0;
    PresencesAdapter mAdapter = null;

    String mContactId = null;
    BlueCloudPresence mPresence = null;

    public class PresencesAdapter extends ArrayAdapter<String> {

        /**
         * Every row uses the same layout and the raw keys from mPresences; translation happens per
         * row in getView.
         */
        public PresencesAdapter(Context context, String[] presences) {
            super(context, R.layout.contactdetail_presence_row, presences);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get the data item for this position
            String presence = getItem(position);
            // The raw entry is a key such as "Meeting"; the Translator gives the displayed text,
            // while the untranslated key stays in the array for lookups and sending.
            presence = Translator.getInstance().getString(presence);

            // Check if an existing view is being reused, otherwise inflate the view
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A recycled row is reused when given, so every view property below is set on each
            // call, not only after inflating.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contactdetail_presence_row, parent, false);
            }

            ImageView presence_icon = convertView.findViewById(R.id.contactdetail_presence_row_icon);
            ImageView checkmark_icon = convertView.findViewById(R.id.contactdetail_presence_row_checkmark);

            TextView name = convertView.findViewById(R.id.contactdetail_presence_row_name);
            name.setText(presence);

            // Only row 0, Idle, gets the available icon; every other presence gets the
            // not-available icon.
            if (position == 0) {
                // Available presence first in list
                presence_icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
            } else {
                presence_icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
            }

            // Reads the activity's mSelectedPresence, so calling notifyDataSetChanged after it
            // changes moves the checkmark; INVISIBLE keeps the icon's layout space.
            if (mSelectedPresence == position) {
                checkmark_icon.setVisibility(View.VISIBLE);
            } else {
                checkmark_icon.setVisibility(View.INVISIBLE);
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /****
     * presenceCode()
     ****/

    int presenceCode(String presence) {
        // Linear, case-sensitive search for the first exact match: "Meeting" returns 2 and "Dnd"
        // returns 8, while null or an unknown string such as "Away" falls back to 0, so the Idle
        // row is checked.
        int i = 0;

        boolean done = false;
        int found = 0;

        if (presence != null) {
            for (i = 0; i < mPresences.length && !done; i++) {
                done = presence.equals(mPresences[i]);
                if (done) {
                    found = i;
                }
            }
        } else {
            found = i;
        }

        return found;
    }

    /****
     *
     * onCreate()
     *
     ****/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = this;

        // Both lookups are keyed on the signed-in username; mContactId stays null when no contact
        // or no Id is stored.
        BlueCloudContact contact = CCBWDatabase.getInstance(this).blueCloudContactDao().getBlueCloudContact(Preferences.getInstance(this).getUsername());
        if (contact != null && contact.Id != null) {
            mContactId = contact.Id;
        }

        mPresence = CCBWDatabase.getInstance(this).blueCloudPresenceDao().getBlueCloudPresence(Preferences.getInstance(this).getUsername());

        Log.d(TAG, "onCreate(), mContactId: " + mContactId);

        setContentView(R.layout.contactdetail_presence);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.contactdetail_fragment_row_presence_header);

        // Initialize durations...

        mDurations = new String[]{
                this.getString(R.string.contactdetail_presence_duration_15min),
                this.getString(R.string.contactdetail_presence_duration_30min),
                this.getString(R.string.contactdetail_presence_duration_one_hour),
                this.getString(R.string.contactdetail_presence_duration_two_hours),
                this.getString(R.string.contactdetail_presence_duration_one_day),
                this.getString(R.string.contactdetail_presence_duration_no_end)
        };

        // Initialize presence...

        if (mPresence != null && mPresence.Source != null) {
            // An "Extended" source keeps the presence name in Details, which must match an
            // mPresences entry to be checked. A "DND" source maps to the Dnd row, and any other
            // source leaves row 0.
            if (mPresence.Source.equals("Extended") && mPresence.Details != null) {
                mSelectedPresence = presenceCode(mPresence.Details);
            } else if (mPresence.Source.equals("DND")) {
                mSelectedPresence = presenceCode("Dnd");
            }
        }

        mAdapter = new PresencesAdapter(this, mPresences);

        // Setup listview of presences...
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // The layout may lack this view, hence the null check.
        TextView textView = findViewById(R.id.account_copyright_notice);
        if (textView != null) {
            textView.setText(Preferences.getInstance().getAppName());
        }
    }

    /*****
     * setDND()
     *****/

    void setDND(boolean active) {

        int messageId;
        if (active) {
            messageId = R.string.progress_setting_dnd_on;
        } else {
            messageId = R.string.progress_setting_dnd_off;
        }

        // The dialog stays up until the write task's onPostExecute dismisses it and clears the
        // field.
        mProgressDialog = ProgressDialog.show(mContext, null, this.getString(messageId), true);

        // The local setting is changed first; the task is then given only the service name to
        // write.
        BroadworksSettings.getInstance().setIsActive("Do Not Disturb", active);

        new XSIActionsWriteSettingsTask() {
            @Override
            protected void onPostExecute(String error) {
                super.onPostExecute(error);

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // On success the activity closes. On error it stays open and shows the message in
                // a snackbar, or it closes when there is no content view to attach the snackbar
                // to.
                if (error == null) {
                    finish();
                } else {
                    Log.d(TAG, "error changing DND active: " + error);
                    // Give feedback to the user that that an error occurred...
                    View view = findViewById(android.R.id.content);
                    if (view != null) {
                        Snackbar.make(view, error, Snackbar.LENGTH_LONG).show();
                    } else {
                        finish();
                    }
                }
            }
        }.execute(new String[]{"Do Not Disturb"});
    }

    /*****
     * setPresence()
     *****/

    void setPresence(int index, Date endTime) {

        // The presence name in the progress text is translated the same way as in the list.
        String progress = String.format(this.getString(R.string.progress_changing_ExtendedPresence), Translator.getInstance().getString(mPresences[index]));
        mProgressDialog = ProgressDialog.show(mContext, null, progress, true);

        String endTimeString = null;
        if (endTime != null) {
            // The end time is sent as month-day-year hours:minutes:seconds on the GMT clock,
            // whatever the device zone; a null endTime leaves endTimeString null, meaning no end.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            endTimeString = simpleDateFormat.format(endTime);
        }

        // Choosing an extended presence also turns DND off when it is on; this write task runs
        // asynchronously, and putPresence below is called without waiting for it.
        if (BroadworksSettings.getInstance().isActive("Do Not Disturb")) {
            BroadworksSettings.getInstance().setIsActive("Do Not Disturb", false);
            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String error) {
                    super.onPostExecute(error);
                    if (error != null) {
                        Log.d(TAG, "error setting DND off: " + error);
                        View view = findViewById(android.R.id.content);
                        if (view != null) {
                            Snackbar.make(view, error, Snackbar.LENGTH_LONG).show();
                        }
                        return;
                    }
                }
            }.execute(new String[]{"Do Not Disturb"});
        }

        // index is the position in mPresences, passed unchanged.
        BlueCloud.getInstance(this).putPresence(index, endTimeString, new BlueCloud.Callback() {
            @Override
            public void done(String result) {

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // null, empty and "OK" all count as success and close the activity; any other text
                // is shown as the error, and the activity stays open.
                if (result != null && result.length() > 0 && !result.equals("OK")) {
                    // Give feedback to the user that that an error occurred...
                    View view = findViewById(android.R.id.content);
                    if (view != null) {
                        Snackbar.make(view, result, Snackbar.LENGTH_LONG).show();
                    }
                    return;
                }
                finish();
            }
        });
    }

    /*******
     *
     * onItemClick()
     *
     ******/

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.d(TAG, "Listview, onItemClick: " + position);

        // Tapping the row that is already checked sends nothing and only refreshes the list.
        if (mSelectedPresence != position) {
            // The dialog is asynchronous. Its listener later calls setPresence with
            // mSelectedPresence, so it relies on this method storing the position at its end
            // before the user picks a duration.
            if (position == 2 || position == 3 || position == 5 || position == 6) {
                // Meeting, ExternalMeeting, CustomerVisit, OnlyImportantInterruptions
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(String.format(this.getString(R.string.contactdetail_presence_duration_header), Translator.getInstance().getString(mPresences[position])));
                builder.setItems(mDurations, this.durationDialogListener);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (position == 8) {
                // DND
                setDND(true);
            } else {
                // Available, Lunch, Left, Sick
                Date endTime = null;
                if (position == 1) {
                    // Lunch (30 minutes)

                    Date now = new Date();
                    // 1800000 ms is 30 minutes, so a tap at 12:00 sends an end time of 12:30.
                    endTime = new Date(now.getTime() + 1800000);
                } else if (position == 4) {
                    // Left (until midnight GMT)

                    Date now = new Date();
                    // The remainder is the time since the last whole multiple of millisInADay
                    // counted from the epoch, which on the GMT clock is the last midnight; adding
                    // the rest of the day reaches the next one. For example, a tap at 22:15 GMT
                    // gives an end of 00:00 GMT.
                    long milliseconds_to_midnight = DateTimeUtils.millisInADay - (now.getTime() % DateTimeUtils.millisInADay);
                    endTime = new Date(now.getTime() + milliseconds_to_midnight);
                }
                // Idle (0) and Sick (7) arrive here with a null end time, meaning no end.
                setPresence(position, endTime);
            }
        }

        // This is also set on the dialog path, so the checkmark moves as soon as the dialog opens.
        mSelectedPresence = position;
        mAdapter.notifyDataSetChanged();
    }

    /**********
     *
     * durationDialogListener()
     *
     **********/

    DialogInterface.OnClickListener durationDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            Log.d(TAG, "durationDialogListener, onItemClick: " + which);

            Date now = new Date();
            Date endTime = null;

            // which indexes mDurations in the order built in onCreate. For example, picking index
            // 2 adds 3600000 ms, one hour; "no end" (5) and any other index leave endTime null.
            switch (which) {
                case 0: // 15min
                    endTime = new Date(now.getTime() + 900000);
                    break;
                case 1: // 30min
                    endTime = new Date(now.getTime() + 1800000);
                    break;
                case 2: // one hour
                    endTime = new Date(now.getTime() + 3600000);
                    break;
                case 3: // two hours
                    endTime = new Date(now.getTime() + 7200000);
                    break;
                case 4: // one day
                    endTime = new Date(now.getTime() + DateTimeUtils.millisInADay);
                    break;
                case 5: // no end
                default:
                    break;
            }

            dialog.dismiss();
            // Uses the row stored by onItemClick, which is one of Meeting, ExternalMeeting,
            // CustomerVisit or OnlyImportantInterruptions.
            setPresence(mSelectedPresence, endTime);
        }
    };

    /*****
     *
     * onCreateOptionsMenu()
     *
     ****/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d(TAG, "onCreateOptionsMenu()");

        // Removing every item and returning true leaves this screen with an empty options menu.
        if (menu != null) {
            menu.clear();
        }

        return true;
    }
}
