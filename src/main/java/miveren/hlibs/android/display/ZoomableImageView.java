package miveren.hlibs.android.display;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with pinch zoom and panning. The picture is fitted and centred on each measure;
 * ZoomTouchListener and ZoomScaleListener then move it through the shared fields below.
 */
public class ZoomableImageView extends AppCompatImageView {
    /**
     * 0 idle, 1 one-finger drag, 2 pinch.
     */
    public int mode = 0;
    /**
     * Zoom relative to the fitted picture, 1 at fit; onMeasure resets it.
     */
    public float saveScale = 1.0f;
    public float minScale = 1.0f;
    public float maxScale = 3.0f;
    /**
     * At saveScale 1 these equal minus twice the margin; see onMeasure for numbers.
     */
    public float rightBound;
    public float bottomBound;
    public float viewWidth;
    public float viewHeight;
    /**
     * Empty margin left and right (X) or above and below (Y) the fitted picture at scale 1.
     */
    public float redundantXSpace;
    public float redundantYSpace;
    /**
     * Size of the fitted picture at scale 1.
     */
    public float origWidth;
    public float origHeight;
    public Matrix matrix = new Matrix();
    public float[] matrixValues = new float[9];
    public PointF last = new PointF();
    public PointF start = new PointF();
    public ScaleGestureDetector scaleDetector;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
        setImageMatrix(matrix);
        // MATRIX is required; other scale types ignore the image matrix.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new ZoomTouchListener(this));
    }

    /**
     * Fits the picture inside the view keeping its aspect ratio, centres it and resets the zoom to
     * scale 1. With no picture only the view size is taken.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec's size is taken as the view size whatever its mode.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        Drawable drawable = getDrawable();
        // No picture, or one with no intrinsic size such as a colour drawable, leaves the matrix
        // as it was.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
        float bmWidth = drawable.getIntrinsicWidth();
        float bmHeight = drawable.getIntrinsicHeight();
        // The smaller ratio makes both sides fit: view 1000x800 and picture 500x500 give 1.6.
        float scale = Math.min(viewWidth / bmWidth, viewHeight / bmHeight);
        matrix.setScale(scale, scale);
        saveScale = 1.0f;
        // In that example 100 px on each side horizontally and 0 vertically.
        redundantXSpace = (viewWidth - scale * bmWidth) / 2.0f;
        redundantYSpace = (viewHeight - scale * bmHeight) / 2.0f;
        matrix.postTranslate(redundantXSpace, redundantYSpace);
        // The scaled picture size, 800x800 in the example.
        origWidth = viewWidth - 2.0f * redundantXSpace;
        origHeight = viewHeight - 2.0f * redundantYSpace;
        // With saveScale 1 this is -2 times the margin: -200 and 0 in the example.
        rightBound = viewWidth * saveScale - viewWidth - 2.0f * redundantXSpace * saveScale;
        bottomBound = viewHeight * saveScale - viewHeight - 2.0f * redundantYSpace * saveScale;
        setImageMatrix(matrix);
    }
}
