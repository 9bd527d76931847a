package miveren.hlibs.android

import miveren.hlibs.java.Callback
import miveren.hlibs.java.Net

/**
 * Instance front for Net's GET: the callback runs on Net's background thread and gets "" when the
 * request fails.
 */
class Web {
  /**
   * Returns before the response arrives; switch to the main thread, e.g. with Ui.r, before
   * touching views.
   */
  fun GET(url: String, callback: Callback<String>) {
    Net.GET(url, callback)
  }
}
