/*
 * Keeps the user's chosen storage location in static fields that mirror the "_default_storage"
 * preferences. getPathIndex and getDefaultSDPath load lazily; the setters update memory first and
 * then persist. getListSDPath lists candidate roots with the internal files dir first.
 */
package miveren.hlibs.android.helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import miveren.hlibs.java.JSON;

import java.io.File;

import org.json.JSONArray;

public class StorageHelper {
    /**
     * An empty value doubles as "not loaded", so a saved empty path makes every call re-read
     * preferences.
     */
    private static String SDPath = "";
    /**
     * -1 marks not loaded; 0 is internal storage and k > 0 is read elsewhere as external dir k-1.
     */
    private static int path_index = -1;

    public static int getPathIndex(Context context) {
        if (path_index == -1) {
            SharedPreferences prefs = context.getSharedPreferences("_default_storage", Context.MODE_PRIVATE);
            if (prefs != null)
                path_index = prefs.getInt("_path_index", 0);
        }
        return path_index;
    }

    /**
     * Cuts the path at the first "/Android/" to get the volume root. For example,
     * "/storage/emulated/0/Android/data/x/files/" gives "/storage/emulated/0/". Without a saved
     * match, it scans the candidate list from the last entry back. It returns "" if no path
     * contains the marker.
     */
    public static String getSD(Context context) {
        String defaultPath = getDefaultSDPath(context);
        if (!"".equals(defaultPath) && defaultPath.contains("/Android/")) {
            String[] arr = defaultPath.split("\\/Android\\/");
            return arr[0] + "/";
        } else {
            JSONArray arrayStorage = StorageHelper.getListSDPath(context);
            for (int i = arrayStorage.length() - 1; i >= 0; i--) {
                String itemPath = JSON.getStringJA(arrayStorage, i);
                if (!"".equals(itemPath) && itemPath.contains("/Android/")) {
                    String[] arr = itemPath.split("\\/Android\\/");
                    return arr[0] + "/";
                }
            }
        }
        return "";
    }


    /**
     * Loading the path also refreshes path_index, so a later getPathIndex matches the same stored
     * choice.
     */
    public static String getDefaultSDPath(Context context) {
        if ("".equals(SDPath)) {
            SharedPreferences prefs = context.getSharedPreferences("_default_storage", Context.MODE_PRIVATE);
            if (prefs != null) {
                SDPath = prefs.getString("_path",  "");
                path_index = prefs.getInt("_path_index", 0);
            }
        }
        return SDPath;
    }

    /**
     * Returns the first non-null external files dir with a trailing slash, or "" when there is
     * none.
     */
    public static String getFirstSDPath(Context context) {
        File[] storageDirs = ContextCompat.getExternalFilesDirs(context, null);
        if (storageDirs != null) {
            for (File file : storageDirs) {
                if (file != null) {
                    try {
                        return Path.ensureDirectoryPath(file.getPath());
                    } catch (Exception ignored) {

                    }
                }
            }
        }
        return "";
    }

    /**
     * Entry 0 is the internal files dir without a trailing slash. Each external files dir whose
     * path differs from it, ignoring case, follows with a trailing slash. Null volumes are
     * skipped.
     */
    public static JSONArray getListSDPath(Context context) {
        JSONArray result = new JSONArray();
        File dataFolder = context.getFilesDir();
        result.put(dataFolder.getPath());
        File[] storageDirs = ContextCompat.getExternalFilesDirs(context, null);
        if (storageDirs != null) {
            for (File file : storageDirs) {
                if (file != null) {
                    try {
                        if (!dataFolder.getPath().toLowerCase().equals(file.getPath().toLowerCase())) {
                            result.put(Path.ensureDirectoryPath(file.getPath()));
                        }
                    } catch (Exception ignored) {

                    }
                }
            }
        }
        return result;
    }

    /**
     * Saves the path and index and updates both caches at once.
     */
    public static void setDefaultSDPath(Context context, String path, int idx) {
        SDPath = path;
        path_index = idx;
        SharedPreferences prefs = context.getSharedPreferences("_default_storage", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("_path", SDPath);
        edit.putInt("_path_index", idx);
        edit.apply();
    }

    /**
     * Points both caches and stored values at the internal files dir with index 0. apply writes
     * asynchronously, but the static fields already hold the new values.
     */
    public static void setDefaultToIntenal(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("_default_storage", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        SDPath = context.getFilesDir().getPath();
        path_index = 0;
        edit.putString("_path",  SDPath);
        edit.putInt("_path_index", path_index);
        edit.apply();
    }
}
