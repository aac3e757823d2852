/*
 * Exercises the contacts page of the signed-in app: its four tabs, search, sort order, refresh,
 * detail screens, favourites, phone contacts, presence dots, and copying the directory into the
 * platform's Contacts provider. Counts come from the RecyclerView's adapter and so cover every
 * row, while rows() and row() see only the children laid out on screen. UI steps are followed by
 * idling the main looper or by waitFor, because the list changes after database updates and after
 * call and presence events that control() posts. The sync test drives the app's sync service
 * through its binder, the way the platform's sync manager would.
 */
package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Contacts: J08-J16. */
public class ContactsTest extends AppTest {
    /**
     * These are positions in the page's TabLayout, used by tab() to select a tab.
     */
    static final int FAVOURITES = 0, ENTERPRISE = 1, PHONE = 2, ALL = 3;

    /** The contacts page (the first page) once it lists the directory. */
    static ContactsFragment contacts(MainActivity app) throws Exception {
        ContactsFragment contacts = page(app, ContactsFragment.class);
        // The directory loads after sign-in, so the page is returned only once its adapter holds
        // more than 60 rows.
        waitFor("the directory", () -> count(contacts) > 60);
        return contacts;
    }

    /** The rows the list shows, top to bottom: name, number. */
    static List<String> rows(ContactsFragment contacts) {
        // Only children the RecyclerView has laid out are read, so rows below the screen are
        // missing. Each entry is name and number joined by a space, such as "X +4520101004".
        RecyclerView list = contacts.mRecyclerView;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_fragment_row_name)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.contact_fragment_row_number)).getText());
        }
        return rows;
    }

    static View row(ContactsFragment contacts, String name) {
        RecyclerView list = contacts.mRecyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first visible child showing the text is returned; the error lists the visible
            // rows so a failure shows what was there instead.
            if (shows(list.getChildAt(i), name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + rows(contacts));
    }

    static void tab(ContactsFragment contacts, int position) {
        ((TabLayout) contacts.getView().findViewById(R.id.tablayout)).getTabAt(position).select();
        // Idling lets the tab's selection listener switch the list before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the toolbar's search field. */
    static void search(MainActivity app, String text) {
        SearchView search = (SearchView) ((Toolbar) app.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Passing false sets only the query text, so the app sees a text change rather than a
        // submit.
        search.setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour of a row's presence dot (0 while the row is not shown). */
    static int dot(ContactsFragment contacts, String name) {
        // This check comes first because row() throws when no visible row shows the name.
        if (!rows(contacts).toString().contains(name)) return 0;
        ImageView icon = row(contacts, name).findViewById(R.id.contact_fragment_row_presence_icon);
        // Returns the first of these four colours whose SRC_ATOP filter equals the icon's filter,
        // or 0 when none does.
        for (int colour : new int[]{Color.RED, Color.GRAY, Color.LTGRAY,
                ContextCompat.getColor(icon.getContext(), R.color.presence_available)}) {
            if (new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP).equals(icon.getColorFilter())) return colour;
        }
        return 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabsListTheDirectoryWithSectionLetters() throws Exception {
        MainActivity app = signIn();
        ContactsFragment contacts = contacts(app);
        TabLayout tabs = contacts.getView().findViewById(R.id.tablayout);
        // The Enterprise tab is selected by default.
        assertEquals(ENTERPRISE, tabs.getSelectedTabPosition());
        // The adapter holds exactly the Enterprise users stored in the database.
        assertEquals(CCBWDatabase.getInstance(app).detailsDao().countUsers("Enterprise"), count(contacts));
        // The default order is by last name, so the first rows run through last names in
        // alphabetical order.
        waitFor("the first rows", () -> rows(contacts).toString()
                .startsWith("[Karin Ahlgren +4520101004, Aksel Andersen +4520101003, Astrid Bach +4520101005, Anders Bak +4570101006"));
        // Section letters run from A to Z, with Å and Ø after Z.
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZÅØ", sections(contacts));
        // each tab label whole, on one line, on this 320 dp wide screen
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.TabView tab = tabs.getTabAt(i).view;
            for (int c = 0; c < tab.getChildCount(); c++) {
                // A TabView can hold children other than its label, so only TextViews are checked
                // for a single line.
                if (tab.getChildAt(c) instanceof TextView) assertEquals(1, ((TextView) tab.getChildAt(c)).getLineCount());
            }
        }

        tab(contacts, FAVOURITES);
        // No contact has been starred yet, so the favourites tab is empty.
        waitFor("no favourites", () -> count(contacts) == 0);
        tab(contacts, PHONE);
        // Without READ_CONTACTS the phone tab puts the not-permitted text in its empty view.
        assertEquals(app.getString(R.string.contact_fragment_phone_contacts_access_not_permitted),
                ((TextView) contacts.getView().findViewById(R.id.empty_view)).getText().toString());
        tab(contacts, ALL);
        // The All tab lists 65 rows, matching the directory count in the other tests.
        waitFor("all rows", () -> count(contacts) == 65);
    }

    static int count(ContactsFragment contacts) {
        return contacts.mRecyclerView.getAdapter().getItemCount();
    }

    /** The fast-scroll letters of the list, one per change. */
    static String sections(ContactsFragment contacts) {
        // The adapter is cast to the fast-scroll library's SectionedAdapter to read the section
        // name of each position.
        FastScrollRecyclerView.SectionedAdapter adapter = (FastScrollRecyclerView.SectionedAdapter) contacts.mRecyclerView.getAdapter();
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < count(contacts); i++) {
            String letter = adapter.getSectionName(i);
            // A letter is appended only when the string does not already end with it. For example,
            // names A, A, B, A give "ABA", so a letter coming back after another would show twice.
            if (letters.length() == 0 || !letters.toString().endsWith(letter)) letters.append(letter);
        }
        return letters.toString();
    }

    @Test
    public void searchNarrowsTheListPerKeyword() throws Exception {
        MainActivity app = signIn();
        ContactsFragment contacts = contacts(app);
        search(app, "sales");
        // A single keyword leaves 10 rows.
        waitFor("the sales department", () -> count(contacts) == 10);
        search(app, "sales an");
        // With two keywords a row must match both, so the ten rows narrow to two.
        waitFor("both keywords", () -> rows(contacts).toString().equals("[Aksel Andersen +4520101003, Anna Berg +4520101001]"));
        search(app, "karin.ahlgren@");
        // Part of an email address is searched as well as names.
        waitFor("the mail address", () -> rows(contacts).toString().equals("[Karin Ahlgren +4520101004]"));
        search(app, "");
        // An empty query restores all 65 rows.
        waitFor("every row", () -> count(contacts) == 65);
    }

    @Test
    public void sortOrderDialogReordersTheList() throws Exception {
        MainActivity app = signIn();
        ContactsFragment contacts = contacts(app);
        menuAction(app, R.id.action_sortorder);
        // The dialog opened by the sort order action is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 selects first name first, and the positive button applies it.
        shadowOf(dialog.getListView()).performItemClick(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("first names first", () -> rows(contacts).toString()
                .startsWith("[Aksel Andersen +4520101003, Anders Bak +4570101006, Anna Berg +4520101001, Astrid Bach +4520101005"));
        // The sections now follow first-name initials, a different set from the last names: here
        // there is no Q and no Å or Ø.
        assertEquals("ABCDEFGHIJKLMNOPRSTUVWXYZ", sections(contacts));
    }

    @Test
    public void refreshReloadsEveryDirectoryPage() throws Exception {
        MainActivity app = signIn();
        ContactsFragment contacts = contacts(app);
        // Clearing the Enterprise rows empties the list, since the page follows the database.
        CCBWDatabase.getInstance(app).detailsDao().clear("Enterprise");
        waitFor("an empty list", () -> count(contacts) == 0);
        menuAction(app, R.id.action_refresh);
        // Refresh fetches the directory again, and all 65 rows must come back, not just one page
        // of them.
        waitFor("the directory again", () -> count(contacts) == 65);
    }

    @Test
    public void rowOpensDetailsThatCallAndMail() throws Exception {
        MainActivity app = signIn();
        ContactsFragment contacts = contacts(app);
        row(contacts, "Karin Ahlgren").performClick();
        ContactDetailActivity detail = next(app, ContactDetailActivity.class);
        AbsListView list = detail.findViewById(android.R.id.list);
        // The presence row fills in later than the others, so the test waits for "Available"
        // before checking the rest.
        waitFor("the presence", () -> rowShowing(list, "Available") >= 0);
        for (String text : new String[]{"Karin Ahlgren", "Support", "+4520101004", "+4570101004", "1004", "Email"}) {
            assertTrue(text, rowShowing(list, text) >= 0);
        }
        for (String number : new String[]{"+4570101004", "+4520101004"}) {
            // Tapping a number places a call from USER, and the server's newest call address must
            // contain that number.
            tapRow(list, number);
            waitFor("the call to " + number, () -> CallsTest.call(USER) != null && CallsTest.call(USER).getString("address").contains(number));
            // The call is released and Calls must empty before the next number, so each tap starts
            // with no call up.
            control("POST", "release?user=" + USER);
            waitFor("the call to end", () -> Calls.getInstance().getCallCount() == 0);
            settle();
        }
        tapRow(list, "karin.ahlgren@");
        // The email row opens a mail app through ACTION_SENDTO with a mailto: URI.
        Intent mail = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:karin.ahlgren@nordlys.provider-a.example", mail.getDataString());
    }

    @Test
    public void starMakesFavouritesTheFavouritesTabShows() throws Exception {
        MainActivity app = signIn();
        ContactsFragment contacts = contacts(app);
        for (String name : new String[]{"Astrid Bach", "Anders Bak"}) {
            // action_favorite_off is the star shown while a contact is not a favourite; clicking
            // it makes the contact one.
            star(app, contacts, name, R.id.action_favorite_off);
        }
        tab(contacts, FAVOURITES);
        // Favourites keep the directory's last-name order.
        waitFor("two favourites", () -> rows(contacts).toString().equals("[Astrid Bach +4520101005, Anders Bak +4570101006]"));
        // action_favorite_on is the star of a favourite; clicking it removes the favourite.
        star(app, contacts, "Astrid Bach", R.id.action_favorite_on);
        waitFor("one favourite", () -> rows(contacts).toString().equals("[Anders Bak +4570101006]"));
    }

    /** Opens a row's details, taps the star and goes back. */
    static void star(MainActivity app, ContactsFragment contacts, String name, int star) {
        row(contacts, name).performClick();
        ContactDetailActivity detail = next(app, ContactDetailActivity.class);
        shadowOf(detail).clickMenuItem(star);
        // Finishing the detail screen and idling the looper brings the main screen back with the
        // list updated.
        detail.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneContactsFillThePhoneTab() throws Exception {
        MainActivity app = signIn();
        ContactsFragment contacts = contacts(app);
        ContentResolver resolver = app.getContentResolver();
        // Two contacts are written through the provider: one with a work number and an email, one
        // with a mobile number and no email.
        addPhoneContact(resolver, "Hansen Auto", "+4533123456", Phone.TYPE_WORK, "info@hansen-auto.example");
        addPhoneContact(resolver, "Tandlæge Vig", "+4598765432", Phone.TYPE_MOBILE, null);
        tab(contacts, PHONE);
        View button = contacts.getView().findViewById(R.id.contact_permission_button);
        // While READ_CONTACTS is missing, the phone tab offers a permission button.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        // Robolectric records the permission request but does not answer it. The grant is
        // therefore made in the shadow first, then the result is delivered by hand, so the app's
        // own check passes when it reads contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Phone contacts are listed by display name with their number.
        waitFor("the phone contacts", () -> rows(contacts).toString().equals("[Hansen Auto +4533123456, Tandlæge Vig +4598765432]"));
        row(contacts, "Hansen Auto").performClick();
        PhoneContactDetailActivity detail = next(app, PhoneContactDetailActivity.class);
        AbsListView list = detail.findViewById(android.R.id.list);
        waitFor("the numbers", () -> rowShowing(list, "+4533123456") >= 0 && rowShowing(list, "info@hansen-auto.example") >= 0);
        tapRow(list, "info@hansen-auto.example");
        assertEquals("mailto:info@hansen-auto.example", shadowOf(detail).getNextStartedActivity().getDataString());
        // A phone contact can be starred too, and it then shows in the favourites tab.
        shadowOf(detail).clickMenuItem(R.id.action_favorite_off);
        detail.finish();
        tab(contacts, FAVOURITES);
        waitFor("the favourite", () -> rows(contacts).toString().equals("[Hansen Auto +4533123456]"));
    }

    static void addPhoneContact(ContentResolver resolver, String name, String number, int type, String email) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 inserts the raw contact under a made-up account type and name.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.example.phone")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "phone").build());
        // withValueBackReference(RAW_CONTACT_ID, 0) fills in the id that operation 0 returns, so
        // every data row belongs to that one raw contact.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).withValue(Phone.TYPE, type).build());
        // A null email skips the email row, leaving only the name and number.
        if (email != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email).withValue(Email.TYPE, Email.TYPE_WORK).build());
        }
        // applyBatch runs the operations in order, which the back references depend on.
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    @Test
    public void rowsSubscribeAndEventsColourTheirDots() throws Exception {
        MainActivity app = signIn();
        ContactsFragment contacts = contacts(app);
        for (String id : new String[]{"karin.ahlgren", "aksel.andersen", "astrid.bach", "anders.bak"}) {
            // Each of the first four contacts listed must get a Basic Call subscription for its
            // user id, found as that exact JSON entry in the server's channels.
            waitFor(id + " subscribed", () -> state().getJSONArray("channels").toString()
                    .contains("{\"event\":\"Basic Call\",\"targetId\":\"" + id + "@nordlys.provider-a.example\"}"));
        }
        int available = ContextCompat.getColor(app, R.color.presence_available);
        // The dot takes the available colour while the user is on-hook, turns red during a call,
        // and turns red for Do Not Disturb as well.
        waitFor("Karin on-hook", () -> dot(contacts, "Karin Ahlgren") == available);
        control("POST", "call?user=karin.ahlgren@nordlys.provider-a.example&from=%2B4533123456");
        waitFor("Karin off-hook", () -> dot(contacts, "Karin Ahlgren") == Color.RED);
        control("POST", "release?user=karin.ahlgren@nordlys.provider-a.example");
        waitFor("Karin on-hook again", () -> dot(contacts, "Karin Ahlgren") == available);
        waitFor("Aksel available", () -> dot(contacts, "Aksel Andersen") == available);
        control("POST", "dnd?user=aksel.andersen@nordlys.provider-a.example&active=true");
        waitFor("Aksel in Do Not Disturb", () -> dot(contacts, "Aksel Andersen") == Color.RED);
    }

    @Test
    public void syncSwitchCopiesTheDirectoryIntoContacts() throws Exception {
        MainActivity app = signIn();
        contacts(app);
        // WRITE_CONTACTS is granted before the switch is turned on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        openPage(app, R.id.nav_settings);
        tapRow(page(app, SettingsFragment.class).getListView(), app.getString(R.string.service_app_settings));
        SettingPreferencesActivity settings = next(app, SettingPreferencesActivity.class);
        Switch sync = settings.findViewById(R.id.setting_sync_enterprise_contacts_switch);

        // Turning the switch on adds an account named USER of type "dk.ixrelin.scaleassistent" and
        // requests one sync for the Contacts authority.
        sync.performClick();
        Account account = new Account(USER, "dk.ixrelin.scaleassistent");
        assertEquals(account, AccountManager.get(app).getAccountsByType("dk.ixrelin.scaleassistent")[0]);
        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
        // Running that sync leaves one name row per directory user in the provider: 65 in all, and
        // one for a given name.
        runSync(account);
        assertEquals(65, synced(app, null));
        assertEquals(1, synced(app, "Karin Ahlgren"));
        Cursor settingsRow = app.getContentResolver().query(ContactsContract.Settings.CONTENT_URI, null,
                "account_type = ? AND account_name = ?", new String[]{account.type, account.name}, null);
        assertTrue(settingsRow.moveToFirst());
        // The account's settings row has UNGROUPED_VISIBLE set to 1, so contacts outside any group
        // are shown.
        assertEquals(1, settingsRow.getInt(settingsRow.getColumnIndex(ContactsContract.Settings.UNGROUPED_VISIBLE)));

        // Turning the switch off removes the account and the contacts it holds.
        sync.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AccountManager.get(app).getAccountsByType("dk.ixrelin.scaleassistent").length);
        assertEquals(0, synced(app, null));
    }

    /** Runs the requested sync as the platform's sync manager does: binds the adapter's service and starts it. */
    static void runSync(Account account) throws Exception {
        Intent bind = new Intent("android.content.SyncAdapter");
        // Binding with the SyncAdapter action returns the adapter's binder, which the sync is then
        // started through.
        IBinder binder = Robolectric.setupService(EnterpriseDirectoryLocalSyncService.class).onBind(bind);
        ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests = 0;
        // The one-element array lets the anonymous callback store the result, since a captured
        // local variable must be effectively final.
        SyncResult[] finished = new SyncResult[1];
        // The call is made under the system uid, as the platform's sync manager would be.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { finished[0] = result; }
        }, ContactsContract.AUTHORITY, account, new Bundle());
        // The sync runs asynchronously, so the test waits until onFinished delivers a result and
        // then requires it to hold no errors.
        waitFor("the sync", () -> finished[0] != null);
        assertFalse(finished[0].hasError());
    }

    /** How many of the app's own contacts (with the given name, or all) the Contacts provider holds. */
    static int synced(MainActivity app, String name) {
        // Counts Data rows of the app's account type with the StructuredName mimetype. data1 is
        // the column StructuredName.DISPLAY_NAME uses, so the optional clause matches one display
        // name.
        Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "account_type = ? AND mimetype = ?" + (name == null ? "" : " AND data1 = ?"),
                name == null ? new String[]{"dk.ixrelin.scaleassistent", StructuredName.CONTENT_ITEM_TYPE}
                        : new String[]{"dk.ixrelin.scaleassistent", StructuredName.CONTENT_ITEM_TYPE, name}, null);
        return c.getCount();
    }
}
