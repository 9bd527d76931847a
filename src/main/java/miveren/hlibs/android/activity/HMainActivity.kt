/*
 * A base activity that subclasses extend to get toolbar and drawer wiring, locale wrapping,
 * permission and activity-result callbacks, scroll-direction hooks, screen measurements, and
 * helpers for services and threads. Several pieces share state. initToolbar, setDrawerLayout and
 * onOptionsItemSelected all read toolbar, drawer and ishome. setPermissions stores the callback
 * that onRequestPermissionsResult answers. openActivity stores the callback that activityLauncher
 * answers. bindScroll and resetScroll share isScrollingDown. The results of the toolbar calls
 * depend on the order in which subclasses call initToolbar and setDrawerLayout.
 */
package miveren.hlibs.android.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.DisplayCutout
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView

import miveren.hlibs.R
import miveren.hlibs.android.arrays.ArrayString
import miveren.hlibs.android.helper.ContextWrapper
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.java.Ults
import miveren.hlibs.java.Callback

import java.util.ArrayList

open class HMainActivity: AppCompatActivity() {
    var drawer: DrawerLayout? = null
        private set
    private var toolbar: Toolbar? = null
    /**
     * True only after setDrawerLayout has run. When true, initToolbar hides the up arrow and the
     * home item opens the drawer.
     */
    private var ishome = false

    /**
     * Holds a single callback. A second openActivity before the first result arrives replaces it,
     * so only the later caller is answered.
     */
    var launchResult:Callback<Intent>? = null

    /**
     * Converts pt from dp to pixels with the screen density, e.g. 16 at density 2.75 gives 44 px
     * of bottom margin; null gives no margin. Any existing layout params are replaced with
     * full-width, wrap-height FrameLayout params.
     */
    fun bottomPadding(view: View, pt:Int? = 0) {
        val p = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        if (pt == null) {
            p.setMargins(0, 0, 0, 0)
        } else {
            val scale = resources.displayMetrics.density
            val dpAsPixels = (pt * scale).toInt()
            p.setMargins(0, 0, 0, dpAsPixels)
        }
        view.layoutParams = p
    }

    fun Hide(id: Int) {
        // Throws if no view with this id exists in the current content view.
        findViewById<View>(id).visibility = View.GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    fun Show(id: Int) {
        findViewById<View>(id).visibility = View.VISIBLE
    }

    /**
     * Swaps in a context carrying HLoading.mLocale before the base context is attached, so every
     * resource this activity resolves uses that locale. Subclasses cannot override this step.
     */
    final override fun attachBaseContext(newBase: Context) {
        if (HLoading.mLocale != null) {
            val localeToSwitchTo = (HLoading.mLocale)!!
            val localeUpdatedContext = ContextWrapper.wrap(newBase, localeToSwitchTo)
            super.attachBaseContext(localeUpdatedContext)
        } else {
            super.attachBaseContext(newBase)
        }
    }

    /**
     * A single flag shared by every RecyclerView bound through bindScroll in this activity.
     */
    var isScrollingDown = false
    @SuppressLint("NotifyDataSetChanged")
    fun RecyclerView.bindScroll(whenDown: Runnable, whenUp: Runnable) {
        this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            @SuppressLint("NotifyDataSetChanged")
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 12) {
                    if (!isScrollingDown && recyclerView.canScrollVertically(
                            1
                        )) {
                        whenDown.run()
                        isScrollingDown = true
                    }
                } else if (dy < -12) {
                    if (isScrollingDown) {
                        whenUp.run()
                        isScrollingDown = false
                    }
                }
                if (!recyclerView.canScrollVertically(1)) {
                    whenUp.run()
                }
            }
        })
    }

    fun bindToolbar() {
        // Requires drawer to be set, since the next line dereferences it. toolbar is null here
        // unless initToolbar ran earlier.
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar,
            R.string.open, R.string.close
        )
        drawer!!.addDrawerListener(toggle)
        toggle.syncState()
    }

    /**
     * The difference between the window height and the display metrics height, e.g. 2400 - 2280 =
     * 120 px; below R the display's real metrics stand for the window, bars included.
     */
    @get:Suppress("DEPRECATION")
    val navigationBarHeight: Int
        get() {
            val usableHeight = Resources.getSystem().displayMetrics.heightPixels
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.windowManager.currentWindowMetrics.bounds.let { r ->
                        return r.height() - usableHeight
                    }
            } else {
                DisplayMetrics().let {
                    windowManager.defaultDisplay.getRealMetrics(it)
                    return it.heightPixels - usableHeight
                }
            }
        }

    val statusBarHeight: Int
        get() {
            var result = 0
            // The platform's status_bar_height, whether or not a navigation bar is shown; 0 only
            // when the dimen is missing.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            }
            return result
        }

    fun hide(items: Array<View>) {
        for (item in items) {
            item.visibility = View.GONE
        }
    }

    fun hideView(item: View) {
        item.visibility = View.GONE
    }

    /**
     * The cast throws if the view is not a Toolbar. The up arrow is shown only when
     * setDrawerLayout has not yet set ishome.
     */
    fun initToolbar(id: Int) {
        this.toolbar = findViewById<View>(id) as Toolbar
        setSupportActionBar(this.toolbar)
        val mActionBar = supportActionBar
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(!ishome)
            mActionBar.setDisplayShowHomeEnabled(true)
            mActionBar.setHomeButtonEnabled(true)
        }
    }

    fun isEnableOneUI(): Boolean {
        @Suppress("DEPRECATION")
        val ratio = Resources.getSystem().displayMetrics.heightPixels.toDouble()/Resources
            .getSystem().displayMetrics.widthPixels.toDouble()
        return ratio >= 1.9
    }

    /**
     * The result rests only on multi-window mode (API 24 and up) or on the window measuring
     * exactly 512×260 or 720×382 pixels.
     */
    inline fun isSmallDisplay(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode) {
                return true
            }
        }
        @Suppress("DEPRECATION")
        val usableWidth = Resources.getSystem().displayMetrics.widthPixels
        @Suppress("DEPRECATION")
        val usableHeight = Resources.getSystem().displayMetrics.heightPixels
        var realHeight = 0
        var realWidth = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.windowManager.currentWindowMetrics.also {
                realHeight = it.bounds.height()
                realWidth = it.bounds.width()
            }
        } else {
            DisplayMetrics().let {
                windowManager.defaultDisplay.getMetrics(it)
                realHeight = it.heightPixels
                realWidth = it.widthPixels
            }
        }

        val rectangle = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rectangle)

        return (realWidth == 512 && realHeight == 260) || (realWidth == 720 && realHeight == 382)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // FOR FRAGMENT
        for (fragment in supportFragmentManager.fragments) {
            if (fragment != null && fragment.isVisible) {
                if (fragment.onOptionsItemSelected(item)) {
                    finish()
                } else {
                    return false
                }
            }
        }
        if (item.itemId == android.R.id.home) {
            // The home item first goes back. In drawer mode it then also opens the drawer and
            // reports the item as not handled.
            onBackPressed()
            if (ishome && drawer != null) {
                drawer!!.openDrawer(GravityCompat.START)
                return false
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private val DEF_PERMISSION = 1001
    lateinit var success: Callback<Int>
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for DEF_PERMISSION are handled; other request codes belong to other
        // callers. A screen recreated while the system asked holds no callback to answer.
        if (requestCode != DEF_PERMISSION || !::success.isInitialized) {
            return
        }
        // An empty result array means the request was cancelled, and then no callback is made.
        if (grantResults.isNotEmpty()) {
            // Indices follow the array that was actually requested, which holds only the
            // permissions not granted at the time setPermissions was called, not the caller's full
            // list. For example, if the second requested permission is denied, the callback gets 2
            // and then 0.
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    success.onResult(i + 1)
                }
            }
            success.onResult(0)
        }
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the result API requires. A non-OK result passes null; an
     * OK result passes its data, which may itself be null.
     */
    val activityLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                launchResult?.onResult(result.data)
            } else {
                launchResult?.onResult(null)
            }
        }


    fun openActivity(intent: Intent, callback: Callback<Intent>) {
        launchResult = callback
        activityLauncher.launch(intent)
    }

    @TargetApi(Build.VERSION_CODES.P)
    fun paddingCutout(view: View) {
        // Starts from Ults.toPixels(22, this). On API 28 and up, it takes the height of the first
        // cutout rectangle when the view's insets are available; rootWindowInsets stays null until
        // the view is attached, so the starting value is kept before then.
        var height = Ults.toPixels(22, this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (view.rootWindowInsets != null) {
                val cutout: DisplayCutout? = view.rootWindowInsets.displayCutout
                if (cutout != null) {
                    if (cutout.boundingRects.size > 0) {
                        val bounding = cutout.boundingRects[0]
                        height = bounding.height()
                    }
                }
            }
        } else {
            val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                height = resources.getDimensionPixelSize(resourceId)
            }
        }
        view.setPadding(
            0,
            height,
            0,
            0)
        view.invalidate()
    }

    fun postDelayed(time: Long, action: Runnable) {
        // A new main-thread Handler is made on each call. action runs on the UI thread after time
        // milliseconds.
        Handler(Looper.getMainLooper()).postDelayed(action, time)
    }


    /**
     * Returns true below API 23 or when the app is already exempt. Otherwise it opens the system
     * request and returns false at once, without waiting for the user's choice.
     */
    fun requestBatteryOptimization():Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName = packageName
            val pm = getSystemService(POWER_SERVICE) as PowerManager

            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent()

                intent.action = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS

                intent.data = Uri.parse("package:$packageName")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                return false
            }
        }
        return true
    }

    @SuppressLint("ObsoleteSdkInt")
    fun requestOverlay() {
        // The outcome comes back through onActivityResult with DEF_PERMISSION as its request code,
        // not through onRequestPermissionsResult, so success is not called for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(
                this)) {
            startActivityForResult(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")),
                DEF_PERMISSION)
        }
    }

    fun resetScroll() { isScrollingDown = false }

    fun setDrawerLayout(id: Int) {
        // Set before bindToolbar, so later initToolbar calls see drawer mode.
        ishome = true
        drawer = findViewById<View>(id) as DrawerLayout
        bindToolbar()
    }

    fun setHomeIcon(id: Int) {
        // Has no effect until initToolbar has installed an action bar.
        val upArrow = AppCompatResources.getDrawable(this, id)
        val mActionBar = supportActionBar
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(upArrow)
        }
    }

    fun setPermissions(permissions: Array<String>, success: Callback<Int>) {
        // Stored before asking, because the system's answer arrives later in
        // onRequestPermissionsResult.
        this.success = success
        val needAsks: MutableList<String> = ArrayList()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    this, permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                needAsks.add(permission)
            }
        }
        if (needAsks.size > 0) {
            ActivityCompat.requestPermissions(
                this,
                ArrayString.fromList(needAsks),
                DEF_PERMISSION
            )
        } else success.onResult(0)
    }

    fun show(items: Array<View>) {
        for (item in items) {
            item.visibility = View.VISIBLE
        }
    }

    fun showView(item: View) {
        item.visibility = View.VISIBLE
    }
    /**
     * From API 26 on, every startService call made through this activity is sent to
     * startForegroundService, so the started service must promote itself to the foreground.
     */
    override fun startService(service: Intent): ComponentName? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service)
        } else {
            super.startService(service);
        }
    }
    /**
     * Calls the platform startService directly, skipping the foreground redirect above.
     */
    fun startMainService(service: Intent): ComponentName? { return super.startService(service) }

    fun sync(runThread: Runnable, runUI: Runnable) {
        // runUI is posted only after runThread returns normally; if runThread throws, runUI never
        // runs.
        Thread(Runnable {
            runThread.run()
            Ui.runOnUi(runUI)
        }).start()
    }
    companion object {
        var hasNavBar: Boolean? = null

        /**
         * Display.getSize gives the area apps may use, which can leave out system decorations.
         * getRealScreenSize gives the full display size instead.
         */
        fun getAppUsableScreenSize(context: Context): Point {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            return size
        }

        //real screen size, physic
        fun getRealScreenSize(context: Context): Point {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getRealSize(size)
            return size
        }
    }

    @Suppress("DEPRECATION")
    fun setBackground(layout: View, drawable: Drawable?) {
        layout.background = drawable
    }
}
