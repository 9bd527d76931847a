/*
 * Bitmap helpers that Base64-encode a compressed bitmap, decode a local file at once, and load a
 * URL through a disk cache. The loader turns the URL into a cache file name and checks storage for
 * it. If the file is cached, it is decoded; otherwise the image is downloaded, decoded, written to
 * the cache as PNG and then delivered. Both paths run on a new thread and pass the result to the
 * callback on that thread.
 */
package miveren.hlibs.android.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.java.A;
import miveren.hlibs.java.Lang;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageHelpers {
    /**
     * Sent as the User-Agent header on every download.
     */
    private static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3; en-us; LG-P930 Build/GRJ90) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        // NO_WRAP keeps the encoded output on a single line.
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns null only when the file cannot be opened; the stream is closed after decoding.
     */
    public static Bitmap loadBitmap(String path) {
        File bitmapFile = new File(path);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(bitmapFile);
        } catch (FileNotFoundException e) {
            return null;
        }
        // decodeStream yields null for data it cannot decode.
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {
            fis.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Calls callback on a background thread, from the cache file when present, otherwise after
     * downloading and caching it.
     */
    public static void loadBitmap(A<Bitmap> callback, String url, ShareStorage storage) {
        // The cache file name comes from the URL, and checkFile picks the branch below.
        String filename = Lang.getLatin8bitFileName(url);
        String cachepath = storage.getCache(filename);
        if (storage.checkFile(filename)) {
            new Thread(() -> {
                // The callback runs on this worker thread, so callers must post back to the UI
                // thread before touching views.
                Bitmap bitmap = BitmapFactory.decodeFile(cachepath, new BitmapFactory.Options());
                callback.a(bitmap);
            }).start();
        } else {
            new Thread(() -> {
                try {
                    URL imageUrl = new URL(url);
                    HttpURLConnection urlConnection = null;
                    try {
                        urlConnection = (HttpURLConnection) imageUrl.openConnection();
                    } catch (IOException e) {
                    }
                    // A failed openConnection leaves this null, and the resulting exception ends
                    // in the outer catch.
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setRequestProperty("User-Agent", USER_AGENT);
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    // Redirects are followed within the same protocol.
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.connect();
                    InputStream inputStream = urlConnection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                    File file = new File(cachepath);
                    try (FileOutputStream streams = new FileOutputStream(file)) {
                        // PNG is lossless, so the quality value is ignored. A null bitmap throws
                        // here; the catch absorbs it, and null still reaches the callback.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 60, streams);
                        streams.flush();
                        streams.close();
                    } catch (Exception ex) {
                    }
                    // A failed decode passes null to callback.
                    callback.a(bitmap);
                    // Disconnect runs only after the callback returns. If the callback throws,
                    // disconnect is skipped and the catch calls the callback a second time, with
                    // null.
                    urlConnection.disconnect();
                } catch (Exception e) {
                    // A failed download passes null too, so callers learn of it.
                    callback.a(null);
                }
            }).start();
        }
    }
}
