package com.norvoza.msgsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLite store for synced messages. Every public method is synchronized on this instance, so one
 * shared Db serializes reads and writes across threads.
 */
public class Db extends SQLiteOpenHelper {
    private static final String DB = "msgsync.db";
    private static final int VER = 1;

    public Db(Context c) { super(c, DB, null, VER); }

    @Override public void onCreate(SQLiteDatabase d) {
        // A seq of -1 marks a message with no assigned sequence yet. Status is either 'pending'
        // (still to send) or 'done'.
        d.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, type TEXT, dir TEXT, source TEXT, body TEXT, ts INTEGER, seq INTEGER DEFAULT -1, fromDevice TEXT, fromLabel TEXT, status TEXT DEFAULT 'pending')");
        d.execSQL("CREATE INDEX idx_seq ON messages(seq)");
        d.execSQL("CREATE INDEX idx_status ON messages(status)");
    }

    /**
     * Any version bump drops every stored message rather than migrating it.
     */
    @Override public void onUpgrade(SQLiteDatabase d, int o, int n) { d.execSQL("DROP TABLE IF EXISTS messages"); onCreate(d); }

    private static Msg fromCursor(Cursor c) {
        Msg m = new Msg();
        m.id = c.getString(c.getColumnIndexOrThrow("id"));
        m.type = c.getString(c.getColumnIndexOrThrow("type"));
        m.dir = c.getString(c.getColumnIndexOrThrow("dir"));
        m.source = c.getString(c.getColumnIndexOrThrow("source"));
        m.body = c.getString(c.getColumnIndexOrThrow("body"));
        m.ts = c.getLong(c.getColumnIndexOrThrow("ts"));
        m.seq = c.getLong(c.getColumnIndexOrThrow("seq"));
        m.fromDevice = c.getString(c.getColumnIndexOrThrow("fromDevice"));
        m.fromLabel = c.getString(c.getColumnIndexOrThrow("fromLabel"));
        return m;
    }

    public synchronized boolean insert(Msg m, boolean pending) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("id", m.id); v.put("type", m.type); v.put("dir", m.dir);
        v.put("source", m.source); v.put("body", m.body); v.put("ts", m.ts);
        v.put("seq", m.seq);
        // A null device or label is stored as "", so rows read back never carry null for these two
        // columns.
        v.put("fromDevice", m.fromDevice == null ? "" : m.fromDevice);
        v.put("fromLabel", m.fromLabel == null ? "" : m.fromLabel);
        v.put("status", pending ? "pending" : "done");
        // CONFLICT_IGNORE leaves an existing row with the same id untouched. False therefore means
        // the id was already present, or the insert failed.
        return d.insertWithOnConflict("messages", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public synchronized void markDone(List<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        SQLiteDatabase d = getWritableDatabase();
        for (String id : ids) {
            ContentValues v = new ContentValues();
            v.put("status", "done");
            d.update("messages", v, "id=?", new String[]{id});
        }
    }

    /**
     * Getting a seq also counts as finished, so the row leaves pending().
     */
    public synchronized void updateSeq(String id, long seq) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("seq", seq); v.put("status", "done");
        d.update("messages", v, "id=?", new String[]{id});
    }

    /**
     * Oldest first by ts, capped at limit rows.
     */
    public synchronized List<Msg> pending(int limit) {
        List<Msg> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM messages WHERE status='pending' ORDER BY ts ASC LIMIT ?", new String[]{String.valueOf(limit)});
        while (c.moveToNext()) out.add(fromCursor(c));
        c.close();
        return out;
    }

    public synchronized int count() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages", null);
        int n = 0; if (c.moveToFirst()) n = c.getInt(0); c.close(); return n;
    }

    public synchronized int pendingCount() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages WHERE status='pending'", null);
        int n = 0; if (c.moveToFirst()) n = c.getInt(0); c.close(); return n;
    }

    public synchronized List<Msg> recent(int limit) {
        List<Msg> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM messages ORDER BY ts DESC LIMIT ?", new String[]{String.valueOf(limit)});
        while (c.moveToNext()) out.add(fromCursor(c));
        c.close();
        return out;
    }

    public synchronized long maxSeq() {
        // Rows still at -1 are left out of the maximum.
        Cursor c = getReadableDatabase().rawQuery("SELECT MAX(seq) FROM messages WHERE seq>=0", null);
        long n = 0; if (c.moveToFirst()) n = c.getLong(0); c.close(); return n;
    }

    /** Store remote messages; dedupe by id. Returns newly-added batch. */
    public synchronized List<Msg> insertRemote(JSONArray arr) {
        List<Msg> added = new ArrayList<>();
        if (arr == null) return added;
        for (int i = 0; i < arr.length(); i++) {
            // A malformed entry is skipped and the rest of the batch is still stored.
            try {
                JSONObject o = arr.getJSONObject(i);
                Msg m = new Msg();
                m.id = o.optString("id"); m.type = o.optString("type");
                // A missing dir defaults to "in" and a missing seq to -1. The other missing
                // strings become "" through optString.
                m.dir = o.optString("dir", "in"); m.source = o.optString("source");
                m.body = o.optString("body"); m.ts = o.optLong("ts");
                m.seq = o.optLong("seq", -1);
                m.fromDevice = o.optString("fromDevice");
                m.fromLabel = o.optString("fromLabel");
                // Entries without an id can't be deduplicated, so they are dropped.
                if (m.id.isEmpty()) continue;
                // Remote rows are stored as done so pending() never sends them back. Duplicates
                // are not added to the returned list.
                if (insert(m, false)) added.add(m);
            } catch (Exception ignored) {}
        }
        return added;
    }

    public synchronized void clear() { getWritableDatabase().execSQL("DELETE FROM messages"); }
}
