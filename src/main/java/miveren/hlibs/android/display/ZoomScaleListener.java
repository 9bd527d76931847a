package miveren.hlibs.android.display;

import android.view.ScaleGestureDetector;

/**
 * Applies pinch zoom to a ZoomableImageView, keeping saveScale within minScale and maxScale.
 */
public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ZoomableImageView zoomView;

    public ZoomScaleListener(ZoomableImageView zoomableImageView) {
        this.zoomView = zoomableImageView;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        this.zoomView.mode = 2;
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        // The step actually applied is recomputed when clamped; for example saveScale 2.5, max 3
        // and factor 1.5 apply 3 / 2.5 = 1.2.
        float mScaleFactor = detector.getScaleFactor();
        float fp = this.zoomView.saveScale;
        ZoomableImageView zoomableImageView = this.zoomView;
        zoomableImageView.saveScale *= mScaleFactor;
        float max;
        if (zoomableImageView.saveScale > zoomableImageView.maxScale) {
            zoomableImageView.saveScale = zoomableImageView.maxScale;
            max = zoomableImageView.maxScale / fp;
        } else {
            max = mScaleFactor;
            if (zoomableImageView.saveScale < zoomableImageView.minScale) {
                zoomableImageView.saveScale = zoomableImageView.minScale;
                max = zoomableImageView.minScale / fp;
            }
        }
        float mScaleFactor2 = max;
        ZoomableImageView zoomableImageView2 = this.zoomView;
        // How far the image may move left or up at this scale, less the empty margin around the
        // fitted image.
        zoomableImageView2.rightBound = (zoomableImageView2.viewWidth * zoomableImageView2.saveScale) - zoomableImageView2.viewWidth - (zoomableImageView2.redundantXSpace * 2.0f * zoomableImageView2.saveScale);
        ZoomableImageView zoomableImageView3 = this.zoomView;
        zoomableImageView3.bottomBound = (zoomableImageView3.viewHeight * zoomableImageView3.saveScale) - zoomableImageView3.viewHeight - (zoomableImageView3.redundantYSpace * 2.0f * zoomableImageView3.saveScale);
        ZoomableImageView zoomableImageView4 = this.zoomView;
        // While the scaled image does not fill the view in one dimension, zoom centres on the view
        // instead of the fingers.
        if (zoomableImageView4.origWidth * zoomableImageView4.saveScale <= zoomableImageView4.viewWidth || zoomableImageView4.origHeight * zoomableImageView4.saveScale <= zoomableImageView4.viewHeight) {
            zoomableImageView4.matrix.postScale(mScaleFactor2, mScaleFactor2, zoomableImageView4.viewWidth / 2, zoomableImageView4.viewHeight / 2);
            // Only zooming out can leave the image past its bounds, so translation is corrected
            // only then.
            if (mScaleFactor2 < 1.0f) {
                zoomableImageView4.matrix.getValues(zoomableImageView4.matrixValues);
                float x = zoomableImageView4.matrixValues[2];
                float y = zoomableImageView4.matrixValues[5];
                if (mScaleFactor2 < 1.0f) {
                    float scaleWidth = (float) Math.round(zoomableImageView4.origWidth * zoomableImageView4.saveScale);
                    if (scaleWidth < zoomableImageView4.viewWidth) {
                        if (y < (-zoomableImageView4.bottomBound)) {
                            zoomableImageView4.matrix.postTranslate(0.0f, -(zoomableImageView4.bottomBound + y));
                        } else if (y > 0.0f) {
                            zoomableImageView4.matrix.postTranslate(0.0f, -y);
                        }
                    } else {
                        if (x < (-zoomableImageView4.rightBound)) {
                            zoomableImageView4.matrix.postTranslate(-(zoomableImageView4.rightBound + x), 0.0f);
                        } else if (x > 0.0f) {
                            zoomableImageView4.matrix.postTranslate(-x, 0.0f);
                        }
                    }
                } 
            }
        } else {
            // Once the image fills the view, zoom follows the focus point and both axes are pulled
            // back inside the bounds when shrinking.
            zoomableImageView4.matrix.postScale(mScaleFactor2, mScaleFactor2, detector.getFocusX(), detector.getFocusY());
            zoomableImageView4.matrix.getValues(zoomableImageView4.matrixValues);
            float x2 = zoomableImageView4.matrixValues[2];
            float y2 = zoomableImageView4.matrixValues[5];
            if (mScaleFactor2 < 1.0f) {
                if (x2 < (-zoomableImageView4.rightBound)) {
                    zoomableImageView4.matrix.postTranslate(-(zoomableImageView4.rightBound + x2), 0.0f);
                } else if (x2 > 0.0f) {
                    zoomableImageView4.matrix.postTranslate(-x2, 0.0f);
                }
                if (y2 < (-zoomableImageView4.bottomBound)) {
                    zoomableImageView4.matrix.postTranslate(0.0f, -(zoomableImageView4.bottomBound + y2));
                } else if (y2 > 0.0f) {
                    zoomableImageView4.matrix.postTranslate(0.0f, -y2);
                }
            }
        }
        return true;
    }
}
