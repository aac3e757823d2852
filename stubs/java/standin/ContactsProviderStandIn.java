// Stands in for the phone's own Contacts provider (authority com.android.contacts), which
// Robolectric lacks. It keeps raw contacts, data rows and settings in memory and answers
// the ContactsContract queries, inserts, deletes and batches that the app sends. Each raw contact
// is aggregated into a contact of its own. As on a phone, when an account is removed from the
// AccountManager its raw contacts and settings go with it. Register it with
// Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts").
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsProviderStandIn extends ContentProvider {

    private static final int RAW_CONTACTS = 1, DATA = 2, PHONES = 3, EMAILS = 4, CONTACTABLES = 5,
            CONTACTS = 6, CONTACT = 7, CONTACT_PHOTO = 8, PHONE_LOOKUP = 9, SETTINGS = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/contactables", CONTACTABLES);
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "settings", SETTINGS);
    }

    // Columns of each view, in the order a null projection returns them.
    private static final List<String> CONTACT_COLS = Arrays.asList("_id", "lookup", "display_name",
            "display_name_alt", "sort_key", "sort_key_alt", "name_raw_contact_id", "photo_id", "has_phone_number");
    private static final List<String> DATA_COLS = Arrays.asList("_id", "raw_contact_id", "contact_id",
            "account_type", "account_name", "mimetype", "data1", "data2", "data3", "data4", "data5", "data6",
            "data7", "data8", "data9", "data10", "data11", "data12", "data13", "data14", "data15",
            "lookup", "display_name", "display_name_alt", "sort_key", "sort_key_alt", "photo_id");
    private static final List<String> PHONE_LOOKUP_COLS = Arrays.asList("_id", "lookup", "display_name",
            "display_name_alt", "sort_key", "sort_key_alt", "name_raw_contact_id", "photo_id", "has_phone_number",
            "number", "type", "label");
    private static final List<String> RAW_COLS = Arrays.asList("_id", "contact_id", "account_type",
            "account_name", "deleted", "display_name", "display_name_alt", "sort_key", "sort_key_alt");
    private static final List<String> SETTINGS_COLS = Arrays.asList("account_name", "account_type",
            "ungrouped_visible");

    // Tables, keyed by _id in insertion order. One id counter serves all of them, so a contact's
    // id differs from its raw contact's id as on a phone.
    private final Map<Long, Map<String, Object>> rawContacts = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> data = new LinkedHashMap<>();
    private final List<Map<String, Object>> settings = new ArrayList<>();
    private long lastId;
    private Set<Account> accounts;

    @Override
    public boolean onCreate() {
        AccountManager.get(getContext()).addOnAccountsUpdatedListener(this::accountsUpdated, null, true);
        return true;
    }

    /** Drops what belonged to accounts that were there at the last update and are gone now. */
    private synchronized void accountsUpdated(Account[] now) {
        Set<Account> gone = accounts == null ? new HashSet<>() : new HashSet<>(accounts);
        accounts = new HashSet<>(Arrays.asList(now));
        gone.removeAll(accounts);
        for (Account a : gone) {
            for (Map<String, Object> raw : new ArrayList<>(rawContacts.values())) {
                if (a.type.equals(raw.get("account_type")) && a.name.equals(raw.get("account_name"))) {
                    deleteRawContact((Long) raw.get("_id"), true);
                }
            }
            settings.removeIf(r -> a.type.equals(r.get("account_type")) && a.name.equals(r.get("account_name")));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives a null type in this stub, whereas the Android Contacts provider reports
        // a MIME type for each URI it serves, such as the directory type for the contacts table.
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> rows;
        List<String> cols = DATA_COLS;
        switch (MATCHER.match(uri)) {
            case DATA:
                rows = dataView();
                break;
            case PHONES:
                rows = dataView(Phone.CONTENT_ITEM_TYPE);
                break;
            case EMAILS:
                rows = dataView(Email.CONTENT_ITEM_TYPE);
                break;
            case CONTACTABLES:
                // As on a phone: only phone numbers and email addresses are contactables.
                rows = dataView(Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE);
                break;
            case CONTACTS:
                rows = new ArrayList<>(contacts().values());
                cols = CONTACT_COLS;
                break;
            case CONTACT:
                rows = only(new ArrayList<>(contacts().values()), "_id", uri.getLastPathSegment());
                cols = CONTACT_COLS;
                break;
            case CONTACT_PHOTO:
                // The contact's photo row; Contacts.openContactPhotoInputStream reads its data15.
                rows = new ArrayList<>();
                for (Map<String, Object> row : only(dataView(Photo.CONTENT_ITEM_TYPE), "contact_id", uri.getPathSegments().get(1))) {
                    if (row.get("_id").equals(row.get("photo_id"))) rows.add(row);
                }
                break;
            case PHONE_LOOKUP:
                rows = phoneLookup(uri.getLastPathSegment());
                cols = PHONE_LOOKUP_COLS;
                break;
            case SETTINGS:
                rows = new ArrayList<>(settings);
                cols = SETTINGS_COLS;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        rows = select(rows, cols, selection, selectionArgs);
        if (sortOrder != null) {
            // Only the first word of sortOrder is taken as the column, with an optional DESC after
            // it. Further sort columns and any other clause are ignored. The Android provider
            // passes the whole ORDER BY to SQLite.
            String[] order = sortOrder.trim().split("\\s+");
            final String col = column(order[0], cols);
            final int sign = order.length > 1 && order[1].equalsIgnoreCase("DESC") ? -1 : 1;
            Collections.sort(rows, (x, y) -> sign * compare(x.get(col), y.get(col)));
        }
        String[] out = projection != null ? projection : cols.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(out);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[out.length];
            for (int i = 0; i < out.length; i++) {
                // A projection that names a column outside the lists above makes column() throw.
                // The Android views carry many more columns, such as starred on contacts.
                values[i] = row.get(column(out[i], cols));
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Map<String, Object> row = new HashMap<>();
        for (Map.Entry<String, Object> e : values.valueSet()) {
            Object v = e.getValue();
            // Stored as SQLite stores them: booleans become 1 or 0.
            row.put(e.getKey(), v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v);
        }
        long id = ++lastId;
        row.put("_id", id);
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                row.put("contact_id", ++lastId);
                row.put("deleted", 0);
                rawContacts.put(id, row);
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            case DATA:
                row.put("raw_contact_id", values.getAsLong("raw_contact_id"));
                data.put(id, row);
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            case SETTINGS:
                // One settings row per account: a second insert replaces the first.
                for (Iterator<Map<String, Object>> it = settings.iterator(); it.hasNext(); ) {
                    Map<String, Object> old = it.next();
                    if (String.valueOf(old.get("account_name")).equals(String.valueOf(row.get("account_name")))
                            && String.valueOf(old.get("account_type")).equals(String.valueOf(row.get("account_type")))) {
                        it.remove();
                    }
                }
                settings.add(row);
                return ContentUris.withAppendedId(ContactsContract.Settings.CONTENT_URI, id);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * With CALLER_IS_SYNCADAPTER=true rows are removed; otherwise raw contacts are only
     * marked deleted, which hides them from the contact and data views.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean syncAdapter = Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
        switch (MATCHER.match(uri)) {
            // Only the raw_contacts table can be deleted from in this stub. Any other URI throws.
            // The Android provider also deletes through other URIs, such as those for data rows
            // and contacts.
            case RAW_CONTACTS: {
                List<Map<String, Object>> rows = select(rawView(), RAW_COLS, selection, selectionArgs);
                for (String account : new String[]{"account_type", "account_name"}) {
                    if (uri.getQueryParameter(account) != null) {
                        rows = only(rows, account, uri.getQueryParameter(account));
                    }
                }
                for (Map<String, Object> row : rows) {
                    deleteRawContact((Long) row.get("_id"), syncAdapter);
                }
                return rows.size();
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws in this stub. The Android Contacts provider accepts updates to raw
        // contacts, data rows and settings.
        throw new UnsupportedOperationException("The app sends no updates to " + uri);
    }

    // A batch is applied as a whole before other callers see the rows, as in a transaction.
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return super.applyBatch(operations);
    }

    private void deleteRawContact(Long id, boolean syncAdapter) {
        if (syncAdapter) {
            rawContacts.remove(id);
            data.values().removeIf(d -> id.equals(d.get("raw_contact_id")));
        } else {
            rawContacts.get(id).put("deleted", 1);
        }
    }

    /**
     * One contact per raw contact that is not deleted, keyed by raw contact id. The names come
     * from the raw contact's first StructuredName row: its display name, or given, middle and
     * family name joined; the alternative name is "family, given" (a display name alone is split
     * at its last space).
     */
    private Map<Long, Map<String, Object>> contacts() {
        Map<Long, Map<String, Object>> contacts = new LinkedHashMap<>();
        for (Map<String, Object> raw : rawContacts.values()) {
            if (raw.get("deleted").equals(1)) continue;
            Map<String, Object> c = new HashMap<>();
            c.put("_id", raw.get("contact_id"));
            c.put("lookup", "0r" + raw.get("_id"));
            c.put("name_raw_contact_id", raw.get("_id"));
            c.put("has_phone_number", 0);
            contacts.put((Long) raw.get("_id"), c);
        }
        for (Map<String, Object> d : data.values()) {
            Map<String, Object> c = contacts.get(d.get("raw_contact_id"));
            if (c == null) continue;
            Object mimetype = d.get("mimetype");
            if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                c.put("has_phone_number", 1);
            } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype) && d.get("data15") != null && c.get("photo_id") == null) {
                c.put("photo_id", d.get("_id"));
            } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && !c.containsKey("display_name")) {
                String display = str(d.get("data1"));
                String given = join(str(d.get("data2")), str(d.get("data5")));
                String family = str(d.get("data3"));
                // A raw contact with no StructuredName row keeps a null display name here. The
                // Android provider instead falls back to other data of the contact, such as a
                // nickname, organisation, email address or phone number.
                if (display == null) {
                    display = join(given, family);
                } else if (given == null && family == null && display.lastIndexOf(' ') > 0) {
                    given = display.substring(0, display.lastIndexOf(' '));
                    family = display.substring(display.lastIndexOf(' ') + 1);
                }
                String alt = given != null && family != null ? family + ", " + given : display;
                c.put("display_name", display);
                c.put("display_name_alt", alt);
                c.put("sort_key", display);
                c.put("sort_key_alt", alt);
            }
        }
        return contacts;
    }

    private List<Map<String, Object>> rawView() {
        Map<Long, Map<String, Object>> contacts = contacts();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> raw : rawContacts.values()) {
            Map<String, Object> row = new HashMap<>();
            if (contacts.containsKey(raw.get("_id"))) row.putAll(contacts.get(raw.get("_id")));
            row.putAll(raw);
            rows.add(row);
        }
        return rows;
    }

    /** Data rows of visible raw contacts (of the given MIME types, if any), joined with their contact. */
    private List<Map<String, Object>> dataView(String... mimetypes) {
        Map<Long, Map<String, Object>> contacts = contacts();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> d : data.values()) {
            Map<String, Object> c = contacts.get(d.get("raw_contact_id"));
            if (c == null || (mimetypes.length > 0 && !Arrays.asList(mimetypes).contains(d.get("mimetype")))) continue;
            Map<String, Object> raw = rawContacts.get(d.get("raw_contact_id"));
            Map<String, Object> row = new HashMap<>(c);
            row.putAll(d);
            row.put("contact_id", raw.get("contact_id"));
            row.put("account_type", raw.get("account_type"));
            row.put("account_name", raw.get("account_name"));
            rows.add(row);
        }
        return rows;
    }

    /** One row per phone number that matches loosely, as the phone compares numbers. */
    private List<Map<String, Object>> phoneLookup(String number) {
        Map<Long, Map<String, Object>> contacts = contacts();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> d : data.values()) {
            Map<String, Object> c = contacts.get(d.get("raw_contact_id"));
            if (c != null && Phone.CONTENT_ITEM_TYPE.equals(d.get("mimetype"))
                    && PhoneNumberUtils.compare(str(d.get("data1")), number)) {
                Map<String, Object> row = new HashMap<>(c);
                row.put("number", d.get("data1"));
                row.put("type", d.get("data2"));
                row.put("label", d.get("data3"));
                rows.add(row);
            }
        }
        return rows;
    }

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:(<>|!=|=|\\(|\\)|,|\\?)|'((?:[^']|'')*)'|(-?\\d+)|(\\w+))");

    /**
     * Keeps the rows that match a selection of the forms the app sends: terms joined by AND, each
     * "column = value", "column != value" or "column IN (value, ...)", where a value is ?, a
     * quoted string or a number. As in SQL, a null column matches no term.
     */
    private static List<Map<String, Object>> select(List<Map<String, Object>> rows, List<String> cols, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) return rows;
        // Tokens; values (arguments, strings, numbers) are marked with a leading quote.
        List<String> t = new ArrayList<>();
        String s = selection.trim();
        Matcher m = TOKEN.matcher(s);
        int arg = 0;
        for (int pos = 0; pos < s.length(); pos = m.end()) {
            m.region(pos, s.length());
            if (!m.lookingAt()) throw new IllegalArgumentException("Unsupported selection: " + selection);
            if ("?".equals(m.group(1))) t.add("'" + args[arg++]);
            else if (m.group(1) != null) t.add(m.group(1));
            else if (m.group(2) != null) t.add("'" + m.group(2).replace("''", "'"));
            else if (m.group(3) != null) t.add("'" + m.group(3));
            else t.add(m.group(4));
        }
        // The Android provider hands the selection to SQLite, so any SQL expression works there.
        // Here anything outside these forms throws IllegalArgumentException. Each value is matched
        // by its string form, numbers included, so "05" does not match a stored 5.
        int i = 0;
        while (true) {
            String col = column(t.get(i++), cols);
            String op = t.get(i++).toUpperCase();
            Set<String> values = new HashSet<>();
            if (op.equals("IN") && t.get(i++).equals("(")) {
                do {
                    values.add(t.get(i++).substring(1));
                } while (t.get(i++).equals(","));
            } else if (op.equals("=") || op.equals("!=") || op.equals("<>")) {
                values.add(t.get(i++).substring(1));
            } else {
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
            boolean negate = op.equals("!=") || op.equals("<>");
            List<Map<String, Object>> kept = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                Object v = row.get(col);
                if (v != null && values.contains(String.valueOf(v)) != negate) kept.add(row);
            }
            rows = kept;
            if (i == t.size()) return rows;
            if (!t.get(i++).equalsIgnoreCase("AND")) throw new IllegalArgumentException("Unsupported selection: " + selection);
        }
    }

    private static List<Map<String, Object>> only(List<Map<String, Object>> rows, String col, String value) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (row.get(col) != null && String.valueOf(row.get(col)).equals(value)) kept.add(row);
        }
        return kept;
    }

    private static String column(String name, List<String> cols) {
        if (!cols.contains(name)) throw new IllegalArgumentException("no such column: " + name);
        return name;
    }

    // Nulls first, numbers by value, text without regard to case.
    private static int compare(Object x, Object y) {
        if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
        if (x instanceof Number && y instanceof Number) return Long.compare(((Number) x).longValue(), ((Number) y).longValue());
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(x), String.valueOf(y));
    }

    private static String str(Object v) {
        return v == null || String.valueOf(v).isEmpty() ? null : String.valueOf(v);
    }

    private static String join(String a, String b) {
        return a == null ? b : b == null ? a : a + " " + b;
    }
}
