/*
 * Checks MessageStore against the emulator's in-memory record stores, which exist once the app has
 * been started. It covers the order that listRecordIds and loadMessages give in modes 0, 1 and 3.
 * It also checks that saveMessage rewrites a given id and adds a record on 0, and how a store past
 * 200 records is cut back.
 */
package mbridge.csms.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import mbridge.csms.api.CsmsMessage;
import mbridge.csms.ui.AppHarness;

public class MessageStoreTest {
    /** RMS needs the emulator: the MIDlet is started. */
    @BeforeClass
    public static void startApp() throws Exception {
        AppHarness.start(null);
    }

    /**
     * Saves under id (0 adds a record) with state 2, and returns the id that saveMessage reports.
     */
    private static int save(MessageStore store, int id, String content, long timestamp) {
        return store.saveMessage(new CsmsMessage(0, 1, "title", "0911111111", timestamp, content, 2), id);
    }

    @Test
    public void orderAndUpdateVersusInsert() {
        // Out-of-order stamps make the three modes differ; every store hands out ids 1 to 5 in
        // saving order.
        long[] stamps = {300, 100, 500, 200, 400};
        MessageStore[] stores = {new MessageStore("T_ORDER0", 0), new MessageStore("T_ORDER3", 3),
                new MessageStore("T_ORDER1", 1)};
        for (MessageStore store : stores) {
            for (int i = 0; i < stamps.length; i++) {
                assertEquals(i + 1, save(store, 0, "m" + (i + 1), stamps[i]));
            }
        }
        // Mode 0 lists ids newest first and mode 1 oldest first; mode 3 sorts by stamp, newest
        // first, so stamps 500, 400, 300, 200, 100 are ids 3, 5, 1, 4, 2.
        assertArrayEquals(new int[] {5, 4, 3, 2, 1}, stores[0].listRecordIds());
        assertArrayEquals(new int[] {3, 5, 1, 4, 2}, stores[1].listRecordIds());
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, stores[2].listRecordIds());
        assertEquals("m3", stores[1].loadMessages(null)[0].getContent());

        // an id > 0 rewrites that record; 0 adds one
        assertEquals(2, save(stores[0], 2, "changed", 900));
        // Record 2 now has the new content, stamp and state, and the count stays 5; a save with id
        // 0 then becomes record 6.
        CsmsMessage m = stores[0].loadMessage(2);
        assertEquals("changed", m.getContent());
        assertEquals(900, m.getTimestamp());
        assertEquals(2, m.getState());
        assertEquals(5, stores[0].listRecordIds().length);
        assertEquals(6, save(stores[0], 0, "changed", 900));
        assertEquals(6, stores[0].listRecordIds().length);
    }

    @Test
    public void trimmingPast200DropsTheOldestButNeverTheJustSaved() {
        long start = System.currentTimeMillis();
        // record id order: the lowest ids go
        MessageStore byId = new MessageStore("T_TRIM0", 0);
        // With rising stamps, each save past 200 drops the lowest ids, which leaves ids 202 down
        // to 3.
        for (int i = 1; i <= 202; i++) {
            save(byId, 0, "m" + i, i);
        }
        int[] ids = byId.listRecordIds();
        assertEquals(200, ids.length);
        assertEquals(202, ids[0]);
        assertEquals(3, ids[199]);

        // timestamp order, newer records with older stamps: the oldest stamps go
        MessageStore byTime = new MessageStore("T_TRIM3", 3);
        // Falling stamps make every new record sort last, so record 201 outlives the limit because
        // the just-saved record is never dropped.
        for (int i = 1; i <= 201; i++) {
            save(byTime, 0, "m" + i, 10000 - i);
        }
        // saved with the oldest stamp, it is last in the order: trimming stops there
        assertEquals(202, save(byTime, 0, "oldest", 1));
        assertEquals(202, byTime.listRecordIds().length);
        // Record 203 sorts first, so the cut reaches the tail: ids 202, 201 and 200 (stamps 1,
        // 9799, 9800) go, and 200 records remain.
        assertEquals(203, save(byTime, 0, "newest", 20000));
        ids = byTime.listRecordIds();
        assertEquals(200, ids.length);
        assertEquals(203, ids[0]);
        for (int gone : new int[] {200, 201, 202}) {
            assertFalse(Arrays.toString(ids), Arrays.stream(ids).anyMatch(id -> id == gone));
        }
        // All 403 saves, each with its trimming, must finish within five seconds.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
