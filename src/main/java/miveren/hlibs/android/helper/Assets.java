/*
 * Reads whole inputs into memory: app assets, a caller-supplied stream or a file path. Each reader
 * returns an empty result instead of throwing when reading fails. The byte and text readers copy
 * through a 1024-byte buffer into a growable array; the file reader goes line by line.
 */
package miveren.hlibs.android.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Assets {
    /**
     * Opens the named asset, copies it in 1024-byte chunks until read returns -1, and returns the
     * bytes. A missing asset or read error gives a zero-length array, so callers cannot tell a
     * failure from an empty asset.
     */
    public static byte[] readAssetByte(Context context, String filepath) {
        try (InputStream is = context.getAssets().open(filepath)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Same chunked copy as readAssetByte, but the bytes are decoded as UTF-8. Returns "" on
     * IOException.
     */
    public static String readAssetText(Context context, String filepath) {
        try (InputStream is = context.getAssets().open(filepath)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
    /**
     * Reads the stream to its end and decodes it as UTF-8. It leaves the stream open, so closing
     * it is the caller's job.
     */
    public static String readInputStream(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Reads with the platform default charset and appends "\n" after every line, the last one
     * included. For example, "a\r\nb" becomes "a\nb\n". A missing file or any exception yields "".
     */
    public static String readStringFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line;
                StringBuilder returnBuilder = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    returnBuilder.append(line).append("\n");
                }
                br.close();
                return returnBuilder.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }
}
