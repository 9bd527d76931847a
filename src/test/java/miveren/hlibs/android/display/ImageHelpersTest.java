/*
 * Covers ImageHelpers' base64 encoding and file loading, and cached downloads from an ImageHost
 * serving on 127.0.0.1. reset runs before and after every test, clearing storage and repainting
 * the shared bitmap red, and png() compresses that bitmap into the bytes the host serves. The
 * download test counts the host's requests to prove that the second load of a URL is served from
 * ShareStorage's cache. It also shows that OnlineCacheImageView sets its drawable after fetching a
 * new URL.
 */
package miveren.hlibs.android.display;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;

import imagehost.ImageHost;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageTest;
import miveren.hlibs.java.Lang;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.*;
import java.util.concurrent.*;

/** ImageHelpers and OnlineCacheImageView, downloading from a stand-in host on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ImageHelpersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * 8 by 4, so checks on width and on height tell the two sides apart.
     */
    private final Bitmap red = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);

    @Before
    @After
    public void reset() throws Exception {
        StorageTest.forgetStorage();
        red.eraseColor(Color.RED);
    }

    private byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void encodesToBase64AndLoadsFromFile() throws Exception {
        byte[] bytes = Base64.decode(ImageHelpers.encodeToBase64(red, Bitmap.CompressFormat.PNG, 100), Base64.DEFAULT);
        // Pixel (7, 3) is the bottom-right corner of the 8 by 4 bitmap.
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(7, 3));
        String path = ctx.getFilesDir() + "/p.png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(png());
        }
        assertEquals(8, ImageHelpers.loadBitmap(path).getWidth());
        // A path with no file behind it gives null.
        assertNull(ImageHelpers.loadBitmap(path + ".none"));
    }

    @Test
    public void downloadsOnceThenServesFromCache() throws Exception {
        try (ImageHost host = new ImageHost(png())) {
            ShareStorage storage = new ShareStorage(ctx);
            String url = host.url("/pic.png");
            BlockingQueue<Bitmap> got = new ArrayBlockingQueue<>(2);
            // The bitmap comes back through the callback, so the queue's poll waits up to 10
            // seconds for it.
            ImageHelpers.loadBitmap(got::add, url, storage);
            assertEquals(8, got.poll(10, TimeUnit.SECONDS).getWidth());
            // The cache file is named by Lang.getLatin8bitFileName of the URL.
            assertTrue(storage.checkCacheFile(Lang.getLatin8bitFileName(url)));
            ImageHelpers.loadBitmap(got::add, url, storage);
            assertEquals(4, got.poll(10, TimeUnit.SECONDS).getHeight());
            // One request in all, so the second load of this URL was served from the cache.
            assertEquals(1, host.requests.get());

            OnlineCacheImageView view = new OnlineCacheImageView(ctx);
            view.setUrl(host.url("/other.png"));
            // Polls for up to 10 seconds, idling the main looper each time so a drawable posted
            // from the download thread gets applied.
            for (long end = System.currentTimeMillis() + 10_000; view.getDrawable() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(4, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
            // The view's new URL costs exactly one more request.
            assertEquals(2, host.requests.get());
        }
    }
}
