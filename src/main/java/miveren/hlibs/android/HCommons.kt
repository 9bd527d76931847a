/*
 * Holds shared extra keys, intent action names, a request code, a preference key and notification
 * padding sizes as constants, plus a flag for API level 31 (S) and above.
 */
package miveren.hlibs.android

import android.os.Build

class HCommons {
  companion object {
    const val TITLE = "title"
    const val URL = "url"
    const val IS_HTML = "is_html"

    const val ACTION_VIEW = "android.intent.action.VIEW"
    const val ACTION_IOT_BROADCAST = "android.intent.action.IOT_BROADCAST"
    const val EXTRA_IP = "android.intent.extra.IP"

    const val CODE_CAST_PICKER = 1000

    const val PREF_ECF = "example.prf.ecf"

    // notify padding and large layout padding
    const val EXPANDED_DIMEN_ONEUI = 260
    const val COLLAPSED_DIMEN_ONEUI = 52

    const val ACTION_INSTALL_PACKAGE =
      "android.intent.action.INSTALL_PACKAGE"

   /**
    * Inline getter, so the SDK check runs again at every read site.
    */
   inline  val isSAF
      get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
  }
}
