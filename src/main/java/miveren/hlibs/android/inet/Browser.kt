package miveren.hlibs.android.inet

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

/**
 * Opens pages in the user's browser app through ACTION_VIEW.
 */
class Browser {
    companion object {
        @JvmStatic
        fun startTab(context: Context, url: String) {
            // Uri.parse does no checking; when no app handles the url, startActivity throws
            // ActivityNotFoundException.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Needed when the context is not an activity, such as an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Opens url through Google's web translator, into the language of the device locale.
         */
        @JvmStatic
        fun translateWeb(context: Context, url: String) {
            // Uri.encode escapes url so its own ? and & stay inside the u parameter; the target is
            // the lowercase language code, such as en.
            startTab(
                context,
                "https://translate.google.com/translate?sl=auto&tl=" + Locale.getDefault().language + "&u=" + Uri.encode(url)
            )
        }
    }
}
