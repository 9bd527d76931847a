/*
 * Exercises DbTable, which builds SQLite tables from plain classes' public fields and maps rows to
 * and from their instances. Note is the row class the main test inserts, reads, lists, updates and
 * removes. Own is a DbTable subclass that is itself the row it stores. The last test points the
 * store at a path that cannot be opened. DbTable keeps one static database connection, so reset
 * closes and clears it and forgets the chosen storage both before and after each test.
 */
package miveren.hlibs.android.database;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.helper.StorageTest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbTableTest {
    public static class Note {
        public int _id;
        public String title;
        public int user_id;
        /**
         * Boxed on purpose: a row inserted without it still reads back as false.
         */
        public Boolean lit;
        public long at;
        public boolean shown;
    }

    public static class Own extends DbTable {
        /**
         * Row id 1 is what Remove by "_id" matches after the helper inserts itself.
         */
        public int _id = 1;
        public Own(Context c) { super(c, Collections.singletonList(Own.class), getDbPath(c, "own.db"), 1); }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Class<?>> tables = Collections.singletonList(Note.class);

    @Before
    @After
    public void reset() throws Exception {
        if (DbTable.database != null) DbTable.database.close();
        DbTable.database = null; // one connection per process: each test opens its own file
        StorageTest.forgetStorage();
    }

    private static Note note(int id, String title, int user) {
        Note n = new Note();
        n._id = id;
        n.title = title;
        n.user_id = user;
        return n;
    }

    @Test
    public void tableFromClassTakesRowsInAndOut() {
        DbTable db = DbTable.createInstant(ctx, tables, "notes.db", 1);
        // createInstant places the file under databases in the app's data folder.
        assertEquals(ctx.getDataDir() + "/databases/notes.db", db.getDb().getPath());
        // Only the indexes named index__id and index_user_id are queried, and both must exist.
        assertEquals(2, db.getDb().rawQuery("SELECT name FROM sqlite_master WHERE type='index'"
                + " AND name IN ('index__id','index_user_id')", null).getCount());

        // Insert returns the new row id; both notes pass _id 0 and get 1 and 2.
        assertEquals(1, db.Insert(note(0, "first", 7)));
        Note second = note(0, "second", 8);
        second.lit = true;
        second.at = 1767225600000L;
        second.shown = true;
        assertEquals(2, db.Insert(second));
        // Get returns one row as an object, or null when none matches.
        Note got = (Note) db.Get(Note.class, "_id=?", new String[]{"2"});
        assertEquals("second", got.title);
        assertEquals(8, got.user_id);
        assertEquals(true, got.lit);
        assertEquals(1767225600000L, got.at);
        assertTrue(got.shown);
        assertNull(db.Get(Note.class, "_id=9"));
        List<Object> listed = db.getList(Note.class, null, null, "_id");
        assertEquals("first", ((Note) listed.get(0)).title);
        // The first note never set lit, yet it lists as false.
        assertEquals(false, ((Note) listed.get(0)).lit);
        assertEquals(true, ((Note) listed.get(1)).lit);
        assertEquals(1767225600000L, ((Note) listed.get(1)).at);
        assertTrue(((Note) listed.get(1)).shown && !((Note) listed.get(0)).shown);
        assertTrue(db.Check(Note.class, "user_id=7"));
        assertFalse(db.Check(Note.class, "user_id=?", new String[]{"9"}));

        // Update by object matches on _id and returns the number of changed rows.
        assertEquals(1, db.Update(note(1, "renamed", 7)));
        assertEquals("renamed", ((Note) db.Get(Note.class, "_id=1")).title);
        ContentValues v = new ContentValues();
        v.put("title", "again");
        assertEquals(1, db.Update(Note.class, v, "user_id=8"));
        assertEquals(1, db.getList(Note.class, "title=?", new String[]{"again"}).size());

        String[] noKey = {"key"};
        // A key column the table lacks changes and removes nothing, returning 0 instead of
        // throwing.
        assertEquals(0, db.Update(note(1, "lost", 7), noKey));
        assertEquals(0, db.Remove(note(1, "", 0), noKey));
        assertEquals(1, db.Remove(note(1, "", 0)));
        db.execSQL("INSERT INTO Note(title) VALUES(?)", new String[]{"sql"});
        db.execSQL("NOT SQL AT ALL"); // printed, not thrown
        // Two rows remain: note 2, renamed "again", and the row inserted by SQL.
        assertEquals(2, db.getCursor(Note.class, null).getCount());
        // An empty where clause removes every row and returns their count, here 2.
        assertEquals(2, db.RawRemove("Note", ""));
        assertEquals(0, db.getList(Note.class).size());
    }

    @Test
    public void helperRemovesItsOwnRowByKeyNames() {
        Own own = new Own(ctx);
        // The helper inserts its own field values, so its row has _id 1.
        own.Insert(null, new String[0]);
        assertEquals(1, own.Remove(new String[]{"_id"}));
    }

    @Test
    public void unopenablePathWarnsAndFallsBackToInternal() throws Exception {
        // A plain file used as a parent folder makes the database path impossible to create.
        File notAFolder = new File(ctx.getFilesDir(), "plain");
        notAFolder.createNewFile();
        // A non-default storage choice, so the reset to internal storage can be seen.
        StorageHelper.setDefaultSDPath(ctx, "/gone/", 1);

        DbTable.createExtenalInstant(ctx, tables, notAFolder + "/sub/db", 1);
        // The warning toast is posted to the main looper, so the looper is drained before reading
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DbTable.database);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("could not be opened"));
        // The fallback resets the storage index to 0 and the path to the internal files folder.
        assertEquals(0, StorageHelper.getPathIndex(ctx));
        assertEquals(ctx.getFilesDir().getPath(), StorageHelper.getDefaultSDPath(ctx));
    }
}
