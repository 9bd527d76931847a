/*
 * Opens each family of InputDialog on a plain AppCompatActivity and answers it through the
 * dialog's real buttons. shown drains the main looper, takes the latest dialog and requires that
 * it is on screen. press clicks a button and drains again so dismissal and callbacks have run.
 * mark records a name in ran, so tests can assert which callbacks fired and in what order. The
 * tests check button labels and visibility, dialogs that stay open after refused input, links
 * opened as ACTION_VIEW, and a dialog that closes after a delay.
 */
package miveren.hlibs.android.dialog;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import miveren.hlibs.R;
import miveren.hlibs.java.A;
import miveren.hlibs.java.F1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Each family of InputDialog, shown on a screen and answered through its real buttons. */
@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {
    /**
     * The companion object, through which the tests call the factory methods.
     */
    private static final InputDialog.Companion D = InputDialog.Companion;
    private AppCompatActivity host;
    private final List<String> ran = new ArrayList<>();

    @Before
    public void openScreen() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static AlertDialog shown() {
        // Showing is posted, so the looper is drained before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has already closed, so each call must follow a newly opened
        // dialog.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static AlertDialog press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Runnable mark(String name) {
        return () -> ran.add(name);
    }

    @Test
    public void buildFormsShowTheirTextAndRunTheCallbackOnOk() {
        InputDialog.Build(host, "Title", "Body").show();
        assertEquals("Body", text(shown(), android.R.id.message));
        D.Build(host, 0, R.string.help).show(); // title id 0: left out
        assertEquals("Help", text(shown(), android.R.id.message));
        D.Build(host, R.string.help, R.string.privacy, R.layout.hn_lazy_cardview).show();
        // With a layout, the message appears in that layout's textView.
        assertEquals("Privacy", text(shown(), R.id.textView));

        // The callback forms show themselves without show(), and Ok both closes the dialog and
        // runs the callback.
        D.Build(host, "Title", R.string.help, mark("ok"));
        assertFalse(press(shown(), BUTTON_POSITIVE).isShowing());
        D.BuildConfirmDialog(host, "Title", "Sure?", mark("confirm"));
        press(shown(), BUTTON_POSITIVE);
        D.Build(host, "No callback", (Runnable) null); // only Cancel is offered
        AlertDialog cancelOnly = shown();
        assertEquals(View.GONE, cancelOnly.getButton(BUTTON_POSITIVE).getVisibility());
        assertFalse(press(cancelOnly, BUTTON_NEGATIVE).isShowing());
        assertEquals(Arrays.asList("ok", "confirm"), ran);
    }

    @Test
    public void askRunsTheOptionOfTheButtonPressed() {
        // Negative runs the first option, positive the second and neutral neither, yet all three
        // close; the three passes leave later, now.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE, BUTTON_NEUTRAL}) {
            D.Ask(host, "Sync", "Now or later?", mark("later"), mark("now"), "Later");
            AlertDialog ask = shown();
            assertEquals("Later", ask.getButton(BUTTON_NEGATIVE).getText().toString());
            assertFalse(press(ask, button).isShowing());
        }
        assertEquals(Arrays.asList("later", "now"), ran);
    }

    @Test
    public void confirmRunsOnOkAndCancelOnClose() {
        D.Confirm(host, "Delete", "Sure?", mark("plain"));
        // Neutral closes a Confirm without running it, so "plain" is recorded only once.
        press(shown(), BUTTON_NEUTRAL);
        D.Confirm(host, "Delete", "Sure?", mark("plain"));
        press(shown(), BUTTON_POSITIVE);
        D.Confirm(host, "Delete", null, android.R.drawable.ic_delete, mark("icon"));
        press(shown(), BUTTON_POSITIVE);
        D.Confirm(host, "Delete", "Sure?", mark("labelled"), "Erase");
        AlertDialog labelled = shown();
        assertEquals("Erase", labelled.getButton(BUTTON_POSITIVE).getText().toString());
        press(labelled, BUTTON_POSITIVE);
        // Cancel runs its action on positive only, so "cancel" appears once.
        D.Cancel(host, "Stop", "Stop it?", mark("cancel"));
        press(shown(), BUTTON_POSITIVE);
        D.Cancel(host, "Stop", "Stop it?", mark("cancel"));
        press(shown(), BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("plain", "icon", "labelled", "cancel"), ran);
    }

    @Test
    public void showOffersOnlyCloseAndTheBuilderShowCannotBeCancelled() {
        // With a null callback, only the close button is offered.
        D.Show(host, "Note", "Saved", null);
        AlertDialog note = shown();
        assertEquals("Saved", text(note, android.R.id.message));
        assertEquals(View.GONE, note.getButton(BUTTON_POSITIVE).getVisibility());
        assertFalse(press(note, BUTTON_NEGATIVE).isShowing());
        D.ShowDialog(host, "Saved"); // its Ok is the way out
        assertEquals(View.VISIBLE, shown().getButton(BUTTON_POSITIVE).getVisibility());

        AlertDialog kept = InputDialog.Build(host, "Note", "Read me").Show();
        // The builder's Show() makes a dialog that back does not close.
        kept.onBackPressed();
        assertTrue(kept.isShowing());
    }

    @Test
    public void textInputsHandTheTextAndCloseOnlyWhenAccepted() {
        List<String> heard = new ArrayList<>();
        // Records every text offered and accepts only texts longer than two characters, so "Al" is
        // refused.
        F1<Boolean, String> accept = s -> heard.add(s) && s.length() > 2;
        for (Consumer<F1<Boolean, String>> form : Arrays.<Consumer<F1<Boolean, String>>>asList(
                a -> D.showGetStringInput(host, "Name", "Al", a),
                a -> D.showGetPasswordInput(host, "Password", a),
                a -> D.Input(host, "Server", "Al", a, 0))) {
            form.accept(accept);
            AlertDialog dialog = shown();
            EditText field = dialog.findViewById(R.id.editText);
            assertTrue(press(dialog, BUTTON_POSITIVE).isShowing()); // the default or empty text is refused
            field.setText("Alice");
            assertFalse(press(dialog, BUTTON_POSITIVE).isShowing());
        }
        // Per form: the name starts at "Al", the password field starts empty, and Input starts at
        // "Al"; each then takes "Alice".
        assertEquals(Arrays.asList("Al", "Alice", "", "Alice", "Al", "Alice"), heard);
    }

    @Test
    public void numberPickerHandsZeroForTextThatIsNoNumber() {
        List<Integer> heard = new ArrayList<>();
        D.showNumberPicker(host, "Port", 8, n -> heard.add(n) && n > 0, 0);
        AlertDialog dialog = shown();
        EditText number = dialog.findViewById(R.id.text_number);
        assertEquals("8", number.getText().toString());
        // "x1" is no number and is handed over as 0, which the check refuses; 8080 is accepted.
        number.setText("x1");
        assertTrue(press(dialog, BUTTON_POSITIVE).isShowing());
        number.setText("8080");
        assertFalse(press(dialog, BUTTON_POSITIVE).isShowing());
        assertEquals(Arrays.asList(0, 8080), heard);
    }

    @Test
    public void layoutDialogsCloseOnlyWhenTheCheckPasses() {
        List<View> dismissed = new ArrayList<>();
        // Adds Ok with no listener, so only the check decides whether a click closes the dialog.
        A<InputDialog> addOk = b -> b.setPositiveButton(R.string.ok, null);
        F1<Boolean, View> filled = v -> ((EditText) v.findViewById(R.id.editText)).length() > 0;
        // The dismiss callback receives the dialog's view each time the dialog closes.
        D.Build(host, R.layout.hn_item_one_input, addOk, filled, dismissed::add);
        AlertDialog dialog = shown();
        assertTrue(press(dialog, BUTTON_POSITIVE).isShowing());
        assertTrue(dismissed.isEmpty());
        ((EditText) dialog.findViewById(R.id.editText)).setText("x");
        assertFalse(press(dialog, BUTTON_POSITIVE).isShowing());
        assertEquals(1, dismissed.size());

        // A check that always fails keeps Ok from closing, yet Cancel closes and still reports the
        // dismissal, giving 2.
        D.Build(host, R.string.help, R.string.privacy, R.layout.hn_lazy_cardview, addOk, v -> false, dismissed::add);
        dialog = shown();
        assertEquals("Privacy", text(dialog, R.id.textView));
        assertTrue(press(dialog, BUTTON_POSITIVE).isShowing());
        assertFalse(press(dialog, BUTTON_NEGATIVE).isShowing()); // Cancel always closes
        assertEquals(2, dismissed.size());
    }

    private String opened() {
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void infoAndPlayDialogsOpenTheirLinksInTheBrowser() {
        String help = "http://127.0.0.1:9/help";
        // Positive opens the given help link, negative opens the privacy page, and neutral only
        // closes.
        D.InfoDialogs(host, "About", "v1", help);
        press(shown(), BUTTON_POSITIVE);
        assertEquals(help, opened());
        D.InfoDialogs(host, "About", "v1", help);
        press(shown(), BUTTON_NEGATIVE);
        assertEquals("https://apps.example/p/tuyen-bo-ve-du-lieu-ca-nhan.html", opened());
        D.InfoDialogs(host, "About", "v1", help);
        assertFalse(press(shown(), BUTTON_NEUTRAL).isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());

        D.PlayDialog(host, "Rate", "Like it?", help);
        // Negative opens a translation page for the encoded help link, and positive opens the
        // store page for this package.
        press(shown(), BUTTON_NEGATIVE);
        assertEquals("https://translate.google.com/translate?sl=auto&tl=" + Locale.getDefault().getLanguage()
                + "&u=" + Uri.encode(help), opened());
        D.PlayDialog(host, "Rate", "Like it?", help);
        press(shown(), BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=" + host.getPackageName(), opened());
    }

    @Test
    public void delayDialogClosesItselfAfterItsTime() {
        D.ShowDelayDialog(host, "Saved", 1500);
        AlertDialog dialog = shown();
        // Still showing at 1499 ms, and closed one millisecond later, exactly at the 1500 ms
        // given.
        ShadowLooper.idleMainLooper(1499, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
    }
}
