/*
 * Base activity that applies a chosen locale, measures screen and bar sizes, and wraps common
 * view, service, receiver and scrolling chores. Scroll direction is kept in isScrollingDown,
 * shared by bindScroll listeners and resetScroll. openActivity stores a callback in launchResult
 * before launching, and activityLauncher hands the result to whichever callback is stored. The
 * home menu item opens the drawer only after setDrawerLayout has run.
 */
package miveren.hlibs.android.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.GravityCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView

import miveren.hlibs.android.helper.ContextWrapper
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.java.Callback

import java.util.Locale

open class HActivity : AppCompatActivity() {
    var CurrentNightMode = 0
    /**
     * Set by setDrawerLayout; makes the home menu item open the drawer.
     */
    private var ishome = false
    private var mDrawer: View? = null
    var drawer: DrawerLayout? = null
        private set

    private var mNotifybar = 0
    var isScrollingDown = false

    /**
     * Runs before onCreate, so HLoading.mLocale is read once per attach and later changes affect
     * only activities attached afterwards.
     */
    public final override fun attachBaseContext(newBase: Context) {
        // wrap the base context with the selected locale, if any
        val mLocale: Locale? = HLoading.mLocale
        if (mLocale != null) super.attachBaseContext(ContextWrapper.wrap(newBase, mLocale))
        else super.attachBaseContext(newBase)
    }

    /**
     * E.g. metrics 1080x2220 give "Screen: 1080x2220 OneUi: true", because 2220/1080 ≈ 2.06 ≥ 1.9.
     */
    fun getScreenNote(): String {
        val metrics = Resources.getSystem().displayMetrics
        return "Screen: " + metrics.widthPixels + "x" + metrics.heightPixels + " OneUi: " + isEnableOneUI
    }

    /**
     * Window height minus the system display height; on R and above the window bounds include
     * system bars, below R the display's real metrics do, so the difference approximates the
     * navigation bar.
     */
    fun getNavigationBarHeight() = when {
        // E.g. a window height of 2400 minus a system height of 2274 gives 126 px.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> windowManager.currentWindowMetrics.bounds.height()
        else -> DisplayMetrics().also {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(it)
        }.heightPixels
    } - Resources.getSystem().displayMetrics.heightPixels

 /**
  * Lets the next downward scroll in bindScroll fire whenDown again.
  */
 fun resetScroll(){isScrollingDown = false}

    fun notificationPadding(view: View) {
        // Applies from Q only, and never on small displays or in multi-window mode; the top
        // padding is the status bar dimen plus 2 px.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !isSmallDisplay() && !isInMultiWindowMode)
            view.setPadding(0, statusBarHeight + 2, 0, 0)
    }

    fun show(items:Array<View>){ items.forEach { it.visibility = View.VISIBLE } }
    fun hide(items:Array<View>){ items.forEach { it.visibility = View.GONE  } }
    /**
     * Throws if no view with that id exists in the current layout.
     */
    fun Show(id:Int){findViewById<View>(id).visibility = View.VISIBLE}
    fun Hide(id:Int){findViewById<View>(id).visibility = View.GONE}

    fun hideView(item: View){ item.visibility = View.GONE }
    fun showView(item: View){ item.visibility = View.VISIBLE }
    val statusBarHeight: Int
        get() {
            val resources = resources
            // Read whether or not the system reports a navigation bar; 0 only when the dimen is
            // missing.
            var height = 0
            // Looks up the platform dimen by name; an identifier of 0 means absent and leaves the
            // height at 0.
            val resourceIdH = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceIdH > 0) height = resources.getDimensionPixelSize(resourceIdH)
            return height
        }

    /**
     * No-op when the activity has no support action bar.
     */
    fun setHomeIcon(icon: Int) {
        val upArrow = AppCompatResources.getDrawable(this, icon)
        supportActionBar?.setHomeAsUpIndicator(upArrow)
    }

    fun isSmallDisplay(): Boolean {
        // Multi-window mode from N counts as small regardless of size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) {
            return true
        }
        val w = Resources.getSystem().displayMetrics.widthPixels
        val h = Resources.getSystem().displayMetrics.heightPixels
        val width: Int
        val height: Int
        // From R the window bounds are used, earlier the default display's metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            height = windowManager.currentWindowMetrics.bounds.height()
            width = windowManager.currentWindowMetrics.bounds.width()
        } else {
            val displayMetrics = DisplayMetrics()

            @Suppress("DEPRECATION")
            windowManager.getDefaultDisplay().getMetrics(displayMetrics)
            height = displayMetrics.heightPixels
            width = displayMetrics.widthPixels
        }

        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)


        // True only for exact sizes: 720x382 returns true, 720x383 false.
        return width == 512 && height == 260 || width == 720 && height == 382
    }

    /**
     * Unlike the statusBarHeight property, this measures the top of the visible frame, so the
     * result depends on the current window layout.
     */
    fun statusBarHeight(): Int {
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        return rect.top // Status bar height
    }

    fun startMainService(service: Intent): ComponentName? {
        // Both this and startApplicationService call the base start directly, bypassing the
        // foreground path of the override below.
        return super.startService(service)
    }
    fun startApplicationService(service: Intent): ComponentName? {
        return super.startService(service)
    }
    override fun startService(service: Intent): ComponentName? {
        // From O every startService call on this activity becomes a foreground start, so the
        // service must then call startForeground as Android requires.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(
            service
        ) else super.startService(service)
    }

    /**
     * runUI is posted only after runThread returns; if runThread throws, runUI never runs and the
     * worker thread ends.
     */
    fun sync(runThread: Runnable, runUI: Runnable) {
        Thread {
            runThread.run()
            Ui.runOnUI(runUI)
        }.start()
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
    }


    /**
     * dy beyond ±12 px counts as a scroll. E.g. dy=20 with content below runs whenDown and sets
     * the flag; dy=5 does nothing; dy=-15 then runs whenUp and clears the flag.
     */
    fun RecyclerView.bindScroll(whenDown: Runnable, whenUp: Runnable) {

        this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                when {
                    // scrolling to bottom
                    dy > 12 -> {
                        if (!isScrollingDown && recyclerView.canScrollVertically(1)) {
                            whenDown.run()
                            isScrollingDown = true
                        }
                    }
                    // scrolling from bottom to up
                    dy < -12 -> if (isScrollingDown) {
                        whenUp.run()
                        isScrollingDown = false
                    }
                }
                // At the bottom whenUp runs on every scroll callback, whatever the flag, and
                // leaves isScrollingDown unchanged.
                if (!recyclerView.canScrollVertically(1)) {
                    whenUp.run()
                }
            }
        })
    }

    /**
     * Creates a new main-looper Handler each call and returns no handle, so the caller cannot
     * cancel the posted action.
     */
    fun postDelayed(time: Long, action: Runnable) {
        val h = Handler(Looper.getMainLooper())
        h.postDelayed(action, time)
    }

    fun setDrawerLayout(id: Int) {
        ishome = true
        // Must follow setContentView; otherwise the lookup finds nothing and drawer stays null.
        drawer = findViewById(id)
    }

    @Deprecated("Using BottomAppbar")
    fun navigationPadding(appBar: View) {
        // From R only: pads the bottom by the computed navigation bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) appBar.setPadding(0, 0, 0, getNavigationBarHeight())
    }

    fun hideNavigationBars() {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.navigationBars()) // or statusBars or systemBars or captionBar or ime()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val fragments = supportFragmentManager.fragments
        // The first visible fragment decides: if it handles the item the activity finishes and the
        // loop continues; if not, false returns at once and home handling is skipped.
        for (f in fragments) if (f != null && f.isVisible) {
            if (f.onOptionsItemSelected(item)) finish()
            else return false
        }
        if (item.itemId == android.R.id.home) {
            // Back is performed first; then, with a drawer set, it is opened at the start edge and
            // false returned.
            onBackPressed()
            if (ishome)
                drawer?.apply {
                    openDrawer(GravityCompat.START)
                    return false
                }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Single slot: a second openActivity before a result arrives replaces the callback, so that
     * result goes to the newer callback.
     */
    var launchResult: Callback<Intent?>? = null

    fun openActivity(intent: Intent, callback: Callback<Intent?>) {
        launchResult = callback
        activityLauncher.launch(intent)
    }

    /**
     * Registered in a field initializer, during construction, as the Activity Result API requires
     * before STARTED; any code other than RESULT_OK delivers null.
     */
    val activityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) launchResult?.onResult(it.data)
            else launchResult?.onResult(null)
        }

    fun registerReceiverPrivate(receiver: BroadcastReceiver, filter: IntentFilter) {
        // From O the flags overload is used and keeps the receiver not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
    }

    fun setBackground(layout:View, drawable: Drawable?){ layout.background = drawable }


    companion object {

        var hasNavBar: Boolean? = null

        /**
         * Full display size including system decorations; getAppUsableScreenSize instead asks
         * getSize, which can report a smaller usable area.
         */
        fun getRealScreenSize(context: Context): Point {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getRealSize(size)
            return size
        }

        fun getAppUsableScreenSize(context: Context): Point {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            return size
        }

        /**
         * Height-to-width ratio of at least 1.9 counts: 1080x2280 gives about 2.11, true;
         * 1080x1920 gives about 1.78, false; landscape is always false.
         */
        val isEnableOneUI get() = Resources.getSystem().displayMetrics.heightPixels.toDouble() / Resources.getSystem().displayMetrics.widthPixels.toDouble() >= 1.9
    }
}
