/*
 * An image view that shows a picture from a URL. It loads through the cached loader and posts the
 * result to the main looper, because the loader calls back on a worker thread.
 */
package miveren.hlibs.android.display;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import miveren.hlibs.android.helper.ShareStorage;

public class OnlineCacheImageView extends AppCompatImageView {

    public OnlineCacheImageView(Context context) {
        super(context);
    }

    public OnlineCacheImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineCacheImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUrl(String url) {
        // A failed load posts null, which clears the image.
        ImageHelpers.loadBitmap((bitmap -> new Handler(Looper.getMainLooper()).post(() -> setImageBitmap(bitmap))),
                url, new ShareStorage(getContext()));
    }
}
