/*
 * Resolves and manages app storage folders based on the storage choice saved by StorageHelper. It
 * reads and writes small JSON and text files in them. The constructor fixes folderpath to the
 * saved default path, or to the internal files dir when none is saved. Database, backup and data
 * folders are built under that path and created on demand. Cache locations follow the saved path
 * index: 0 means internal storage and k > 0 means external cache dir k-1.
 */
package miveren.hlibs.android.helper;

import android.content.Context;

import androidx.core.content.ContextCompat;

import miveren.hlibs.java.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareStorage {
    private static final int REQUEST_WRITE_STORAGE = 9282;
    private Context context;
    private String folderpath;


    /**
     * Reads folderpath/filename.json in one read call into a buffer sized from the file length. It
     * decodes the bytes with the platform charset. Returns "" when the file does not exist.
     */
    public String load(String filename) {
        File file = new File(folderpath, filename + ".json");
        if (file.exists()) {
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                if (fin != null)
                    fin.read(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fin != null)
                        fin.close();
                } catch (IOException e) {
                }
            }

            return new String(bytes);
        } else
            return "";
    }

    /**
     * Writes data.toString() to folderpath/filename.json, replacing any previous content. Open and
     * write errors are swallowed.
     */
    public void saveRef(String filename, JSONObject data) {
        File file = new File(folderpath, filename + ".json");
        if (!file.exists())
            file.delete();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
        }
        if (fos != null) {
            try {
                fos.write(data.toString().getBytes());
            } catch (IOException e) {
            } finally {
                try {
                    fos.close();
                } catch (IOException exception) {
                }
            }
        }
    }

    /**
     * Parses the text from load, "" when the file is absent, with the project's JSON helper.
     */
    public JSONObject loadRef(String filename) {
        return JSON.getJO(load(filename));
    }

    public JSONArray loadRefArray(String filename) {
        return JSON.getJA(load(filename));
    }

    /**
     * Caches the resolved database base path, including its trailing slash. "" means not resolved
     * yet.
     */
    private String localDbPath = "";
    /**
     * Simple concatenation, so name should not start with "/".
     */
    public String getDbPath(String name) {
        return getDbFolder() + name;
    }


    /**
     * Resolves once and then reuses localDbPath. With index 0 it uses the app's data dir;
     * otherwise it uses the saved default path. After adding a trailing slash, it creates the
     * "databases/" subfolder and returns it.
     */
    public String getDbFolder() {
        if (!"".equals(localDbPath)) return localDbPath;
        if (StorageHelper.getPathIndex(context) == 0) {
            localDbPath = ContextCompat.getDataDir(context).getPath();
        } else {
            localDbPath = StorageHelper.getDefaultSDPath(context);
        }
        if (!localDbPath.endsWith("/")) {
            localDbPath = localDbPath + "/";
        }
        ensureFolderExist(localDbPath + "databases/");
        return localDbPath + "databases/";
    }

    /**
     * Creates the backup subfolder under folderpath if needed and returns its path.
     */
    public String getBackupFolder() {
        ensureFolderExist(getFiles("backup/"));
        return getFiles("backup/");
    }

    public ShareStorage(Context context) {
        this.context = context;
        String storagePath = StorageHelper.getDefaultSDPath(context);
        // An empty saved path means no choice was stored, so internal files storage is used.
        if ("".equals(storagePath)) {
            folderpath = context.getFilesDir().getPath();
        } else {
            folderpath = storagePath;
        }
    }

    public String getFiles() {
        return folderpath + "/";
    }
    /**
     * Avoids a doubled slash when folderpath already ends with one.
     */
    public String getFiles(String path) {
        if (folderpath.endsWith("/")) {
            return folderpath + path;
        } else
            return folderpath + "/" + path;
    }

    public String getDataFolder() {
        ensureFolderExist(folderpath + "/data/");
        return folderpath + "/data/";
    }

    public String getDataFolder(String path) {
        ensureFolderExist(folderpath + "/data/");
        return folderpath + "/data/" + path;
    }

    /**
     * With a positive saved index, uses external cache dir index-1. Any exception, such as a
     * missing volume making the index out of range, falls back to the internal cache dir. The
     * result always ends in a slash before path is appended.
     */
    public String getCache(String path) {
        int idx= StorageHelper.getPathIndex(context);
        if (idx> 0) {
            File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
            try {
                return Path.ensureDirectoryPath(externalCacheDirs[StorageHelper.getPathIndex(context) - 1].getPath()) + path;
            } catch (Exception ignored) {
                return Path.ensureDirectoryPath(new android.content.ContextWrapper(context).getCacheDir().getPath()) + path;
            }

        } else {
            return Path.ensureDirectoryPath(new android.content.ContextWrapper(context).getCacheDir().getPath()) + path;
        }
    }

    public Boolean checkFile(String path) {
        return checkCacheFile(path);
    }

    /**
     * Checks existence under the cache location from getCache, not under folderpath; folderpath is
     * only tested for null.
     */
    public Boolean checkCacheFile(String path) {
        if (folderpath != null) {
            File cache = new File(getCache(path));
            return cache.exists();
        } else return false;
    }

    /**
     * mkdirs also creates missing parent folders. A null path does nothing.
     */
    public static void ensureFolderExist(String path) {
        if (path == null) return;
        File folderpath = new File(path);
        if (!folderpath.exists())
            folderpath.mkdirs();
    }

    /**
     * Static counterpart of load for an arbitrary path: a single read into a file-length buffer,
     * platform charset, "" when missing.
     */
    public static String readText(String path) {
        File file = new File(path);
        if (file.exists()) {
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                if (fin != null)
                    fin.read(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fin != null)
                        fin.close();
                } catch (IOException e) {
                }
            }

            return new String(bytes);
        } else
            return "";
    }

    /**
     * Static counterpart of saveRef for an arbitrary path, using the platform charset and ignoring
     * write errors.
     */
    public static void writeText(String path, String str) {
        File file = new File(path);
        if (!file.exists())
            file.delete();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
        }
        if (fos != null) {
            try {
                fos.write(str.getBytes());
            } catch (IOException e) {
            } finally {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    /**
     * Deletes only the direct entries of the cache folder. File.delete removes a directory only
     * when it is empty, so subfolders that still hold files remain.
     */
    public void cleanCache() {
        File cacheDir = new File(getCacheFolder());
        File[] files = cacheDir.listFiles();
        for (File file : files) {
            try {
                file.delete();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Uses the same index rule as getCache, but with no fallback. An index beyond the external
     * cache dirs throws here.
     */
    public String getCacheFolder() {
        if (StorageHelper.getPathIndex(context) == 0) {
            return Path.ensureDirectoryPath(context.getCacheDir().getPath());
        } else {
            return Path.ensureDirectoryPath(ContextCompat.getExternalCacheDirs(context)[StorageHelper.getPathIndex(context) - 1].getPath());
        }
    }
}
