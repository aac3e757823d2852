/*
 * Fills the rows of one contact's detail screen from stored and live telephony state. The
 * constructor loads the contact's directory details and cloud contact record for a user id. Each
 * getView call then reloads the details, reuses or inflates a view for the row's layout, and runs
 * the one branch that matches that layout, reading the database, the settings singletons and the
 * event subscription state to set texts, icons, selectors and tags. Click and check listeners are
 * supplied by the caller and attached to buttons and switches, so user actions go back to the
 * caller, which reads the number, address or row name from the tags set here.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointment;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresence;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CallCenterMonitoringStatus;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Presence;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Binds the contact detail list. Each row names its own layout in its layout field, and getView
 * dispatches on it, filling views from the directory details, presence tables and global settings.
 */
public class ContactDetailFragmentRowAdapter extends ArrayAdapter<ContactDetailFragmentRow> {
    /**
     * Log tag shared by every log call in this adapter.
     */
    String TAG = "ccbw.ContactDetailFragmentRowAdapter";

    /**
     * Context kept from the constructor, used for preferences lookups and photo loading; the photo
     * code is skipped while it is null.
     */
    Context mContext = null;
    /**
     * Cloud contact record loaded once in the constructor and never refreshed, so cloud presence
     * and calendar rows see the record as it was when the adapter was built.
     */
    BlueCloudContact mBlueCloudContact = null;
    /**
     * Directory details for mUserId; replaced with a fresh database read at the start of every
     * getView call, and null when no details are stored for the user.
     */
    DirectoryDetails mDetails = null;
    String mUserId = null;
    /**
     * Device contact id, where 0 means none; it picks the photo lookup path and, together with a
     * null mDetails, triggers the early return in getView.
     */
    long mContactId = 0;

    /**
     * Attached to photo, dial, sms and transfer buttons, which carry their number or address in
     * the view tag for the handler to read.
     */
    View.OnClickListener mOnClickListener = null;
    AdapterView.OnItemSelectedListener mOnItemSelectedListener = null;
    /**
     * Attached to call center switches, whose tag holds the call center id from item.name.
     */
    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = null;

    ContactDetailFragment fragment = null;


    /**
     * Stores the caller's ids and listeners, then reads the cloud contact and the directory
     * details for user_id from the database on the calling thread; either result may be null,
     * which is only logged here.
     */
    public ContactDetailFragmentRowAdapter(Context context, List<ContactDetailFragmentRow> rows, String user_id, View.OnClickListener onClickListener, AdapterView.OnItemSelectedListener onItemSelectedListener,CompoundButton.OnCheckedChangeListener onCheckedChangeListener,long contact_id) {
        // The resource passed here serves only the base class. getView inflates item.layout for
        // every row.
        super(context, R.layout.contactdetail_fragment_section_header_row, rows);
        mContext = context;
        mContactId = contact_id;

        mUserId = user_id;
        // Read only here; unlike mDetails, this record is not reloaded when rows are redrawn.
        mBlueCloudContact = CCBWDatabase.getInstance(getContext()).blueCloudContactDao().getBlueCloudContact(user_id);

        mDetails = CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(user_id);

        mOnClickListener =  onClickListener;
        mOnItemSelectedListener = onItemSelectedListener;
        mOnCheckedChangeListener = onCheckedChangeListener;
        if (mDetails != null) {
            Log.d(TAG, "ContactDetailFragmentRowAdapter().init(), mDetails: " + mDetails.toString());
        } else {
            Log.d(TAG, "ContactDetailFragmentRowAdapter().init(), mDetails is null!");
        }
    }

    /**
     * Rows with enabled false cannot be selected in the list; getView also copies the same flag
     * onto the bound view just before returning it.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position).enabled;
    }

    /**
     * Builds one row: refresh details, get a view that matches item.layout, then fill it in the
     * first branch whose layout matches. A layout matched by no branch comes back only with its
     * enabled state set.
     */
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The row model: layout picks the branch, name picks the sub-case inside it, and label,
        // number and mobile carry data for rows that come from the device contacts.
        ContactDetailFragmentRow item = getItem(position);

        // refresh the mDetails
        mDetails = CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(mUserId);

        // A recycled view is kept only when its view id equals the row's layout resource id. Any
        // other view, and a null one, is replaced by a fresh inflation of item.layout, so rows
        // with different layouts never bind into each other's views.
        if (convertView == null || convertView.getId() != item.layout ) {
            // check if the layout has been swapped, if so we need to regenerate the View
            convertView = LayoutInflater.from(getContext()).inflate(item.layout, parent, false);
        }

        // With neither stored details nor a device contact id, the view is returned unbound and
        // without its enabled state applied, so it shows only the inflated layout.
        if (mDetails == null && mContactId == 0) {
            // until we know who this contact is we should return
            return convertView;
        }

        // Presence row fed from the presence table rather than from fields on mDetails; the hook
        // status comes from its own query.
        if (item.layout == R.layout.contactdetail_fragment_pa_presence_row) {
            Log.d(TAG, "getView(contactdetail_fragment_pa_presence_row) " + position + ", item: " + item.name + " ("+item.row+"), mDetails: " + mDetails.toString());
            ImageView icon = (ImageView) convertView.findViewById(R.id.contactdetail_fragment_presence_row_icon);
            ImageView more = (ImageView) convertView.findViewById(R.id.contactdetail_fragment_presence_row_more);
            TextView status = (TextView) convertView.findViewById(R.id.contactdetail_fragment_presence_row_status);
            TextView details = (TextView) convertView.findViewById(R.id.contactdetail_fragment_presence_row_details);

            // Hook status is read separately here; "requested" marks a subscription already asked
            // for but not yet answered.
            String hookStatus = CCBWDatabase.getInstance(getContext()).detailsDao().getHookStatus(mUserId);

            // The trailing arrow is shown only on enabled rows, hinting that tapping opens more.
            more.setVisibility(item.enabled ? View.VISIBLE : View.INVISIBLE);

            String pa_presence = null;
            Presence presence = CCBWDatabase.getInstance(getContext()).presenceDao().getPresenceFor(mUserId);
            // A stored presence with an error is ignored, leaving pa_presence null so the
            // hook-status logic below decides what the row shows.
            if (presence != null && presence.error == null) {
                if (presence.presence != null) {
                    pa_presence = presence.presence;
                    pa_presence = Translator.getInstance().getPresenceString(pa_presence);
                    status.setText(pa_presence);
                    details.setText(DateTimeUtils.getAvailableInString(presence.expirationTime));
                    Log.d(TAG, "getView: " + position + ", item: " + item.name + " ("+item.row+"), userId: " + mUserId + ", presence = " + presence.toString());
                    // The stored value "None" gives the available icon; any other value, for
                    // example an away state, gives the busy icon. The text shown is the translated
                    // value plus the time until the presence expires.
                    if (presence.presence != null && !presence.presence.equals("None")) {
                        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
                    } else {
                        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
                    }
                }
            }

            // Decision order: no presence and no answered hook status shows the updating text;
            // otherwise presence text stays, and only an Off-Hook status replaces it; with no
            // presence the hook status alone sets text and icon.
            if (pa_presence == null && (hookStatus == null || hookStatus.equals("requested"))) {
                // in initial state, presence is still being retrieved the first time
                status.setText(getContext().getResources().getString(R.string.contactdetail_fragment_row_presence_is_updating));
                status.setTextColor(Color.GRAY);
                icon.setVisibility(View.INVISIBLE);
                details.setVisibility(View.INVISIBLE);
            } else {
                // Presence already filled the row, so only an Off-Hook status overrides it,
                // switching to the busy icon and the translated hook text.
                if (pa_presence != null && pa_presence.length() > 0) {
                    if (hookStatus != null && hookStatus.equals("Off-Hook")) {
                        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
                        status.setText(Translator.getInstance().getString(hookStatus));
                    }
                } else {
                    if (hookStatus != null) {
                        status.setText(Translator.getInstance().getString(hookStatus));
                        // These three statuses mean no real line state is known, so the available
                        // icon is drawn tinted light grey instead of its normal colour.
                        if (hookStatus.equals("Blocked by the users Privacy service") || hookStatus.equals("not found") || hookStatus.equals("User is a virtual subscriber")) {
                            icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
                            icon.setColorFilter(Color.LTGRAY);
                        } else {
                            // With no presence, On-Hook shows available and any other status, such
                            // as Off-Hook, shows busy.
                            if (hookStatus.equals("On-Hook")) {
                                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
                            } else {
                                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
                            }
                        }
                    }
                }
            }
        }
        else if (item.layout == R.layout.contactdetail_fragment_name_row || item.layout == R.layout.contactdetail_fragment_name_and_department_row) {
            // Name rows show either the directory name or the row's own number, with a department
            // line in the layout that has one.
            String displayName;
            // Only the row named kNameRow uses the directory display name, and only when details
            // exist; otherwise the row's number is shown, for example a device contact with no
            // directory entry.
            if (item.name != null && item.name.equals(ContactDetailFragmentRow.kNameRow) && mDetails != null ) {
                displayName = mDetails.displayName;
            } else {
                displayName = item.number;
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.contactdetail_fragment_name_row_name);
            nameView.setText(displayName);
            TextView departmentView = (TextView) convertView.findViewById(R.id.contactdetail_fragment_name_row_department);
            if (departmentView != null) {
                // Department text follows the same rule as the name: directory department for the
                // name row with details, otherwise the row's label.
                departmentView.setText(item.name.equals(ContactDetailFragmentRow.kNameRow) && mDetails != null ? mDetails.additionalDetails_department : item.label);
                // virtual users show their first name instead of a department
                if (mDetails != null && mDetails.isVirtualUser && mDetails.firstName != null && !mDetails.firstName.isEmpty()) {
                    departmentView.setText(mDetails.firstName);
                }
                // Runs after the first-name override, so a user id containing "_VON@" always ends
                // with the virtual on net text, even for a virtual user with a first name.
                if (mDetails != null && mDetails.userId.contains("_VON@")) {
                    departmentView.setText(R.string.virtual_on_net);
                }
            }

            // The photo is a button wired to the shared click listener; making it non-focusable
            // leaves list item clicks on the row working.
            ImageButton photo = (ImageButton) convertView.findViewById(R.id.contactdetail_fragment_name_row_photo);
            photo.setOnClickListener(mOnClickListener);
            photo.setFocusable(false);
            photo.setEnabled(true);
            if (mContext != null) {
                RoundedBitmapDrawable contactPhoto = null;
                // A device contact id loads the photo by id; without one, the directory number is
                // tried first and the mobile number only if that found nothing, each lookup with
                // size argument 80.
                if (mContactId != 0) {
                    contactPhoto = ContactUtil.loadContactPhoto(mContext, mContext.getResources(), mContext.getContentResolver(), mContactId);
                } else {
                    if (mDetails != null) {
                        if (mDetails.number != null) {
                            contactPhoto = ContactUtil.loadContactPhoto(mContext, mDetails.number, 80);
                        }
                        if (contactPhoto == null && mDetails.additionalDetails_mobile != null) {
                            contactPhoto = ContactUtil.loadContactPhoto(mContext, mDetails.additionalDetails_mobile, 80);
                        }
                    }
                }
                // Only a photo that was found replaces the image; clearing the filter and setting
                // full alpha 255 undoes any dimmed look on the placeholder, and with no photo the
                // view keeps whatever image it already shows.
                if (contactPhoto != null) {
                    photo.setImageDrawable(contactPhoto);
                    photo.clearColorFilter();
                    photo.setImageAlpha(255);
                }
            }
            // The row name is stored as the tag so click handling can tell which row was tapped.
            convertView.setTag(item.name);
        }
        else if (item.layout == R.layout.contactdetail_fragment_presence_row) {
            // Presence row fed from mDetails, combining hook status, the "Personal Assistant"
            // presence, cloud busy state and do-not-disturb, with later steps able to override
            // earlier ones.
            Log.d(TAG, "getView(contactdetail_fragment_presence_row) " + position + ", item: " + item.name + " ("+item.row+"), mDetails: " + mDetails.toString());
            ImageView icon = (ImageView) convertView.findViewById(R.id.contactdetail_fragment_presence_row_icon);
            ImageView more = (ImageView) convertView.findViewById(R.id.contactdetail_fragment_presence_row_more);
            TextView status = (TextView) convertView.findViewById(R.id.contactdetail_fragment_presence_row_status);
            TextView details = (TextView) convertView.findViewById(R.id.contactdetail_fragment_presence_row_details);

            more.setVisibility(item.enabled ? View.VISIBLE : View.INVISIBLE);

            // An empty hook status starts a "Basic Call" subscription and marks the status
            // "requested" first, so later redraws find a non-empty value and do not subscribe
            // again. This call still holds the old mDetails with a null status, so the final block
            // shows the updating text.
            if (mDetails.hookStatus == null || mDetails.hookStatus.length() == 0) {
                Log.d(TAG, "hookStatus: "+ mDetails.hookStatus + ", calling subscribe(Basic Call, " + mUserId + ")" );
                CCBWDatabase.getInstance(getContext()).detailsDao().updateHookStatus(mUserId, "requested");
                XSIEvents.getInstance(getContext()).subscribe("Basic Call", mUserId, null);
            }

            // PA Integration
            String pa_presence = null;
            // That presence is used only when the user enables it in preferences and the service
            // is assigned in the settings; otherwise pa_presence stays null at this point.
            if (Preferences.getInstance().shouldUsePersonalAssistant() && BroadworksSettings.getInstance().isAssigned("Personal Assistant")) {
                if (mDetails.pa_presence != null) {
                    Log.d(TAG, "getView: " + position + ", item: " + item.name + " ("+item.row+"), userId: " + mUserId + ", presence = " + mDetails.pa_presence);
                    pa_presence = mDetails.pa_presence;
                    status.setText(Translator.getInstance().getPresenceString(pa_presence));
                    details.setText(DateTimeUtils.getAvailableInString(mDetails.pa_expirationTime));
                    // The value "None" shows the available icon; any other value shows busy, with
                    // the translated value and the time left until it expires.
                    if ("None".equals(mDetails.pa_presence)) {
                        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
                    } else {
                        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
                    }
                } else {
                    // if hookStatus == Blocked by the users Privacy service, PA presence will be null, avoid logging this error
                    if (!"Blocked by the users Privacy service".equals(mDetails.hookStatus)) {
                        Log.e(TAG, "getView: " + position + ", item: " + item.name + " (" + item.row + "), userId: " + mUserId + ", pa assigned, but presence is null ");
                    }
                }
            }

            // BlueCloud Integration
            BlueCloudPresence presence = null;
            // Cloud presence is consulted only in the isTDCA mode and only when a cloud contact
            // record was found in the constructor; when it applies it can replace the text set
            // above.
            if (Preferences.getInstance().isTDCA() && mBlueCloudContact != null) {
                presence = CCBWDatabase.getInstance(getContext()).blueCloudPresenceDao().getBlueCloudPresence(mUserId);
                if (presence != null ) {
                    // A missing, "requested" or "error" busy state shows an error message built
                    // from presence.error when one is stored, otherwise the updating text, greyed
                    // with icon and details hidden.
                    if (presence.BusyState == null || presence.BusyState.equals("requested") || presence.BusyState.equals("error")) {
                        if (presence.error != null && presence.error.length() > 0) {
                            status.setText(String.format(getContext().getResources().getString(R.string.BlueCloud_BusyState_error), presence.error));
                        } else {
                            status.setText(getContext().getResources().getString(R.string.contactdetail_fragment_row_calendar_is_updating));
                        }
                        status.setTextColor(Color.GRAY);
                        icon.setVisibility(View.INVISIBLE);
                        details.setVisibility(View.INVISIBLE);
                    } else {
                        // The busy state is stored into pa_presence so the final block treats it
                        // as known presence, and the hook status then replaces it only when the
                        // line is Off-Hook.
                        pa_presence = presence.BusyState;
                        String source = Translator.getInstance().getString(presence.Source);
                        status.setText(Translator.getInstance().getString(pa_presence));
                        // "Idle" shows available; any other state shows busy. For an "Extended"
                        // source with details, the details alone are shown; otherwise the state is
                        // followed by its translated source in brackets.
                        if (presence.BusyState.equals("Idle")) {
                            icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
                        } else {
                            icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
                            if (presence.Source != null && presence.Source.equals("Extended") && presence.Details != null) {
                                status.setText(Translator.getInstance().getString(presence.Details));
                            } else {
                                status.setText(Translator.getInstance().getString(pa_presence) + " ("+ source + ")");
                            }
                        }
                    }
                    // The expected idle time is hidden when it is empty, the literal text "null",
                    // either fixed boundary timestamp, when the state is missing or "Idle", or for
                    // an "Extended" source with details "Left"; otherwise it is shown below the
                    // status.
                    if (presence.ExpectedIdleTime == null || presence.ExpectedIdleTime.length() <= 0 || presence.ExpectedIdleTime.equals("null") || presence.BusyState == null || presence.ExpectedIdleTime.equals("0001-01-01T00:00:00Z") || presence.ExpectedIdleTime.equals("9999-12-31T23:59:59.9999999Z") || presence.BusyState.equals("Idle") || ("Extended".equals(presence.Source) && "Left".equals(presence.Details))) {
                        details.setVisibility(View.GONE);
                    } else {
                        details.setVisibility(View.VISIBLE);
                        String eit = presence.ExpectedIdleTime;
                        Date date = null;
                        // The pattern takes whole seconds followed by Z and reads them as UTC; a
                        // value with fractional seconds fails to parse, and the raw string is
                        // shown instead of a duration.
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        fmt.setTimeZone(TimeZone.getTimeZone("Zulu"));
                        try {
                            date = fmt.parse(presence.ExpectedIdleTime);
                        } catch (ParseException e) {
                            Log.d(TAG,"dateFromString(), presence.ExpectedIdleTime="+presence.ExpectedIdleTime+", ParseException:  "+e.getLocalizedMessage());
                        }
                        if (date != null) {
                            // A parsed time becomes the expected-idle prefix plus the duration
                            // from now, so the text changes each time the row is redrawn.
                            eit = getContext().getResources().getString(R.string.BlueCloud_ExpectedIdle) + " " + DateTimeUtils.calculateDuration(date);
                        }
                        details.setText(eit);
                    }
                }
            }
            // Final step: nothing known and no answered hook status shows the updating text;
            // otherwise do-not-disturb takes precedence over all presence above; otherwise the
            // hook status fills in or overrides as in the presence-table row.
            if (pa_presence == null && (mDetails.hookStatus == null || mDetails.hookStatus.equals("requested"))) {
                // in initial state, presence is still being retrieved the first time
                status.setText(getContext().getResources().getString(R.string.contactdetail_fragment_row_presence_is_updating));
                status.setTextColor(Color.GRAY);
                icon.setVisibility(View.INVISIBLE);
                details.setVisibility(View.INVISIBLE);
            } else if (mDetails.dnd) {
                // Do Not Disturb Presence Integration
                status.setText(Translator.getInstance().getString("Do Not Disturb"));
                // The user chooses whether do-not-disturb gets its own icon or the ordinary busy
                // icon.
                if (Preferences.getInstance(mContext).useDNDPresenceIcon()) {
                    icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dnd));
                } else {
                    icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
                }
                details.setVisibility(View.INVISIBLE);
            } else {
                // "requested" is excluded because a cloud state can hold it while waiting for an
                // answer; such a value falls through to the hook status branch.
                if (pa_presence != null && pa_presence.length() > 0 && !pa_presence.equals("requested")) {
                    if (mDetails.hookStatus != null && mDetails.hookStatus.equals("Off-Hook")) {
                        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
                        status.setText(Translator.getInstance().getString(mDetails.hookStatus));
                        details.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // display the hookStatus when no other presence is available
                    details.setVisibility(View.INVISIBLE);
                    // With no hook status at all, the row keeps the text and icon from the layout
                    // or from a recycled view.
                    if (mDetails.hookStatus != null) {
                        status.setText(Translator.getInstance().getString(mDetails.hookStatus));
                        // These three statuses have no usable line state, so the available icon is
                        // tinted light grey to show the state is unknown.
                        if (mDetails.hookStatus.equals("Blocked by the users Privacy service") || mDetails.hookStatus.equals("not found") || mDetails.hookStatus.equals("User is a virtual subscriber")) {
                            icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
                            icon.setColorFilter(Color.LTGRAY);
                        } else {
                            if (mDetails.hookStatus.equals("On-Hook")) {
                                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
                            } else {
                                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
                            }
                        }
                    }
                }
            }
        }
        else if (item.layout == R.layout.contactdetail_fragment_callcenter_acd_row) {
            // The agent state comes from the shared call center settings; when that is missing, a
            // not-available text is shown in its place.
            TextView agentACDstate = (TextView) convertView.findViewById(R.id.contactdetail_fragment_acd_row_agentACDstate);
            if (agentACDstate != null) {
                if (BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.agentACDState != null) {
                    agentACDstate.setText(Translator.getInstance().getString(BroadworksSettings.callCenter.agentACDState));
                } else {
                    agentACDstate.setText(getContext().getResources().getString(R.string.settings_callcenter_status_not_available));
                }
            }
            convertView.setTag(item.name);
        }
        else if (item.layout == R.layout.contactdetail_fragment_callcenter_row) {
            // The stored display name for the call center id is preferred; a missing or empty name
            // falls back to the id itself.
            String callCenterName = CCBWDatabase.getInstance(getContext()).ccNamesDao().getNameFor(item.name);
            if (callCenterName == null || callCenterName.isEmpty())
                callCenterName = item.name;

            Log.d(TAG, "getView(contactdetail_fragment_callcenter_row): " + position + ", item: " + item.name + " ("+item.row+"), (" + Translator.getInstance().getString(callCenterName) + ") ");
            Switch switchView = (Switch) convertView.findViewById(R.id.contactdetail_fragment_row_callcenter_switch);
            switchView.setText(Translator.getInstance().getString(callCenterName));
            // The switch shows whether the agent is available in this call center and is enabled
            // only when logging off is allowed; with no stored detail it keeps its previous
            // checked and enabled state.
            BroadWorksCallCenterDetails detail = BroadworksSettings.getInstance().getCallCenterDetails(item.name);

            if (detail != null) {
                switchView.setChecked(detail.available);
                switchView.setEnabled(detail.isLogOffAllowed);
            }
            // The tag carries the call center id to the check listener, which is attached only
            // after setChecked above, so binding does not fire the listener.
            switchView.setTag(item.name);
            switchView.setFocusable(true);
            switchView.setOnCheckedChangeListener(mOnCheckedChangeListener);

            TextView callCenterCount = (TextView) convertView.findViewById(R.id.contactdetail_fragment_row_callcenter_queue);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.contactdetail_fragment_row_callcenter_icon);

            if (!item.name.contains("@")) {
                Preferences.getInstance().getDefaultDomain();
            }
            String count = null;
            int num = 0;
            // Queue state comes from the event subscription's map keyed by the call center id; a
            // missing entry hides the count and icon.
            CallCenterMonitoringStatus cc_status = XSIEvents.getInstance(getContext()).mCallCenterQueues.get(item.name);
            if (cc_status != null) {
                Log.d(TAG, "getView(contactdetail_fragment_callcenter_row): " + position + ", item: " + item.name + " (" + item.row + "), CallCenterQueue: " + XSIEvents.getInstance(getContext()).mCallCenterQueues.get(item.name).toString());
                num = XSIEvents.getInstance(getContext()).mCallCenterQueues.get(item.name).numCallsInQueue;
                // Example: 3 calls waiting fills the count text with 3 and shows the busy icon; 0
                // calls shows the available icon.
                count = String.format(getContext().getResources().getString(R.string.contactdetail_fragment_row_callcenter_queue), num);
            } else {
                Log.d(TAG, "getView(contactdetail_fragment_callcenter_row), cc_status(" + item.name + ") is null");
            }
            if (callCenterCount != null && iconView != null) {
                if (count != null) {
                    callCenterCount.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.VISIBLE);
                    if (num > 0) {
                        iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
                    } else {
                        iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
                    }
                    callCenterCount.setText(count);
                } else {
                    callCenterCount.setVisibility(View.INVISIBLE);
                    iconView.setVisibility(View.INVISIBLE);
                }
            }
        }
        else if (item.layout == R.layout.contactdetail_fragment_mex_row) {
            // Each zone row shows its translated name, and the selector mark appears only on the
            // row whose name equals the zone currently held in the cloud state.
            if (BlueCloud.getInstance(getContext()).mMEX != null) {
                Log.d(TAG, "getView(contactdetail_fragment_mex_row), item.name: " + item.name + " (" + Translator.getInstance().getString(item.name) + "), mex: " + BlueCloud.getInstance(getContext()).mMEX.toString());
            } else {
                Log.d(TAG, "getView(contactdetail_fragment_mex_row), item.name: " + item.name + " (" + Translator.getInstance().getString(item.name) + "), mex is null");
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.contactdetail_fragment_row_mex_name);
            ImageView mexSelectorView = (ImageView) convertView.findViewById(R.id.contactdetail_fragment_row_mex_selector);
            nameView.setText(Translator.getInstance().getString(item.name));
            if (BlueCloud.getInstance(getContext()).mMEX != null && item.name.equals(BlueCloud.getInstance(getContext()).mMEX.Zone)) {
                mexSelectorView.setVisibility(View.VISIBLE);
            } else {
                mexSelectorView.setVisibility(View.INVISIBLE);
            }
            convertView.setTag(item.name);
        }
        else if (item.layout == R.layout.contactdetail_fragment_vamo_row) {
            // Two identity rows: the row named mobileIdentity is marked when only the mobile
            // rings, any other row when both devices ring.
            TextView nameView = (TextView) convertView.findViewById(R.id.contactdetail_fragment_row_vamo_name);
            ImageView selectorView = (ImageView) convertView.findViewById(R.id.contactdetail_fragment_row_vamo_selector);
            if (item.name.equals("mobileIdentity")) {
                nameView.setText(R.string.contactdetail_fragment_row_identity_mobile);
                // This branch reads the mobility profile without null checks, unlike the identity
                // row branch below.
                selectorView.setVisibility(BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Mobile) ? View.VISIBLE : View.INVISIBLE);
            } else {
                nameView.setText(R.string.contactdetail_fragment_row_identity_fixed);
                selectorView.setVisibility(BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Both) ? View.VISIBLE : View.INVISIBLE);
            }
            convertView.setTag(item.name);
        }
        else if (item.layout == R.layout.contactdetail_fragment_hv_forward_row) {
            convertView.setTag(item.name);
        }
        else if (item.layout == R.layout.contactdetail_fragment_hv_identity_row) {
            // Identity layouts may hold a radio button, a checkmark or both; each found widget is
            // set from the devices-to-ring setting, and nothing is set when that setting is
            // missing.
            TextView nameView = (TextView) convertView.findViewById(R.id.contactdetail_fragment_row_identity_name);
            if (BroadworksSettings.mMobility != null && BroadworksSettings.mMobility.profileIdentity != null && BroadworksSettings.mMobility.profileIdentity.devicesToRing != null) {
                RadioButton button = (RadioButton) convertView.findViewById(R.id.contactdetail_fragment_row_identity_button);
                if (button != null) {
                    // "PrivateIdentity" is selected when only the fixed device rings; the other
                    // row is selected when both ring.
                    if (item.name.equals("PrivateIdentity")) {
                        nameView.setText(R.string.contactdetail_fragment_row_identity_private);
                        button.setChecked(BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Fixed));
                    } else {
                        nameView.setText(R.string.contactdetail_fragment_row_identity_business);
                        button.setChecked(BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Both));
                    }
                }
                ImageView checkmarkView = (ImageView) convertView.findViewById(R.id.contactdetail_fragment_row_identity_checkmark);
                if (checkmarkView != null) {
                    if (item.name.equals("PrivateIdentity")) {
                        nameView.setText(R.string.contactdetail_fragment_row_identity_private);
                        checkmarkView.setVisibility(BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Fixed) ? View.VISIBLE : View.INVISIBLE);
                    } else {
                        nameView.setText(R.string.contactdetail_fragment_row_identity_business);
                        checkmarkView.setVisibility(BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Both) ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
            convertView.setTag(item.name);
        }
        else if (item.layout == R.layout.contactdetail_fragment_identity_row) {
            // Each identity row names a number from the profile or app config, and the checkmark
            // shows when that number equals the profile's own number.
            TextView nameView = (TextView) convertView.findViewById(R.id.contactdetail_fragment_row_identity_name);
            ImageView checkmarkView = (ImageView) convertView.findViewById(R.id.contactdetail_fragment_row_identity_checkmark);
            String name = Translator.getInstance().getString(item.name);
            String number = null;
            if (BroadworksSettings.getInstance().profile != null) {
                if (BroadworksSettings.getInstance().profile.number != null) {
                    if (item.name.equals(ONEAppConfig.A_mobile)) {
                        number = BroadworksSettings.getInstance().profile.additionalDetails_mobile;
                        checkmarkView.setVisibility(BroadworksSettings.getInstance().profile.number.equals(number) ? View.VISIBLE : View.INVISIBLE);
                    }
                    // For the fixed identity the compared value is the profile number itself, so
                    // its checkmark is visible whenever this block runs.
                    if (item.name.equals(ONEAppConfig.A_fixed)) {
                        number = BroadworksSettings.getInstance().profile.number;
                        checkmarkView.setVisibility(BroadworksSettings.getInstance().profile.number.equals(number) ? View.VISIBLE : View.INVISIBLE);
                    }
                    if (item.name.equals(ONEAppConfig.A_VF_DepartmentNumber)) {
                        number = BroadworksSettings.getInstance().mONEAppConfig.VF_DepartmentNumber;
                        checkmarkView.setVisibility(BroadworksSettings.getInstance().profile.number.equals(number) ? View.VISIBLE : View.INVISIBLE);
                    }
                    if (item.name.equals(ONEAppConfig.A_VF_GroupNumber)) {
                        number = BroadworksSettings.getInstance().mONEAppConfig.VF_GroupNumber;
                        checkmarkView.setVisibility(BroadworksSettings.getInstance().profile.number.equals(number) ? View.VISIBLE : View.INVISIBLE);
                    }
                    if (item.name.equals(ONEAppConfig.A_VF_EnterpriseNumber)) {
                        number = BroadworksSettings.getInstance().mONEAppConfig.VF_EnterpriseNumber;
                        checkmarkView.setVisibility(BroadworksSettings.getInstance().profile.number.equals(number) ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
            // The number, when found, is appended in brackets; rows whose number is missing show
            // only the translated name.
            if (number != null) {
                nameView.setText(name + " (" + number + ")");
            } else {
                nameView.setText(name);
            }
        }
        else if (item.layout == R.layout.contactdetail_fragment_calendar_row) {
            // Calendar rows show the contact's appointments from the database, the first one on
            // the row named kCalendarRow1 and the second on kCalendarRow2.
            TextView timeView = (TextView) convertView.findViewById(R.id.contactdetail_fragment_calendar_row_time);
            TextView durationView = (TextView) convertView.findViewById(R.id.contactdetail_fragment_calendar_row_duration);
            TextView subjectView = (TextView) convertView.findViewById(R.id.contactdetail_fragment_calendar_row_subject);
            if (Preferences.getInstance().isTDCA() && mBlueCloudContact.CalendarPresence) {
                // we'll need to pick a BlueCloudCalendarAppointment based on the item.name
                BlueCloudCalendarAppointment calendarAppointment = null;
                List<BlueCloudCalendarAppointment> appointments = CCBWDatabase.getInstance(getContext()).blueCloudCalendarAppointmentDao().getBlueCloudCalendarAppointments(mUserId);
                // An empty list means presence is known but the calendar is empty; a list too
                // short for the second row leaves that row showing the updating text.
                if (appointments != null && appointments.size() > 0) {
                    if (item.name.equals(ContactDetailFragmentRow.kCalendarRow1)) {
                        calendarAppointment = appointments.get(0);
                    } else if (item.name.equals(ContactDetailFragmentRow.kCalendarRow2) && appointments.size() > 1) {
                        calendarAppointment = appointments.get(1);
                    }
                    if (calendarAppointment != null) {
                        // format the strings
                        if (calendarAppointment.Subject != null && calendarAppointment.Subject.length() > 0) {
                            subjectView.setText(calendarAppointment.Subject);
                            subjectView.setTextColor(Color.BLACK);
                        } else {
                            subjectView.setText(getContext().getResources().getString(R.string.contactdetail_fragment_row_calendar_subject_is_private));
                            subjectView.setTextColor(Color.GRAY);
                        }
                        timeView.setVisibility(View.VISIBLE);
                        timeView.setText(calendarAppointment.timeofday);
                        durationView.setVisibility(View.VISIBLE);
                        durationView.setText(calendarAppointment.duration);
                    } else {
                        subjectView.setText(getContext().getResources().getString(R.string.contactdetail_fragment_row_calendar_is_updating));
                        subjectView.setTextColor(Color.GRAY);
                        timeView.setVisibility(View.INVISIBLE);
                        durationView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // we have presence, but no calendar
                    subjectView.setText(getContext().getResources().getString(R.string.contactdetail_fragment_row_calendar_is_empty));
                    subjectView.setTextColor(Color.GRAY);
                    timeView.setVisibility(View.INVISIBLE);
                    durationView.setVisibility(View.INVISIBLE);
                }
            } else {
                // Outside the isTDCA mode, or when the contact has no calendar presence, both rows
                // show the updating text with time and duration hidden.
                subjectView.setText(getContext().getResources().getString(R.string.contactdetail_fragment_row_calendar_is_updating));
                subjectView.setTextColor(Color.GRAY);
                timeView.setVisibility(View.INVISIBLE);
                durationView.setVisibility(View.INVISIBLE);
            }
            if (item.name.equals(ContactDetailFragmentRow.kCalendarRow2)) {
                convertView.setVisibility(View.VISIBLE); // unhide it
            }
        }
        else if (item.layout == R.layout.contactdetail_fragment_section_header_row) {
            // Section headers show the translated row name; a null name leaves the inflated or
            // recycled text unchanged.
            TextView name = (TextView) convertView.findViewById(R.id.contactdetail_fragment_section_row_name);
            if (item.name != null) {
                name.setText(Translator.getInstance().getString(item.name));
            }
        }
        else if (item.layout == R.layout.contactdetail_fragment_number_row_inacall) {
            // In-call number rows offer direct and announced transfer, both through the shared
            // click listener, which reads the target number from the button tag.
            TextView numberType = (TextView) convertView.findViewById(R.id.contactdetail_fragment_row_number_type);
            TextView numberNumber = (TextView) convertView.findViewById(R.id.contactdetail_fragment_row_number_number);

            ImageButton transferDirectButton = (ImageButton) convertView.findViewById(R.id.contactdetail_fragment_row_number_transfer_direct);
            ImageButton transferIntroductionButton = (ImageButton) convertView.findViewById(R.id.contactdetail_fragment_row_number_transfer_introduction);

            transferDirectButton.setOnClickListener(mOnClickListener);
            transferDirectButton.setFocusable(false);
            transferDirectButton.setEnabled(true);

            transferIntroductionButton.setOnClickListener(mOnClickListener);
            transferIntroductionButton.setFocusable(false);
            transferIntroductionButton.setEnabled(true);


            String type = Translator.getInstance().getString(item.name);
            String text = "";
            // The number comes from the directory details by row name; device-contact rows use
            // their own label and number, and any other name leaves the text empty.
            if (item.name.equals(ContactDetailFragmentRow.kNumberRow_Extension)) {
                text = mDetails.extension;
            } else if (item.name.equals(ContactDetailFragmentRow.kNumberRow_Mobile)) {
                text = mDetails.additionalDetails_mobile;
            } else if (item.name.equals(ContactDetailFragmentRow.kNumberRow_Number)) {
                text = mDetails.number;
            } else if (item.name.equals(ContactDetailFragmentRow.kAndroidNumberRow)) {
                type = item.label;
                text = item.number;
            }
            numberNumber.setText(text);
            transferDirectButton.setTag(text);
            transferIntroductionButton.setTag(text);

            numberType.setText(type);
            convertView.setTag(text);
        }
        else if (item.layout == R.layout.contactdetail_fragment_number_row ||
                item.layout == R.layout.contactdetail_fragment_email_row ||
                item.layout == R.layout.contactdetail_fragment_number_row_pickermode) {

            // Number, email and picker rows share one binding: the type label, the value, a dial
            // button and, in layouts that have it, an sms button. Rows named for the user's own
            // profile read the static profile; the others read this contact's details or the row
            // itself.
            TextView numberType = (TextView) convertView.findViewById(R.id.contactdetail_fragment_row_number_type);
            numberType.setText(Translator.getInstance().getString(item.name));
            TextView numberNumber = (TextView) convertView.findViewById(R.id.contactdetail_fragment_row_number_number);
            ImageButton smsButton = (ImageButton) convertView.findViewById(R.id.contactdetail_fragment_row_number_sms);
            ImageButton dialButton = (ImageButton) convertView.findViewById(R.id.contactdetail_fragment_row_number_dial);

            // Not every layout in this group has an sms button, so each use is guarded by a null
            // check; the dial button is expected in all three.
            if (smsButton != null) {
                smsButton.setOnClickListener(mOnClickListener);
                smsButton.setFocusable(false);
                smsButton.setEnabled(true);
            }

            dialButton.setOnClickListener(mOnClickListener);
            dialButton.setFocusable(false);
            dialButton.setEnabled(true);

            // The profile rows display the contact row type names, so the user's own extension
            // reads the same as a contact's extension.
            if (item.name.equals(ContactDetailFragmentRow.kProfileRow_Extension)) {
                numberType.setText(Translator.getInstance().getString(ContactDetailFragmentRow.kNumberRow_Extension));
                numberNumber.setText(BroadworksSettings.profile.extension);
                dialButton.setTag(BroadworksSettings.profile.extension);
                if (smsButton != null) {
                    smsButton.setVisibility(View.INVISIBLE);
                }
                convertView.setTag(BroadworksSettings.profile.extension);
                // In the isQSC mode with the "Native" dial method, extensions are not dialled from
                // here: the dial button is hidden and the number greyed.
                if (Preferences.getInstance().isQSC() && "Native".equals(Preferences.getInstance().getDialMethod())) {
                    dialButton.setVisibility(View.INVISIBLE);
                    numberNumber.setTextColor(Color.LTGRAY);
                }
            }
            // Mobile numbers are the only profile numbers that keep the sms button, and they are
            // tagged on the number, dial, sms and row views.
            if (item.name.equals(ContactDetailFragmentRow.kProfileRow_Mobile)) {
                numberType.setText(Translator.getInstance().getString(ContactDetailFragmentRow.kNumberRow_Mobile));
                numberNumber.setText(BroadworksSettings.profile.additionalDetails_mobile);
                numberNumber.setTag(BroadworksSettings.profile.additionalDetails_mobile);
                dialButton.setTag(BroadworksSettings.profile.additionalDetails_mobile);
                if (smsButton != null) {
                    smsButton.setTag(BroadworksSettings.profile.additionalDetails_mobile);
                }
                convertView.setTag(BroadworksSettings.profile.additionalDetails_mobile);
            }
            if (item.name.equals(ContactDetailFragmentRow.kProfileRow_Number)) {
                numberType.setText(Translator.getInstance().getString(ContactDetailFragmentRow.kNumberRow_Number));
                numberNumber.setText(BroadworksSettings.profile.number);
                if (smsButton != null) {
                    smsButton.setVisibility(View.INVISIBLE);
                }
                dialButton.setTag(BroadworksSettings.profile.number);
                convertView.setTag(BroadworksSettings.profile.number);
            }
            if (item.name.equals(ContactDetailFragmentRow.kProfileRow_Email)) {
                numberType.setText(Translator.getInstance().getString(ContactDetailFragmentRow.kNumberRow_Email));
                numberNumber.setText(BroadworksSettings.profile.additionalDetails_emailAddress);
                if (smsButton != null) {
                    smsButton.setVisibility(View.INVISIBLE);
                }
                convertView.setTag(BroadworksSettings.profile.additionalDetails_emailAddress);
            }
            // Contact rows mirror the profile rows: extension, plain number and email hide sms,
            // the mobile keeps it, and the value goes into the tags the click listener reads.
            if (item.name.equals(ContactDetailFragmentRow.kNumberRow_Extension))  {
                numberNumber.setText(mDetails.extension);
                dialButton.setTag(mDetails.extension);
                if (smsButton != null) {
                    smsButton.setVisibility(View.INVISIBLE);
                }
                convertView.setTag(mDetails.extension);

                // if the number is handled / allowed by the native Dialer, and we are using it, then hide the dial icon..
                Preferences.getInstance().getDialMethod();
                if (Preferences.getInstance().isQSC() && "Native".equals(Preferences.getInstance().getDialMethod())) {
                    dialButton.setVisibility(View.INVISIBLE);
                    numberNumber.setTextColor(Color.LTGRAY);
                }
            }
            if (item.name.equals(ContactDetailFragmentRow.kNumberRow_Mobile))  {
                numberNumber.setText(mDetails.additionalDetails_mobile);
                numberNumber.setTag(mDetails.additionalDetails_mobile);
                dialButton.setTag(mDetails.additionalDetails_mobile);
                if (smsButton != null) {
                    smsButton.setTag(mDetails.additionalDetails_mobile);
                }
                convertView.setTag(mDetails.additionalDetails_mobile);
            }
            if (item.name.equals(ContactDetailFragmentRow.kNumberRow_Number))  {
                numberNumber.setText(mDetails.number);
                if (smsButton != null) {
                    smsButton.setVisibility(View.INVISIBLE);
                }
                dialButton.setTag(mDetails.number);
                convertView.setTag(mDetails.number);
            }
            // Email rows get no dial tag, so the dial button keeps no address from this row.
            if (item.name.equals(ContactDetailFragmentRow.kNumberRow_Email))  {
                numberNumber.setText(mDetails.additionalDetails_emailAddress);
                if (smsButton != null) {
                    smsButton.setVisibility(View.INVISIBLE);
                }
                convertView.setTag(mDetails.additionalDetails_emailAddress);
            }
            // Device-contact email and number rows carry their own label and value instead of
            // reading directory details.
            if (item.name.equals(ContactDetailFragmentRow.kAndroidEmailRow))  {
                numberNumber.setText(item.number);
                numberType.setText(item.label);
                if (smsButton != null) {
                    smsButton.setVisibility(View.INVISIBLE);
                }
                convertView.setTag(item.number);
            }

            if (item.name.equals(ContactDetailFragmentRow.kAndroidNumberRow))  {
                numberNumber.setText(item.number);
                numberType.setText(item.label);
                if (smsButton != null) {
                    // Device-contact numbers flagged as mobile keep the sms button, tagged with
                    // the number; others hide it.
                    if (item.mobile) {
                        smsButton.setTag(item.number);
                    } else {
                        smsButton.setVisibility(View.INVISIBLE);
                    }
                }
                dialButton.setTag(item.number);
                convertView.setTag(item.number);
            }
        }
        // Applied after every branch so the view matches isEnabled; the early return above skips
        // this.
        convertView.setEnabled(item.enabled);
        return convertView;
    }
}
