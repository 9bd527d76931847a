/*
 * Appends a trailing "/" when missing, so "a/b" becomes "a/b/". Null and "" pass through
 * unchanged.
 */
package miveren.hlibs.android.helper;

public class Path {

    public static String ensureDirectoryPath(String path) {
        if (path == null) return null;
        if ("".equals(path)) return "";
        return path + (!path.endsWith("/")? '/' : "");
    }

}
