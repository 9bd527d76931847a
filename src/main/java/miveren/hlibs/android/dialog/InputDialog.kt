/*
 * Builds and shows Material alert dialogs: plain messages, confirmations, multi-choice prompts,
 * and text, password and number entry. InputDialog extends the Material builder and keeps one
 * inflated custom view in mDialogView, so callers and listeners can read its fields after the
 * dialog is built. The input dialogs follow a fixed order: store and set the view, add buttons,
 * create, attach a show listener, then show. The show listener is where the positive button gets
 * its click handler, so the dialog closes only when the callback returns true. Dialogs built on
 * InputDialog go through its create override, while those built on a plain
 * MaterialAlertDialogBuilder keep default window flags.
 */
package miveren.hlibs.android.dialog

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import miveren.hlibs.R
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.android.inet.Browser
import miveren.hlibs.java.A
import miveren.hlibs.java.F1
import miveren.hlibs.other.Parse

/**
 * Builder subclass that carries an optional custom view alongside the usual builder settings; a
 * view stored with setDialogView is shown only if it is also passed to setView.
 */
class InputDialog(context: Context) : MaterialAlertDialogBuilder(context) {

    /**
     * Every companion method that calls create() on an InputDialog gets these window changes;
     * dialogs built on a plain MaterialAlertDialogBuilder do not.
     */
    override fun create(): AlertDialog {
        val dialog = super.create()
        // Allow the window to take focus so the soft keyboard can show for input fields
        dialog.window!!.clearFlags((WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE))
        // Asks for the soft keyboard to be shown as soon as the dialog window gains focus, so text
        // fields can be typed into without an extra tap.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return dialog

    }

    /**
     * Calls super.create() directly, so the keyboard window changes in the create override are not
     * applied here; the dialog also ignores back presses and outside taps.
     */
    fun Show(): AlertDialog {
        val dialog = super.create()
        dialog.setCancelable(false)
        dialog.show()
        return dialog
    }

    companion object {

        /**
         * Null title or message become empty strings; the builder is returned unshown so the
         * caller can add buttons before showing it.
         */
        @JvmStatic
        fun Build(context: Context, title: String?, mess: String?): InputDialog {
            val builder = InputDialog(context)
            builder.setTitle(title ?: "")
            builder.setMessage(mess ?: "")
            return builder
        }

        /**
         * A resource id of 0 skips that part entirely, so the title or message is left unset
         * rather than set to empty text.
         */
        fun Build(context: Context, title: Int, mess: Int): InputDialog {
            val builder = InputDialog(context)
            if (title != 0) builder.setTitle(context.getString(title))
            if (mess != 0) builder.setMessage(context.getString(mess))
            return builder
        }

        @Deprecated("")
        fun Build1(
            context: Context,
            title: String?,
            default_mess: String?,
            callback: F1<Boolean, String>
        ) {
            // Forwards with icon 0, which reaches showGetStringInput with no icon.
            Build1(context, title, default_mess, callback, 0)
        }

        /**
         * A zero message id becomes an empty message; the dialog is built and shown immediately by
         * the five-argument Build.
         */
        fun Build(context: Context, title: String?, mess: Int, callback: Runnable?) {
            if (mess != 0)
                Build(context, title, context.getString(mess), callback, 0)
            else
                Build(context, title, "", callback, 0)

        }

        fun Build(context: Context, mess: String?, callback: Runnable?) {
            // The title is passed as an empty string, not null.
            Build(context, "", mess, callback, 0)
        }

        @Deprecated("Using Confirm for support M3 design")
        fun BuildConfirmDialog(context: Context, title: String?, mess: String?, calback: Runnable?) {
            // Same dialog as the five-argument Build, with the platform info icon added.
            Build(context, title, mess, calback, android.R.drawable.ic_menu_info_details)
        }

        /**
         * Shown at once and returns nothing. The OK button is added only when callback is not
         * null; with a null callback the dialog has only Cancel.
         */
        fun Build(context: Context, title: String?, mess: String?, callback: Runnable?, icon: Int) {
            val builder = InputDialog(context)
            builder.setTitle(title)
            if (icon != 0) builder.setIcon(icon)
            builder.setMessage(mess)
            if (callback != null)
                // A listener given through setPositiveButton runs the callback and then lets the
                // dialog close itself, so no explicit dismiss is needed here.
                builder.setPositiveButton(R.string.ok) { di, i -> callback.run() }
            builder.setNegativeButton(R.string.cancel) { dialogInterface, i -> dialogInterface.dismiss() }
            builder.create().show()
        }

        /**
         * Inflates layoutid, hands the builder to callback.a for any extra setup, then shows it.
         * The positive button closes the dialog only when callbackPositiveButton.f returns true
         * for the stored view, and dissmisscallback.a receives that view on every close.
         */
        fun Build(
            context: Context,
            layoutid: Int,
            callback: A<InputDialog>,
            callbackPositiveButton: F1<Boolean, View>,
            dissmisscallback: A<View>
        ) {
            val builder = InputDialog(context)
            if (layoutid != 0) {
                val inflater = LayoutInflater.from(context)
                // Inflated with a null parent, so the root's layout params from the XML are not
                // applied; the same view is kept in mDialogView and given to setView.
                builder.setDialogView(inflater.inflate(layoutid, null))
                builder.setView(builder.getView())
            }
            builder.setNegativeButton(R.string.cancel) { dialogInterface, i -> dialogInterface.dismiss() }
            // Runs before create(), so the caller can still set a title, message or positive
            // button on the builder at this point.
            callback.a(builder)
            val dialog = builder.create()
            // The positive button is wired here so the dialog only closes when the callback accepts
            dialog.setOnShowListener {
                // getButton is only usable after the dialog is shown, which is why this lookup
                // lives in the show listener.
                val button = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                // Setting the button's own click listener replaces AlertDialog's default handling,
                // so any listener given to setPositiveButton in callback.a is no longer run and
                // the dialog no longer closes by itself.
                button.setOnClickListener {
                    if (callbackPositiveButton.f(builder.getView())) {
                        dialog.dismiss()
                    }
                }
            }
            // Fires for every way the dialog closes: Cancel, an accepted positive click, or a back
            // press.
            dialog.setOnDismissListener { dissmisscallback.a(builder.getView()) }
            dialog.show()
        }

        /**
         * Returns the builder unshown with a Cancel button; title and message are passed through
         * even when null.
         */
        fun Build(
            context: Context,
            title: String?,
            mess: String?,
            layoutid: Int
        ): InputDialog {
            val builder = InputDialog(context)
            builder.setTitle(title)
            builder.setMessage(mess)
            if (layoutid != 0) {
                val inflater = LayoutInflater.from(context)
                builder.setDialogView(inflater.inflate(layoutid, null))
                builder.setView(builder.getView())
            }
            builder.setNegativeButton(R.string.cancel) { dialogInterface, i -> dialogInterface.dismiss() }
            return builder
        }

        /**
         * The mess resource is written into the layout's R.id.textView instead of the dialog
         * message, so it is only used when layoutid is non-zero and that layout has such a
         * TextView. No Cancel button is added.
         */
        fun Build(context: Context, title: Int, mess: Int, layoutid: Int): InputDialog {
            val builder = InputDialog(context)
            builder.setTitle(context.getString(title))
            if (layoutid != 0) {
                val inflater = LayoutInflater.from(context)
                builder.setDialogView(inflater.inflate(layoutid, null))
                builder.setView(builder.getView())
                if (mess != 0)
                    (builder.getView()!!.findViewById(R.id.textView) as TextView).setText(mess)
            }
            return builder
        }

        /**
         * Only the custom view is set; the caller adds title and buttons before showing.
         */
        fun Build(context: Context, layoutid: Int): InputDialog {
            val builder = InputDialog(context)
            if (layoutid != 0) {
                val inflater = LayoutInflater.from(context)
                builder.setDialogView(inflater.inflate(layoutid, null))
                builder.setView(builder.getView())
            }
            return builder
        }

        /**
         * Same flow as the five-argument Build with a layout, plus a title from the title resource
         * and the mess resource shown in the layout's R.id.textView.
         */
        fun Build(
            context: Context,
            title: Int,
            mess: Int,
            layoutid: Int,
            callback: A<InputDialog>,
            callbackPositiveButton: F1<Boolean, View>,
            dissmisscallback: A<View>
        ) {
            val builder = InputDialog(context)
            builder.setTitle(context.getString(title))
            if (layoutid != 0) {
                val inflater = LayoutInflater.from(context)
                builder.setDialogView(inflater.inflate(layoutid, null))
                builder.setView(builder.getView())
                if (mess != 0)
                    (builder.getView()!!.findViewById(R.id.textView) as TextView).setText(mess)
            }
            builder.setNegativeButton(R.string.cancel) { dialogInterface, i -> dialogInterface.dismiss() }
            callback.a(builder)
            val dialog = builder.create()
            dialog.setOnShowListener {
                val button = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener {
                    if (callbackPositiveButton.f(builder.getView())) {
                        dialog.dismiss()
                    }
                }

            }
            dialog.setOnDismissListener { dissmisscallback.a(builder.getView()) }
            dialog.show()
        }

        /**
         * Three buttons: Close does nothing, the button labelled optionLabel1 runs option1, and OK
         * runs option2. Each of them closes the dialog after its action.
         */
        fun Ask(
            context: Context,
            title: String,
            mess: String? = null,
            option1: Runnable,
            option2: Runnable,
            optionLabel1: String
        ) {
            val builder = MaterialAlertDialogBuilder(context)
                .setNeutralButton(R.string.close) { di, i -> }
                .setNegativeButton(optionLabel1) { di, i ->
                    option1.run()
                }
                .setPositiveButton(R.string.ok) { di, i ->
                    option2.run()
                }
            builder.setTitle(title)
            if (mess != null) builder.setMessage(mess)
            builder.show()
        }

        /**
         * Runs callback only on OK; Close dismisses without calling it.
         */
        fun Confirm(context: Context, title: String, mess: String? = null, callback: Runnable) {
            val builder = MaterialAlertDialogBuilder(context)
                .setNeutralButton(R.string.close) { di, i -> }
                .setPositiveButton(R.string.ok) { di, i ->
                    callback.run()
                }
            builder.setTitle(title)
            if (mess != null) builder.setMessage(mess)
            builder.show()
        }

        /**
         * Same as the three-argument Confirm with an icon resource set before the buttons.
         */
        fun Confirm(
            context: Context,
            title: String,
            mess: String? = null,
            icon: Int,
            callback: Runnable
        ) {
            val builder = MaterialAlertDialogBuilder(context)
                .setIcon(icon)
                .setNeutralButton(R.string.close) { di, i -> }
                .setPositiveButton(R.string.ok) { di, i ->
                    callback.run()
                }
            builder.setTitle(title)
            if (mess != null) builder.setMessage(mess)
            builder.show()
        }

        /**
         * Same as Confirm, but the confirming button shows label instead of OK.
         */
        fun Confirm(
            context: Context,
            title: String,
            mess: String? = null,
            callback: Runnable,
            label: String
        ) {
            val builder = MaterialAlertDialogBuilder(context)
                .setNeutralButton(R.string.close) { di, i -> }
                .setPositiveButton(label) { di, i ->
                    callback.run()
                }
            builder.setTitle(title)
            if (mess != null) builder.setMessage(mess)
            builder.show()

        }

        /**
         * The callback is tied to the Close button rather than OK; OK just closes the dialog.
         */
        fun Cancel(context: Context, title: String, mess: String? = null, callback: Runnable) {
            val builder = MaterialAlertDialogBuilder(context)
                .setNeutralButton(R.string.close) { di, i -> callback.run() }
                .setPositiveButton(R.string.ok) { di, i -> }
            builder.setTitle(title)
            if (mess != null) builder.setMessage(mess)
            builder.show()
        }

        /**
         * A message box with a single Close button; a null icon or message is left unset.
         */
        fun Show(
            context: Context,
            title: String,
            mess: String? = null,
            icon: Int? = null
        ) {
            val builder = MaterialAlertDialogBuilder(context)
                .setNegativeButton(R.string.close) { di, i -> }
            builder.setTitle(title)
            if (icon != null) builder.setIcon(icon)
            if (mess != null) builder.setMessage(mess)
            builder.show()

        }

        /**
         * Number entry dialog. The field's text is passed through Parse.parseIntZero and the
         * resulting Int goes to callback.f; the dialog closes only when that returns true.
         */
        fun showNumberPicker(
            context: Context,
            title: String?,
            defValue: Int?,
            callback: F1<Boolean, Int>,
            icon: Int = 0
        ) {
            val builder = MaterialAlertDialogBuilder(context)
            builder.setTitle(title)
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.layout_dialog_number_picker, null)
            builder.setView(view)
            val editText = view.findViewById<TextInputEditText>(R.id.text_number)
            if (icon != 0) builder.setIcon(icon)
            // A null defValue leaves the field empty; otherwise a value such as 42 is shown as the
            // text "42".
            defValue?.let {
                editText.setText(defValue.toString())
            }
            // A null listener still creates the OK button, so getButton can find it in the show
            // listener, where the real handler is attached.
            builder.setPositiveButton(R.string.ok, null)
            builder.setNegativeButton(R.string.cancel) { dialogInterface, i ->
                dialogInterface.dismiss()
            }

            val dialog = builder.create()
            dialog.setOnShowListener {

                val button = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener {
                    if (callback.f(Parse.parseIntZero(editText.text.toString()))) {
                        dialog.dismiss()
                    }
                }
            }
            // With back press and outside taps disabled, only Cancel or an accepted OK can close
            // the dialog.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        fun showGetStringInput(
            context: Context,
            title: String?,
            default_mess: String?,
            callback: F1<Boolean, String>
        ) {
            // Forwards with icon 0, meaning no icon.
            showGetStringInput(context, title, default_mess, callback, 0)
        }

        @Deprecated("Using Show for support M3 design")
        fun ShowDialog(context: Context, title: String?, mess: String?) {
            val builder = InputDialog(context)
            builder.setMessage(mess ?: "")
            builder.setTitle(title ?: "")
            builder.setPositiveButton("Ok") { di, i -> }
            builder.Show()
        }

        fun Build1(
            context: Context,
            title: String?,
            default_mess: String?,
            callback: F1<Boolean, String>,
            icon: Int
        ) {
            // Forwards unchanged to showGetStringInput.
            showGetStringInput(context, title, default_mess, callback, icon)
        }

        fun showGetPasswordInput(
            context: Context,
            title: String?,
            callback: F1<Boolean, String>
        ) {
            // An empty default still goes through the selection step, which then selects the range
            // 0 to 0.
            showGetPasswordInput(context, title, "", callback, 0)
        }


        /**
         * Same flow as showGetStringInput, but inflates the password layout; the entered text goes
         * to callback.f and the dialog stays open until that returns true.
         */
        fun showGetPasswordInput(
            context: Context,
            title: String?,
            default_mess: String?,
            callback: F1<Boolean, String>,
            icon: Int
        ) {
            val builder = InputDialog(context)
            builder.setTitle(title)
            val inflater = LayoutInflater.from(context)
            builder.setDialogView(inflater.inflate(R.layout.hn_item_one_input_password, null))
            builder.setView(builder.getView())
            val editText = builder.getView()!!.findViewById<EditText>(R.id.editText)
            if (icon != 0) builder.setIcon(icon)
            if (default_mess != null) {
                editText.setText(default_mess)
                // Selects the whole default text so typing replaces it; for "abc" the selection is
                // 0 to 3.
                editText.setSelection(0, default_mess.length)
            }
            builder.setPositiveButton(R.string.ok, null)
            builder.setNegativeButton(R.string.cancel) { dialogInterface, i ->
                dialogInterface.dismiss()
            }


            val dialog = builder.create()
            dialog.setOnShowListener {

                val button = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener {
                    if (callback.f(editText.text.toString())) {
                        dialog.dismiss()
                    }

                }

            }
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        fun showGetStringInput(
            context: Context,
            title: String?,
            callback: F1<Boolean, String>
        ) {
            // Starts with an empty field and no icon.
            showGetStringInput(context, title, "", callback, 0)
        }

        /**
         * Text entry built on InputDialog, so the keyboard is requested through the create
         * override. The entered text goes to callback.f on each OK press, and the dialog stays
         * open until it returns true.
         */
        fun showGetStringInput(
            context: Context,
            title: String?,
            default_mess: String?,
            callback: F1<Boolean, String>,
            icon: Int = 0
        ) {
            val builder = InputDialog(context)
            builder.setTitle(title)
            val inflater = LayoutInflater.from(context)
            builder.setDialogView(inflater.inflate(R.layout.hn_item_one_input, null))
            builder.setView(builder.getView())
            val editText = builder.getView()!!.findViewById<EditText>(R.id.editText)
            if (icon != 0) builder.setIcon(icon)
            if (default_mess != null) {
                editText.setText(default_mess)
                // Selects the whole default so the first keystroke overwrites it.
                editText.setSelection(0, default_mess.length)
            }
            builder.setPositiveButton(R.string.ok, null)
            builder.setNegativeButton(R.string.cancel) { dialogInterface, i ->
                dialogInterface.dismiss()
            }


            val dialog = builder.create()
            dialog.setOnShowListener {

                val button = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener {
                    if (callback.f(editText.text.toString())) {
                        dialog.dismiss()
                    }

                }

            }
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        /**
         * Same behaviour as showGetStringInput, but built on a plain MaterialAlertDialogBuilder,
         * so the create override's keyboard window settings do not apply and no view is kept in
         * mDialogView.
         */
        fun Input(
            context: Context,
            title: String?,
            default_mess: String?,
            callback: F1<Boolean, String>,
            icon: Int = 0
        ) {
            val builder = MaterialAlertDialogBuilder(context)

            builder.setTitle(title)
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.hn_item_one_input, null)
            builder.setView(view)
            val editText = view.findViewById<EditText>(R.id.editText)
            if (icon != 0) builder.setIcon(icon)
            if (default_mess != null) {
                editText.setText(default_mess)
                // Selects the full default text, from 0 to its length.
                editText.setSelection(0, default_mess.length)
            }
            builder.setPositiveButton(R.string.ok, null)
            builder.setNegativeButton(R.string.cancel) { dialogInterface, i ->
                dialogInterface.dismiss()
            }


            val dialog = builder.create()
            dialog.setOnShowListener {

                val button = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener {
                    if (callback.f(editText.text.toString())) {
                        dialog.dismiss()
                    }

                }

            }
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        @Deprecated("Using Show for support M3 design")
        fun ShowDialog(context: Context, mess: String?) {
            val builder = InputDialog(context)
            builder.setMessage(mess)
            builder.setPositiveButton("Ok") { di, i -> }
            builder.Show()
        }

        /**
         * Close dismisses; the privacy button opens a fixed page through Browser.startTab and the
         * help button opens helpLink the same way. Both of those buttons also close the dialog.
         */
        fun InfoDialogs(
            context: Context,
            title: String,
            mess: String,
            helpLink: String
        ) {
            val builder = MaterialAlertDialogBuilder(context)
                .setNeutralButton(R.string.close) { di, i -> di.dismiss() }
                .setNegativeButton(context.getString(R.string.privacy)) { di, i ->
                    Browser.startTab(
                        context,
                        "https://apps.example/p/tuyen-bo-ve-du-lieu-ca-nhan.html"
                    );
                }
                .setPositiveButton(context.getString(R.string.help)) { di, i -> Browser.startTab(context, helpLink); }
            builder.setTitle(title)
            builder.setMessage(mess)
            builder.show()
        }

        /**
         * The help button passes helpLink to Browser.translateWeb; the other button opens the
         * store listing built from this app's own package name.
         */
        fun PlayDialog(
            context: Context,
            title: String,
            mess: String,
            helpLink: String
        ) {
            val builder = MaterialAlertDialogBuilder(context)
                .setNegativeButton(
                    context.getString(R.string.help)
                ) { di, i ->
                    Browser.translateWeb(
                        context, helpLink
                    )
                }
                .setPositiveButton("Google Play") { di, i ->
                    Browser.startTab(
                        context,
                        "https://play.google.com/store/apps/details?id=${context.packageName}"
                    );
                }
            builder.setTitle(title)
            builder.setMessage(mess)
            builder.show()
        }

        /**
         * Message-only dialog with no buttons, closed after time milliseconds; for example, 2000
         * keeps it for two seconds. Back press and outside taps can still close it earlier.
         */
        fun ShowDelayDialog(context: Context, mess: String?, time: Int) {
            val builder = InputDialog(context)
            builder.setMessage(mess)
            val dialog = builder.create()
            dialog.show()
            // Handler() with no looper binds to the calling thread's looper, so this must be
            // called on a thread that has one.
            Handler().postDelayed({
                Ui.r { dialog.dismiss() }
            }, time.toLong())
        }
    }

    /**
     * Returns the view stored by setDialogView, or null when no layout was inflated.
     */
    fun getView(): View? {
        return mDialogView
    }

    fun setDialogView(dialogView: View?) {
        mDialogView = dialogView
    }

    /**
     * The one custom view this builder carries; the companion methods read it back in listeners to
     * pass the inflated layout to callbacks.
     */
    private var mDialogView: View? = null

}
