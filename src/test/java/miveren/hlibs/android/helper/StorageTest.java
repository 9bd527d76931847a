/*
 * Exercises the storage helpers under Robolectric against the app's own files, cache, data and
 * external folders. StorageHelper holds its chosen path and index in static fields, so
 * forgetStorage clears them by reflection before and after every test, and again after each
 * setDefaultSDPath call, making the next ShareStorage reread the saved choice as a new process
 * would. The tests cover JSON save and load, folder names and their creation, the cache, MD5,
 * size, free space and size formatting, recursive delete, and reading assets and text files.
 */
package miveren.hlibs.android.helper;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;

/** ShareStorage, StorageHelper, Storages and Assets on the app's own folders. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** StorageHelper keeps the choice for the whole process: forget it, as a restart does. */
    public static void forgetStorage() throws Exception {
        // The fields are looked up by name at run time, so renaming SDPath or path_index in
        // StorageHelper fails here with NoSuchFieldException rather than at compile time.
        Field path = StorageHelper.class.getDeclaredField("SDPath"), index = StorageHelper.class.getDeclaredField("path_index");
        path.setAccessible(true);
        index.setAccessible(true);
        // Both fields are static, which is why null is passed as the target object.
        path.set(null, "");
        index.set(null, -1);
    }

    /**
     * Resetting on both sides keeps one test's static choice out of the next, whatever order the
     * tests run in.
     */
    @Before
    @After
    public void reset() throws Exception {
        forgetStorage();
    }

    @Test
    public void shareStorageSavesJsonAndKeepsFoldersAndCache() throws Exception {
        ShareStorage storage = new ShareStorage(ctx); // nothing chosen: the app's files folder
        storage.saveRef("conf", new JSONObject().put("n", 3));
        // A second instance reads what the first saved, so saveRef reaches disk and is not only
        // held in memory.
        assertEquals(3, new ShareStorage(ctx).loadRef("conf").getInt("n"));
        // An unknown name loads as an empty object, not null and not an exception.
        assertEquals(0, storage.loadRef("missing").length());

        String files = ctx.getFilesDir().getPath();
        assertEquals(files + "/x.apk", storage.getFiles("x.apk"));
        assertEquals(files + "/data/d.json", storage.getDataFolder("d.json"));
        assertEquals(files + "/backup/", storage.getBackupFolder());
        // getBackupFolder creates the folder as well as returning its path with a trailing slash.
        assertTrue(new File(files, "backup").isDirectory());
        assertEquals(ctx.getDataDir() + "/databases/", storage.getDbFolder());
        assertTrue(new File(ctx.getDataDir(), "databases").isDirectory());
        // Checks that nothing was created at the files path joined to "databases" without a
        // separator.
        assertFalse(new File(files + "databases").exists());

        String cached = storage.getCache("img.png");
        assertEquals(new File(ctx.getCacheDir(), "img.png").getPath(), cached);
        ShareStorage.writeText(cached, "px");
        // checkFile finds the bare name in the cache folder that getCache pointed at.
        assertTrue(storage.checkFile("img.png"));
        assertEquals("px", ShareStorage.readText(cached));
        storage.cleanCache();
        assertFalse(storage.checkCacheFile("img.png"));

        // A chosen external storage has its own cache; an index with no such storage falls back.
        StorageHelper.setDefaultSDPath(ctx, "/ext/", 1);
        // Index 1 with an external volume present sends the cache to the first external cache dir;
        // the cache follows the index, not the "/ext/" path passed in.
        forgetStorage();
        assertEquals(new File(ctx.getExternalCacheDirs()[0], "c").getPath(), new ShareStorage(ctx).getCache("c"));
        StorageHelper.setDefaultSDPath(ctx, "/nowhere/", 5);
        forgetStorage();
        // Index 5 has no matching storage, so the cache falls back to the internal cache dir.
        assertEquals(new File(ctx.getCacheDir(), "c").getPath(), new ShareStorage(ctx).getCache("c"));
    }

    @Test
    public void storageHelperKeepsDefaultPathAndIndex() throws Exception {
        assertEquals("", StorageHelper.getDefaultSDPath(ctx));
        assertEquals(0, StorageHelper.getPathIndex(ctx));
        String ext = ctx.getExternalFilesDirs(null)[0].getPath() + "/";
        assertEquals(ext, StorageHelper.getListSDPath(ctx).getString(1));
        assertEquals(ext, StorageHelper.getFirstSDPath(ctx));
        // getSD cuts the external files path at "/Android/" and keeps the volume root with a
        // trailing slash.
        String volume = ext.split("/Android/")[0] + "/";
        assertEquals(volume, StorageHelper.getSD(ctx));

        StorageHelper.setDefaultSDPath(ctx, ext, 1);
        forgetStorage();
        assertEquals(ext, StorageHelper.getDefaultSDPath(ctx));
        assertEquals(1, StorageHelper.getPathIndex(ctx));
        // The chosen path already ends in a slash, so file names are appended to it directly.
        assertEquals(ext + "f", new ShareStorage(ctx).getFiles("f"));
        assertEquals(ext + "backup/", new ShareStorage(ctx).getBackupFolder());

        // Takes effect without forgetStorage, and reports the files dir without a trailing slash
        // and index 0.
        StorageHelper.setDefaultToIntenal(ctx);
        assertEquals(0, StorageHelper.getPathIndex(ctx));
        assertEquals(ctx.getFilesDir().getPath(), StorageHelper.getDefaultSDPath(ctx));
    }

    @Test
    public void storagesDigestSizeAndDelete() {
        File dir = new File(ctx.getFilesDir(), "tree/sub");
        dir.mkdirs();
        File f = new File(dir, "a.txt");
        ShareStorage.writeText(f.getPath(), "hello");
        // The expected value is an uppercase hex digest of the five bytes written; an empty
        // expected value does not match.
        assertTrue(Storages.checkMD5("5D41402ABC4B2A76B9719D911017C592", f));
        assertFalse(Storages.checkMD5("", f));
        assertNull(Storages.calculateMD5(new File(dir, "none")));

        ShareStorage.writeText(dir + "/b.bin", new String(new char[4096]));
        // getDirectorySize walks the whole tree and counts in units of the 4096 block size passed
        // in, so the total is a multiple of 4096 rather than the bytes written.
        assertEquals(4096 + 8192, Storages.getDirectorySize(dir.getParentFile(), 4096));
        ShadowStatFs.registerStats(dir, 100, 20, 10);
        // ShadowStatFs reports 10 available blocks, and available size is those blocks times the
        // 4096 block size.
        assertEquals(10 * 4096L, Storages.getAvailableSize(dir));
        assertEquals("500", Storages.formatSize(500));
        // Below 1024 no unit is added; 1234567 / 1024 = 1205.6 shows as "1,205KB", truncated and
        // grouped; 20971520 is exactly 20 x 1024 x 1024.
        assertEquals("1,205KB", Storages.formatSize(1234567));
        assertEquals("20MB", Storages.formatSize(20971520));

        // Takes a path string and removes the tree folder with everything under it.
        Storages.deleteRescure(dir.getParent());
        assertFalse(dir.getParentFile().exists());
    }

    @Test
    public void assetsReadTextBytesAndFiles() {
        assertTrue(Assets.readAssetText(ctx, "change.txt").startsWith("Changes"));
        assertEquals(0, Assets.readAssetByte(ctx, "missing.txt").length);
        String path = ctx.getFilesDir() + "/l.txt";
        ShareStorage.writeText(path, "a\nb");
        // readStringFile ends every line with a newline, so "a\nb" comes back with one at the end;
        // a missing file reads as empty.
        assertEquals("a\nb\n", Assets.readStringFile(path));
        assertEquals("", Assets.readStringFile(path + ".none"));
    }
}
