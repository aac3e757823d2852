/*
 * Robolectric tests for the Me tab and the contact detail screens: presence with its source,
 * calendar entries, the Job/Private zone and call-center membership. Helpers find rows by the text
 * they show and bind adapter views fresh each time, because the lists change as data arrives.
 * Checks then read the server's JSON to confirm a tap reached it. meTab waits for sign-in to store
 * the own entry and the presence contacts before it opens the tab. quiet watches Volley's
 * in-flight requests so that a tap is not overwritten by a reload an event started.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresence;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TimeZone;

/** Me tab, BlueCloud presence, calendar, MEX zone and call centers: J17-J20. */
public class MeTest extends AppTest {

    /**
     * Opens the Me tab once sign-in has stored the user's own directory entry and the BlueCloud
     * contacts: the tab reads both when it opens and asks BlueCloud only then.
     */
    static ListView meTab(MainActivity app) throws Exception {
        // A non-null getDetailsFor(USER) and a positive contact count in the local database show
        // that sign-in has stored both.
        waitFor("the own entry and the BlueCloud contacts", () -> CCBWDatabase.getInstance(app).detailsDao().getDetailsFor(USER) != null
                && CCBWDatabase.getInstance(app).blueCloudContactDao().count() > 0);
        openPage(app, R.id.nav_me);
        return page(app, ContactDetailFragment.class).getListView();
    }

    /** The row of the list that shows the text, as the list binds it now. */
    static View row(ListView list, String text) throws Exception {
        // rowShowing gives -1 until some row shows the text; the index is looked up again after
        // waiting, so it stays right if the list changed meanwhile.
        waitFor("a row " + text, () -> rowShowing(list, text) >= 0);
        return list.getAdapter().getView(rowShowing(list, text), null, list);
    }

    static boolean checked(ListView list, String zone) throws Exception {
        // A zone counts as checked when its row's selector view is VISIBLE; any other visibility
        // means unchecked.
        return row(list, zone).findViewById(R.id.contactdetail_fragment_row_mex_selector).getVisibility() == View.VISIBLE;
    }

    static boolean switchedOn(ListView list, String callCenter) throws Exception {
        return ((Switch) row(list, callCenter).findViewById(R.id.contactdetail_fragment_row_callcenter_switch)).isChecked();
    }

    /** The stand-in's BlueCloud contact of a user. */
    static JSONObject blueCloud(String userId) throws Exception {
        // Searches the state's blueCloud array by ScaleUserId and fails the test when no entry
        // matches, rather than returning null.
        JSONArray contacts = state().getJSONArray("blueCloud");
        for (int i = 0; i < contacts.length(); i++) {
            if (contacts.getJSONObject(i).getString("ScaleUserId").equals(userId)) return contacts.getJSONObject(i);
        }
        throw new AssertionError("no BlueCloud contact " + userId);
    }

    /**
     * Waits until the app has had no XSI request in flight for a while, as a user's pace gives: a
     * call-center reload that an event starts would replace the list that a tap is writing.
     */
    static void quiet(MainActivity app) throws Exception {
        // Volley keeps its current requests in a private field, so the set is read by reflection.
        Field field = RequestQueue.class.getDeclaredField("mCurrentRequests");
        field.setAccessible(true);
        Set<?> requests = (Set<?>) field.get(CCBWRequestQueue.getInstance(app).getRequestQueue());
        // The counter lives in an array so the lambda can change it.
        int[] calm = {0};
        waitFor("the app's requests to end", () -> {
            // The set is locked while read because Volley changes it from other threads; any
            // request in flight resets the count to 0.
            synchronized (requests) { calm[0] = requests.isEmpty() ? calm[0] + 1 : 0; }
            // More than 6 empty checks in a row, so at least 7 successive polls, count as quiet.
            return calm[0] > 6;
        });
    }

    /** Whether the stand-in has Anna joined to the call center. */
    static boolean joined(String callCenter) throws Exception {
        // Finds the call center by id, then USER among its agents, and returns that agent's joined
        // flag; it fails when USER is no agent there.
        JSONArray centers = state().getJSONArray("callCenters");
        for (int i = 0; i < centers.length(); i++) {
            if (!centers.getJSONObject(i).getString("id").equals(callCenter)) continue;
            JSONArray agents = centers.getJSONObject(i).getJSONArray("agents");
            for (int k = 0; k < agents.length(); k++) {
                if (agents.getJSONObject(k).getString("userId").equals(USER)) return agents.getJSONObject(k).getBoolean("joined");
            }
        }
        throw new AssertionError("Anna is no agent of " + callCenter);
    }

    /** Taps a person in the enterprise list of the Contacts page and returns the detail screen's rows. */
    static ListView contact(MainActivity app, String name) throws Exception {
        openPage(app, R.id.nav_contacts);
        ContactsFragment contacts = page(app, ContactsFragment.class);
        // The enterprise tab is chosen by comparing tab text with contacts_enterprise, not by
        // position.
        TabLayout tabs = contacts.getView().findViewById(R.id.tablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (app.getString(R.string.contacts_enterprise).equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        }
        // holder returns null until the adapter has a row showing the name.
        waitFor(name + " in the list", () -> holder(contacts.mRecyclerView, name) != null);
        holder(contacts.mRecyclerView, name).itemView.performClick();
        // The click opens the contact detail activity, whose list is returned.
        return next(app, ContactDetailActivity.class).findViewById(android.R.id.list);
    }

    static RecyclerView.ViewHolder holder(RecyclerView list, String text) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position instead of reading attached
            // views, so rows off screen are checked too; null comes back when there is no adapter
            // or no match.
            RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            if (shows(h.itemView, text)) return h;
        }
        return null;
    }

    @Test
    public void meTabOfAUserWithoutPresenceListsTheProfile() throws Exception {
        MainActivity app = signIn("trine.due@nordlys.provider-a.example", "Due#Finans7");
        // meTab is not used here; the test only waits for BroadworksSettings.profile before
        // opening the tab.
        waitFor("the profile", () -> BroadworksSettings.profile != null);
        openPage(app, R.id.nav_me);
        ListView list = page(app, ContactDetailFragment.class).getListView();
        for (String shown : new String[]{app.getString(R.string.contactdetail_fragment_row_details_header),
                "+4520101012", "+4570101012", "1012", "trine.due@nordlys.provider-a.example"}) {
            row(list, shown);
        }
    }

    @Test
    public void meTabShowsBlueCloudPresenceCalendarAndZone() throws Exception {
        MainActivity app = signIn();
        ListView me = meTab(app);
        // The busy-state text, a space, then the calendar source text in parentheses.
        row(me, app.getString(R.string.BlueCloud_BusyState_Busy) + " (" + app.getString(R.string.BlueCloud_source_Calendar) + ")");
        row(me, "Weekly sales meeting");
        waitFor("the zone Job checked", () -> checked(me, "Job") && !checked(me, "Private"));

        // contact opens another user's detail screen, whose rows show that user's presence and
        // calendar entry.
        row(contact(app, "Bo Lund"), app.getString(R.string.BlueCloud_ExtendedStatus_Lunch));
        row(contact(app, "Aksel Andersen"), "Budget review");
    }

    @Test
    public void presenceScreenSetsMeetingAndDnd() throws Exception {
        MainActivity app = signIn();
        ListView me = meTab(app);
        tapRow(me, app.getString(R.string.BlueCloud_BusyState_Busy));
        ContactDetailPresenceActivity presence = next(app, ContactDetailPresenceActivity.class);
        tapRow(presence.findViewById(android.R.id.list), app.getString(R.string.BlueCloud_ExtendedStatus_Meeting));
        // Taken before the duration is chosen, so the stored end time can be compared with it.
        long asked = System.currentTimeMillis();
        tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), app.getString(R.string.contactdetail_presence_duration_one_hour));
        waitFor("the screen to close", presence::isFinishing);

        JSONObject stored = blueCloud(USER).getJSONObject("presence");
        assertEquals("Meeting", stored.getString("Details"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // ExpectedIdleTime is UTC ISO text and must lie one hour after the tap within 5000 ms: a
        // tap at t ms accepts any value between t+3595000 and t+3605000.
        assertTrue("ends in an hour", Math.abs(iso.parse(stored.getString("ExpectedIdleTime")).getTime() - asked - 3600000) < 5000);
        row(me, app.getString(R.string.BlueCloud_ExtendedStatus_Meeting));

        tapRow(me, app.getString(R.string.BlueCloud_ExtendedStatus_Meeting));
        presence = next(app, ContactDetailPresenceActivity.class);
        tapRow(presence.findViewById(android.R.id.list), app.getString(R.string.BlueCloud_ExtendedStatus_Dnd));
        waitFor("the screen to close", presence::isFinishing);
        // Choosing DND turns the user's DoNotDisturb service active on the server; the value sits
        // under the "$" key.
        assertEquals("true", user(USER).getJSONObject("settings").getJSONObject("services/DoNotDisturb")
                .getJSONObject("DoNotDisturb").getJSONObject("active").get("$").toString());
        row(me, app.getString(R.string.service_do_not_disturb));

        // the presence screen opens on Do Not Disturb
        waitFor("the DND presence", () -> {
            // The tap below only proves the checkmark once the local presence reports source DND.
            BlueCloudPresence mine = CCBWDatabase.getInstance(app).blueCloudPresenceDao().getBlueCloudPresence(USER);
            return mine != null && "DND".equals(mine.Source);
        });
        tapRow(me, app.getString(R.string.service_do_not_disturb));
        ListView choices = next(app, ContactDetailPresenceActivity.class).findViewById(android.R.id.list);
        int dnd = rowShowing(choices, app.getString(R.string.BlueCloud_ExtendedStatus_Dnd));
        // A visible checkmark on the Dnd row marks it as the current choice.
        assertEquals(View.VISIBLE, choices.getAdapter().getView(dnd, null, choices).findViewById(R.id.contactdetail_presence_row_checkmark).getVisibility());
    }

    @Test
    public void zoneRowsSwitchTheMexZone() throws Exception {
        MainActivity app = signIn();
        ListView me = meTab(app);
        waitFor("the zone Job checked", () -> checked(me, "Job"));
        tapRow(me, "Private");
        // The server's zone changes first; the rows then swap their checks.
        waitFor("the zone Private stored", () -> blueCloud(USER).getString("Zone").equals("Private"));
        waitFor("the zone Private checked", () -> checked(me, "Private") && !checked(me, "Job"));
    }

    @Test
    public void refusedZoneChangeShowsTheErrorAndReverts() throws Exception {
        MainActivity app = signIn();
        ListView me = meTab(app);
        waitFor("the zone Job checked", () -> checked(me, "Job"));
        // Disables the job/private presence for USER on the server, so the next zone change is
        // refused.
        control("POST", "jobPrivatePresence?user=" + USER + "&enabled=false");
        tapRow(me, "Private");
        // The server's refusal text is shown in a snackbar as given.
        assertEquals("JobPrivatePresence is not enabled for this contact", snackbar(app));
        // The checks return to Job, and the server keeps Job as the zone.
        waitFor("the zone Job checked again", () -> checked(me, "Job") && !checked(me, "Private"));
        assertEquals("Job", blueCloud(USER).getString("Zone"));
    }

    @Test
    public void callCenterSwitchesJoinAndLeave() throws Exception {
        MainActivity app = signIn();
        ListView me = meTab(app);
        // The queue counts appear once call-center data has loaded, so both rows are ready to tap.
        waitFor("the queue figures", () -> shows(row(me, "Nordlys Kundeservice"), "1 in queue") && shows(row(me, "Nordlys Salg"), "3 in queue"));
        assertFalse(switchedOn(me, "Nordlys Kundeservice"));
        // Waits for quiet before each switch, so an event-driven reload of the call centers cannot
        // replace the list the tap is writing.
        quiet(app);
        row(me, "Nordlys Kundeservice").findViewById(R.id.contactdetail_fragment_row_callcenter_switch).performClick();
        waitFor("Anna joined Kundeservice", () -> joined("support.queue@nordlys.provider-a.example"));
        // settle and then quiet again let the events from the join finish before the second switch
        // is clicked.
        settle();
        quiet(app);
        row(me, "Nordlys Salg").findViewById(R.id.contactdetail_fragment_row_callcenter_switch).performClick();
        waitFor("Anna left Salg", () -> !joined("sales.queue@nordlys.provider-a.example"));
        // The switches must end up matching the server: joined to one center and left the other.
        waitFor("the switches to follow", () -> switchedOn(me, "Nordlys Kundeservice") && !switchedOn(me, "Nordlys Salg"));
    }
}
