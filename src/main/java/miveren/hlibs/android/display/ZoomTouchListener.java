/*
 * Handles touches on a zoomable image view. Each event goes first to the view's scale detector,
 * then drags pan the image within the pan bounds, and a tap with little movement counts as a
 * click. The listener shares mode, the last and start points, scale and bounds with the view and
 * the scale listener. After every event it applies the view's matrix and redraws.
 */
package miveren.hlibs.android.display;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public final class ZoomTouchListener implements View.OnTouchListener {
    public final ZoomableImageView zoomView;

    public ZoomTouchListener(ZoomableImageView zoomableImageView) {
        this.zoomView = zoomableImageView;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        // Feeding the detector first lets a pinch update the matrix and bounds before this event's
        // translation is read.
        this.zoomView.scaleDetector.onTouchEvent(ev);
        ZoomableImageView zoomableImageView = this.zoomView;
        zoomableImageView.matrix.getValues(zoomableImageView.matrixValues);
        float x = zoomableImageView.matrixValues[Matrix.MTRANS_X];
        float y = zoomableImageView.matrixValues[Matrix.MTRANS_Y];
        PointF curr = new PointF(ev.getX(), ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN://down
                zoomableImageView.last.set(ev.getX(), ev.getY());
                zoomableImageView.start.set(zoomableImageView.last);
                // Mode 1 marks a one-finger drag, which pans only when the image is zoomed past
                // minimum scale.
                zoomableImageView.mode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN://pointer down
                zoomableImageView.last.set(ev.getX(), ev.getY());
                zoomableImageView.start.set(zoomableImageView.last);
                zoomableImageView.mode = 2;
                break;
            case MotionEvent.ACTION_UP://up
                zoomableImageView.mode = 0;
                int xDiff = (int) Math.abs(curr.x - zoomableImageView.start.x);
                int yDiff = (int) Math.abs(curr.y - this.zoomView.start.y);
                // Movement under 3 px on both axes counts as a tap; otherwise control falls
                // through to the pointer-up case, which only resets the mode.
                if (xDiff < 3 && yDiff < 3) {
                    this.zoomView.performClick();
                    break;
                }
            case MotionEvent.ACTION_POINTER_UP://pointer up
                zoomableImageView.mode = 0;
                break;
            case MotionEvent.ACTION_MOVE://move
                // Other moves do nothing here and go straight to the matrix update after the
                // switch.
                if (zoomableImageView.mode == 2 || (zoomableImageView.mode == 1 && zoomableImageView.saveScale > zoomableImageView.minScale)) {
                    PointF pointF = zoomableImageView.last;
                    float deltaX = curr.x - pointF.x;
                    float deltaY = curr.y - pointF.y;
                    float scaleWidth = (float) Math.round(zoomableImageView.origWidth * zoomableImageView.saveScale);
                    float scaleHeight = (float) Math.round(zoomableImageView.origHeight * zoomableImageView.saveScale);
                    // An image narrower than the view pans only vertically, and one shorter than
                    // the view pans only horizontally.
                    if (scaleWidth < zoomableImageView.viewWidth) {
                        deltaX = 0.0f;
                        // With y at -100, deltaY at -50 and bottomBound at 120, y + deltaY is
                        // -150, so deltaY becomes -(120 - 100) = -20 and y ends at -120.
                        if (y + deltaY > 0.0f) {
                            deltaY = -y;
                        } else if (y + deltaY < (-zoomableImageView.bottomBound)) {
                            deltaY = -(zoomableImageView.bottomBound + y);
                        }
                    } else if (scaleHeight < zoomableImageView.viewHeight) {
                        deltaY = 0.0f;
                        if (x + deltaX > 0.0f) {
                            deltaX = -x;
                        } else if (x + deltaX < (-zoomableImageView.rightBound)) {
                            deltaX = -(zoomableImageView.rightBound + x);
                        }
                    } else {
                        if (x + deltaX > 0.0f) {
                            deltaX = -x;
                        } else if (x + deltaX < (-zoomableImageView.rightBound)) {
                            deltaX = -(zoomableImageView.rightBound + x);
                        }
                        if (y + deltaY > 0.0f) {
                            deltaY = -y;
                        } else if (y + deltaY < (-zoomableImageView.bottomBound)) {
                            deltaY = -(zoomableImageView.bottomBound + y);
                        }
                    }
                    zoomableImageView.matrix.postTranslate(deltaX, deltaY);
                    // Updating last measures each move's delta from the previous event, not from
                    // the drag start.
                    zoomableImageView.last.set(curr.x, curr.y);
                    break;
                }
        }
        zoomableImageView.setImageMatrix(zoomableImageView.matrix);
        this.zoomView.invalidate();
        return true;
    }
}
