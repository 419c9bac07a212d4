/*
 * Stands in for the call log and contacts providers with an in-memory SQLite database that the
 * tests fill and then query through the app. `install` registers one instance under both
 * authorities and grants the chosen permissions. `query` checks the matching permission before it
 * serves call rows, phone lookups or a contact's photo. `call`, `contact` and `standardLog` insert
 * rows, and `seconds` sums durations directly from the table to give expected values. `dayStart`
 * and `dayEnd` give local day bounds, and `settle` and `awaitAppThreads` poll thread stacks to
 * wait for the app's background work.
 */
package com.jalvovan.fonebalance.usage;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Calendar;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's call log (authority call_log) and contacts (com.android.contacts: phone_lookup, a
 * contact's photo) for the call screens' tests, kept in an in-memory SQLite database. Like the
 * device's providers, it refuses readers without READ_CALL_LOG / READ_CONTACTS.
 */
public class CallLogFixture extends ContentProvider {

    public static final String ALICE = "+15551230001", BOB = "+919876543210", CAROL_NO_CONTACT = "5550009999",
            DAVE = "+442079460000", EVE = "5557778888";

    /**
     * Created by `onCreate`, which Robolectric's `setupContentProvider` calls, so it exists before
     * any insert or query.
     */
    private SQLiteDatabase db;

    /** Registers the provider and grants the permissions the user allows on the device. */
    public static CallLogFixture install(String... granted) {
        CallLogFixture provider = Robolectric.setupContentProvider(CallLogFixture.class, CallLog.AUTHORITY);
        // The same instance also answers the contacts authority, so contacts and calls share one
        // database.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return provider;
    }

    public static CallLogFixture installAllowed() {
        return install(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
    }

    /**
     * Several numbers, incoming and outgoing, over several days. Today: Alice out 600 + in 300,
     * Bob in 240, Carol out 120, Dave out 60, a missed call from Eve (total 1320, out 780, in 540);
     * yesterday: Alice in 1200, Eve out 1800; 3 days ago: Bob out 420; 9 days ago: Carol in 60,
     * Dave in 3600. Alice has a photo; Carol is no contact.
     */
    public CallLogFixture standardLog() {
        // Contact numbers are formatted differently from the call numbers. Lookups match them only
        // because `query` compares numbers with PhoneNumberUtils.
        contact(1, "Alice", "+1 555-123-0001", true);
        contact(2, "Bob", "+91 98765 43210", false);
        contact(3, "Dave", "+44 20 7946 0000", false);
        contact(4, "Eve", "555-777-8888", false);
        call(ALICE, 0, CallLog.Calls.OUTGOING_TYPE, 600);
        call(ALICE, 0, CallLog.Calls.INCOMING_TYPE, 300);
        call(BOB, 0, CallLog.Calls.INCOMING_TYPE, 240);
        call(CAROL_NO_CONTACT, 0, CallLog.Calls.OUTGOING_TYPE, 120);
        call(DAVE, 0, CallLog.Calls.OUTGOING_TYPE, 60);
        call(EVE, 0, CallLog.Calls.MISSED_TYPE, 0);
        call(ALICE, 1, CallLog.Calls.INCOMING_TYPE, 1200);
        call(EVE, 1, CallLog.Calls.OUTGOING_TYPE, 1800);
        call(BOB, 3, CallLog.Calls.OUTGOING_TYPE, 420);
        call(CAROL_NO_CONTACT, 9, CallLog.Calls.INCOMING_TYPE, 60);
        call(DAVE, 9, CallLog.Calls.INCOMING_TYPE, 3600);
        return this;
    }

    /** A call daysAgo days before today, a few minutes after midnight. */
    public void call(String number, int daysAgo, int type, int seconds) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        // Each call is stamped one minute later than the last within its day: with 3 rows already
        // stored, the next call is at 00:04. The modulo keeps the offset within an hour, however
        // many rows exist.
        v.put(CallLog.Calls.DATE, dayStart(daysAgo).getTime() + 60000L * (1 + rowCount()));
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DURATION, seconds);
        db.insert("calls", null, v);
    }

    private long rowCount() {
        return android.database.DatabaseUtils.queryNumEntries(db, "calls") % 60;
    }

    public void contact(long id, String name, String number, boolean withPhoto) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("display_name", name);
        v.put("number", number);
        // Stores an 8×8 ARGB image encoded as PNG as the contact's photo blob.
        if (withPhoto) {
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            v.put("photo", png.toByteArray());
        }
        db.insert("contacts", null, v);
    }

    /** Seconds of calls of that type (null: incoming and outgoing) dated from..to inclusive. */
    public long seconds(Date from, Date to, Integer type) {
        // Types 1 and 2 are CallLog's incoming and outgoing constants, so missed calls are never
        // counted when no type is given.
        String where = type == null ? "type IN (1, 2)" : "type = " + type;
        // TOTAL yields 0 rather than null when no row matches, and BETWEEN includes both ends.
        // With the standard log, today's incoming and outgoing give 600 + 300 + 240 + 120 + 60 =
        // 1320.
        Cursor c = db.rawQuery("SELECT TOTAL(duration) FROM calls WHERE " + where + " AND date BETWEEN ? AND ?",
                new String[]{"" + from.getTime(), "" + to.getTime()});
        c.moveToFirst();
        long s = c.getLong(0);
        c.close();
        return s;
    }

    /**
     * Local midnight of today moved back by whole calendar days, so a daylight-saving change does
     * not shift the result off midnight.
     */
    public static Date dayStart(int daysAgo) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, -daysAgo);
        return cal.getTime();
    }

    public static Date dayEnd(int daysAgo) {
        // One millisecond before the start of the following day, the last instant of that day. For
        // `daysAgo` 0 it is one millisecond before tomorrow's midnight.
        return new Date(dayStart(daysAgo - 1).getTime() - 1);
    }

    /**
     * Lets the app's worker threads finish and runs what they posted to the main thread: waits
     * (at most 10 s) until no thread other than main is running the app's code or just starting.
     */
    public static void settle() {
        // Gives up after 10 s, settling and returning even if threads are still running.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass runs tasks posted to the main thread, which can themselves start new
            // worker threads. That is why the check repeats.
            shadowOf(Looper.getMainLooper()).idle();
            if (!appThreadRunning() || System.currentTimeMillis() > end) {
                // one frame on, so views laid out anew (lists, charts) are drawn
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                // After the final 20 ms step, newly laid-out lists and charts have had one frame
                // to draw.
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Waits (at most 10 s) for the app's worker threads without running what they post, so the
     * posted results are applied only by the next settle.
     */
    public static void awaitAppThreads() throws InterruptedException {
        // At most 1000 polls of 10 ms, about 10 s, and the main looper is never run.
        for (int i = 0; i < 1000 && appThreadRunning(); i++) {
            Thread.sleep(10);
        }
    }

    private static boolean appThreadRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // The main looper thread and dead threads are never counted as app work.
            if (e.getKey() == Looper.getMainLooper().getThread() || !e.getKey().isAlive()) continue;
            // a new Thread(runnable) that has started but is not running yet
            if (e.getValue().length == 0 && e.getKey().getName().startsWith("Thread-")) return true;
            // Any frame in a class under the app's package counts as running app code, including
            // this fixture's own package.
            for (StackTraceElement el : e.getValue()) {
                if (el.getClassName().startsWith("com.jalvovan.fonebalance.")) return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database that lasts as long as this provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT, photo BLOB)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Call-log queries pass the caller's projection, selection, arguments and sort order
        // straight to the calls table.
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            enforce(Manifest.permission.READ_CALL_LOG);
            return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }
        enforce(Manifest.permission.READ_CONTACTS);
        java.util.List<String> path = uri.getPathSegments();
        // For phone_lookup, the second path segment is the number. Every contact is scanned and
        // each one whose number PhoneNumberUtils considers equal adds a row. The `_ID` column
        // receives the contact id, and every other requested column receives the display name.
        if ("phone_lookup".equals(path.get(0))) {
            MatrixCursor result = new MatrixCursor(projection);
            Cursor c = db.query("contacts", new String[]{"_id", "display_name", "number"}, null, null, null, null, "_id");
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(c.getString(2), path.get(1))) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        row[i] = projection[i].equals(ContactsContract.Contacts._ID) ? c.getLong(0) : c.getString(1);
                    }
                    result.addRow(row);
                }
            }
            c.close();
            return result;
        }
        // contacts/<id>/photo
        return db.query("contacts", new String[]{"photo AS " + ContactsContract.CommonDataKinds.Photo.PHOTO},
                "_id = ?", new String[]{path.get(1)}, null, null, null);
    }

    private void enforce(String permission) {
        // Throws SecurityException when the permission was not granted through `install`, so tests
        // can cover the denied path.
        if (getContext().checkCallingOrSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + permission);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Data enters only through `call` and `contact`; writes through the resolver are rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
