/*
 * Runs the notification DAO against the app's real database inside one task on a worker thread.
 * The task clears the store, inserts rows and refuses a duplicate uid. It then looks rows up by
 * the ids the store assigned and deletes one row, then the unimportant rows, then all rows. note
 * builds rows that differ only in uid and importance. uids turns results into a sorted list so
 * checks do not depend on row order. offMainThread runs the body, waits for it and rethrows
 * whatever it threw.
 */
package com.zalroria.antigoo.Dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import com.zalroria.antigoo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The notification store through the app's own database, off the main thread as Room demands. */
@RunWith(RobolectricTestRunner.class)
public class NotifyDataDaoTest {
    @Test
    public void storeInsertsListsLoadsAndDeletes() throws Throwable {
        NotifyDataDao dao = App.Companion.getDb().notifyDataDao();
        offMainThread(() -> {
            dao.deleteAll();
            // Deleting from an empty store is harmless.
            dao.delete(note("a", 1));
            // These calls on an already empty store must also complete without error before any
            // row exists.
            dao.deleteUnimportant();
            dao.deleteAll();
            assertEquals(0, dao.getAll().size());

            dao.insertAll(note("a", 1), note("b", 0));
            dao.insert(note("c", 0));
            dao.insert(note("d", 1));
            try {
                // Row a is already stored, so this insert must fail with a constraint error; any
                // other exception type escapes the catch and fails the test.
                dao.insert(note("a", 0));
                fail("a second row with uid a was stored");
            } catch (SQLiteConstraintException refused) {
            }
            // The store gives each note its own id.
            Map<String, NotifyData> byUid = new HashMap<>();
            for (NotifyData n : dao.getAll()) byUid.put(n.getUid(), n);
            assertEquals(new HashSet<>(Arrays.asList("a", "b", "c", "d")), byUid.keySet());
            // Ids are read back from the stored rows rather than assumed, so the test holds
            // whatever numbering the store uses.
            int a = byUid.get("a").getId(), b = byUid.get("b").getId(), d = byUid.get("d").getId();
            assertEquals(Arrays.asList("a"), uids(dao.loadAllByIds(new int[]{a})));
            assertEquals(Arrays.asList("b", "d"), uids(dao.loadAllByIds(new int[]{b, d})));

            dao.delete(byUid.get("b"));
            assertEquals(Arrays.asList("a", "c", "d"), uids(dao.getAll()));
            // After b is gone, only c still has important 0, so a and d (important 1) are the rows
            // that survive.
            dao.deleteUnimportant();
            assertEquals(Arrays.asList("a", "d"), uids(dao.getAll()));
            dao.deleteAll();
            assertEquals(0, dao.getAll().size());
        });
    }

    private static NotifyData note(String uid, int important) {
        // Only uid and important vary per call; every other field is fixed or null.
        return new NotifyData(uid, "title " + uid, "text", "app", "action", null, important, null);
    }

    private static List<String> uids(List<NotifyData> notes) {
        List<String> uids = new ArrayList<>();
        for (NotifyData n : notes) uids.add(n.getUid());
        // Sorting makes comparisons independent of the order the store returns rows in.
        Collections.sort(uids);
        return uids;
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void offMainThread(Work work) throws Throwable {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // Returning null makes the lambda a Callable, which may throw checked exceptions,
            // unlike a Runnable.
            worker.submit(() -> {
                work.run();
                return null;
            }).get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // ExecutionException wraps what the body threw; unwrapping it reports the original
            // assertion failure or database error instead of the wrapper.
            throw e.getCause();
        } finally {
            // shutdownNow ends the worker thread even when get timed out after 30 seconds.
            worker.shutdownNow();
        }
    }
}
