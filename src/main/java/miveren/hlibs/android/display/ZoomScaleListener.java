/*
 * Applies pinch gestures to a zoomable image view by changing its shared matrix and scale fields
 * directly. Each step clamps the accumulated scale between the view's min and max and recomputes
 * the pan bounds. It then scales about the view centre while the image fits the view on either
 * axis, or about the pinch focus otherwise. When zooming out, it translates the image back inside
 * the bounds.
 */
package miveren.hlibs.android.display;

import android.graphics.Matrix;
import android.view.ScaleGestureDetector;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ZoomableImageView zoomView;

    public ZoomScaleListener(ZoomableImageView zoomableImageView) {
        this.zoomView = zoomableImageView;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Mode 2 lets the touch listener's move handling pan during a pinch, even at minimum
        // scale.
        this.zoomView.mode = 2;
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        float mScaleFactor = detector.getScaleFactor();
        float previousScale = this.zoomView.saveScale;
        ZoomableImageView zoomableImageView = this.zoomView;
        zoomableImageView.saveScale *= mScaleFactor;
        float appliedFactor;
        // On a clamp, the applied factor is the ratio that lands exactly on the limit: with scale
        // 2.5, max 3 and factor 1.5, saveScale becomes 3 and the matrix scales by 3 / 2.5 = 1.2.
        if (zoomableImageView.saveScale > zoomableImageView.maxScale) {
            zoomableImageView.saveScale = zoomableImageView.maxScale;
            appliedFactor = zoomableImageView.maxScale / previousScale;
        } else {
            appliedFactor = mScaleFactor;
            if (zoomableImageView.saveScale < zoomableImageView.minScale) {
                zoomableImageView.saveScale = zoomableImageView.minScale;
                appliedFactor = zoomableImageView.minScale / previousScale;
            }
        }
        // The bounds are how far the translation may go negative: with viewWidth 1000, scale 2 and
        // redundantXSpace 50, rightBound is 2000 - 1000 - 200 = 800.
        zoomableImageView.rightBound = (zoomableImageView.viewWidth * zoomableImageView.saveScale) - zoomableImageView.viewWidth - (zoomableImageView.redundantXSpace * 2.0f * zoomableImageView.saveScale);
        zoomableImageView.bottomBound = (zoomableImageView.viewHeight * zoomableImageView.saveScale) - zoomableImageView.viewHeight - (zoomableImageView.redundantYSpace * 2.0f * zoomableImageView.saveScale);
        if (zoomableImageView.origWidth * zoomableImageView.saveScale <= zoomableImageView.viewWidth || zoomableImageView.origHeight * zoomableImageView.saveScale <= zoomableImageView.viewHeight) {
            zoomableImageView.matrix.postScale(appliedFactor, appliedFactor, zoomableImageView.viewWidth / 2, zoomableImageView.viewHeight / 2);
            // Only zooming out can push the image past an edge, so corrections run only for
            // factors below one. In this fitted branch a single axis is corrected: the vertical
            // axis when the scaled width is narrower than the view, otherwise the horizontal one.
            if (appliedFactor < 1.0f) {
                zoomableImageView.matrix.getValues(zoomableImageView.matrixValues);
                float x = zoomableImageView.matrixValues[Matrix.MTRANS_X];
                float y = zoomableImageView.matrixValues[Matrix.MTRANS_Y];
                if (appliedFactor < 1.0f) {
                    float scaleWidth = (float) Math.round(zoomableImageView.origWidth * zoomableImageView.saveScale);
                    if (scaleWidth < zoomableImageView.viewWidth) {
                        if (y < (-zoomableImageView.bottomBound)) {
                            zoomableImageView.matrix.postTranslate(0.0f, -(zoomableImageView.bottomBound + y));
                        } else if (y > 0.0f) {
                            zoomableImageView.matrix.postTranslate(0.0f, -y);
                        }
                    } else {
                        if (x < (-zoomableImageView.rightBound)) {
                            zoomableImageView.matrix.postTranslate(-(zoomableImageView.rightBound + x), 0.0f);
                        } else if (x > 0.0f) {
                            zoomableImageView.matrix.postTranslate(-x, 0.0f);
                        }
                    }
                } 
            }
        } else {
            zoomableImageView.matrix.postScale(appliedFactor, appliedFactor, detector.getFocusX(), detector.getFocusY());
            zoomableImageView.matrix.getValues(zoomableImageView.matrixValues);
            float x2 = zoomableImageView.matrixValues[Matrix.MTRANS_X];
            float y2 = zoomableImageView.matrixValues[Matrix.MTRANS_Y];
            // Each axis is pulled back so its translation stays between minus its bound and zero.
            if (appliedFactor < 1.0f) {
                if (x2 < (-zoomableImageView.rightBound)) {
                    zoomableImageView.matrix.postTranslate(-(zoomableImageView.rightBound + x2), 0.0f);
                } else if (x2 > 0.0f) {
                    zoomableImageView.matrix.postTranslate(-x2, 0.0f);
                }
                if (y2 < (-zoomableImageView.bottomBound)) {
                    zoomableImageView.matrix.postTranslate(0.0f, -(zoomableImageView.bottomBound + y2));
                } else if (y2 > 0.0f) {
                    zoomableImageView.matrix.postTranslate(0.0f, -y2);
                }
            }
        }
        // Returning true tells the detector the factor was used, so the next factor is measured
        // from this event.
        return true;
    }
}
