/*
 * Three generated view bindings are inflated under the app theme, and the expected views are
 * checked to sit in the expected places. Binding an empty LinearLayout is then expected to throw:
 * a NullPointerException for a missing view, and a ClassCastException where the root has the wrong
 * type.
 */
package miveren.hlibs.databinding;

import static org.junit.Assert.*;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import miveren.hlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    @Test
    public void bindingsInflateTheirLayoutsAndNameAMissingView() {
        // The application context is wrapped in AppTheme, so the layouts inflate with that theme's
        // attributes.
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        FrameLayout parent = new FrameLayout(ctx);

        // Inflating with attachToParent true makes the binding's root the parent's first child.
        LayoutDialogNumberPickerBinding picker = LayoutDialogNumberPickerBinding.inflate(inflater, parent, true);
        assertSame(parent.getChildAt(0), picker.getRoot());
        // textNumber sits two levels below textField, which is the usual nesting of an input field
        // around its edit text.
        assertSame(picker.textField, picker.textNumber.getParent().getParent());

        // The one-argument inflate has no parent, so the root stands alone.
        ModalSelectAppIconBinding icons = ModalSelectAppIconBinding.inflate(inflater);
        assertSame(icons.getRoot(), icons.chipGroup.getParent());
        assertSame(icons.getRoot(), icons.cardWarning.getParent());

        LayoutFabSmallBinding fab = LayoutFabSmallBinding.inflate(inflater, parent, true);
        // This layout's root is the button itself, so getRoot and btnFab are the same view.
        assertSame(fab.getRoot(), fab.btnFab);
        assertSame(parent, fab.btnFab.getParent());

        NullPointerException missing = assertThrows(NullPointerException.class,
                () -> ModalSelectAppIconBinding.bind(new LinearLayout(ctx)));
        assertTrue(missing.getMessage().endsWith("id/card_warning"));
        // The layout's root is taken as the button, so a LinearLayout root fails the cast.
        assertThrows(ClassCastException.class, () -> LayoutFabSmallBinding.bind(new LinearLayout(ctx)));
    }
}
