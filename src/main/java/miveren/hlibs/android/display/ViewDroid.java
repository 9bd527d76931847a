/*
 * Loads a drawable and bounds it to a square sized from the horizontal screen density.
 */
package miveren.hlibs.android.display;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class ViewDroid {

    public static Drawable getDraw(int res, int sizecmin, Context context) {
        Drawable d = ContextCompat.getDrawable(context, res);
        // At 320 xdpi, a sizecmin of 24 gives 320 / 160 × 24 = 48 px per side.
        int pxi = Math.round(context.getResources().getDisplayMetrics().xdpi / 160 * sizecmin);
        d.setBounds(0, 0, pxi, pxi);
        return d;
    }

}
