package com.norvoza.msgsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Db db = ((App) app).db;

    @Test public void insertIgnoresADuplicateIdAndPendingIsOldestFirst() {
        Msg late = Msg.create("sms", "out", "a", "late", 3000);
        Msg early = Msg.create("sms", "out", "a", "early", 1000);
        assertTrue(db.insert(late, true));
        assertTrue(db.insert(early, true));
        assertFalse(db.insert(late, true));
        List<Msg> p = db.pending(1);
        assertEquals(1, p.size());
        assertEquals("early", p.get(0).body);

        db.markDone(Arrays.asList(early.id));
        db.updateSeq(late.id, 7);
        assertEquals(0, db.pendingCount());
        assertEquals(7, db.maxSeq());
    }

    @Test public void insertRemoteAddsOnlyNewEntriesWithAnId() throws Exception {
        JSONArray arr = new JSONArray()
                .put(new JSONObject().put("id", "r1").put("type", "sms").put("body", "x").put("seq", 4))
                .put(new JSONObject().put("type", "sms").put("body", "no id"))
                .put(new JSONObject().put("id", "r1").put("body", "again"));
        List<Msg> added = db.insertRemote(arr);
        assertEquals(1, added.size());
        assertEquals("in", added.get(0).dir);
        assertEquals(1, db.count());
        assertEquals(0, db.pendingCount());
        assertEquals(4, db.maxSeq());
    }
}
