/*
 * Runs a full-screen kiosk that either asks for a server address or shows that server's /player
 * page in a WebView and keeps it there. onCreate picks the screen by whether an address is saved
 * in shared preferences. showSetup saves the address and hands over to showPlayer, which builds
 * the WebView, loads the page and starts the watchdog and update-check timers on the main-thread
 * handler. destroyWebView cancels those timers and drops the WebView, and every switch back to
 * setup goes through it. The page calls native actions through Bridge, and restart and screenshot
 * run only while the WebView shows a page whose scheme, host and port match the saved address.
 */
package com.prinovan.signage

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlin.system.exitProcess

/**
 * Lightweight kiosk shell for the signage player, shown in a WebView.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Lazy because getSharedPreferences needs the activity's context, which is attached only after
     * construction.
     */
    private val prefs by lazy { getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    /**
     * The retry, watchdog and updateCheck timers all post to this main-looper handler, so their
     * callbacks run on the UI thread and can touch views. destroyWebView cancels them through it.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var root: FrameLayout
    /**
     * Null while the setup screen is shown. onKeyDown, onResume and onWindowFocusChanged use this
     * null check to tell setup mode from player mode.
     */
    private var webView: WebView? = null
    /**
     * Created by the first showOffline call and reset to null by destroyWebView, so a new player
     * gets a fresh overlay.
     */
    private var offlineView: TextView? = null

    /**
     * Reloads the player page. showOffline schedules it 10 s later, and destroyWebView cancels it.
     */
    private val retry = Runnable { loadPlayer() }

    // BACK key tracking — five quick presses open settings
    private var lastBack = 0L
    /**
     * Counts BACK presses that each came within 1500 ms of the previous one. A longer gap resets
     * it to 1, and reaching 5 resets it to 0.
     */
    private var backPresses = 0

    // Device token passed to the server on the next player load.
    private var pendingToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on, shows the activity over the lock screen and wakes the screen when
        // it starts.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(root)

        // DEFAULT_URL is empty, so a device with no saved address starts on the setup screen.
        if (serverUrl().isEmpty()) {
            showSetup()
        } else {
            showPlayer()
        }
    }

    /** Saved server URL, or empty if none is set. */
    fun serverUrl(): String = prefs.getString(KEY_URL, DEFAULT_URL) ?: ""

    // ---------------------------------------------------------------- views

    /** Setup screen: ask for the signage server address. */
    private fun showSetup() {
        // Tearing down the player first cancels its timers, so none of them can reload a page
        // behind the setup screen.
        destroyWebView()
        root.removeAllViews()

        val dp = resources.displayMetrics.density
        val pad = (32 * dp).toInt()

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, (28 * dp).toInt(), pad, (28 * dp).toInt())
            setBackgroundColor(Color.parseColor("#1E2633"))
        }

        val title = TextView(this).apply {
            text = getString(R.string.app_name)
            setTextColor(Color.WHITE)
            textSize = 26f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        val subtitle = TextView(this).apply {
            text = "Enter your signage server address"
            setTextColor(Color.parseColor("#B0BAC6"))
            textSize = 16f
            setPadding(0, (8 * dp).toInt(), 0, (18 * dp).toInt())
        }
        // Read before any edit. On a first run the Save button gets focus, posted so it happens
        // after layout. Otherwise the text field gets focus.
        val first = serverUrl().isEmpty()
        val input = EditText(this).apply {
            setText(serverUrl())
            hint = "http://192.168.1.5:8000"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            textSize = 20f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_DONE
            setSingleLine(true)
            setSelection(text.length)
        }
        val autostart = CheckBox(this).apply {
            text = "Start automatically when the TV turns on"
            setTextColor(Color.WHITE)
            textSize = 15f
            isChecked = prefs.getBoolean(KEY_AUTOSTART, true)
        }
        val save = Button(this).apply {
            text = "Save & Start"
            textSize = 18f
            setBackgroundColor(Color.parseColor("#1976D2"))
            setTextColor(Color.WHITE)
        }
        val hint = TextView(this).apply {
            text = "Tip: press MENU on the remote (or BACK 5 times) to come back to this screen."
            setTextColor(Color.parseColor("#8A94A3"))
            textSize = 13f
            setPadding(0, (16 * dp).toInt(), 0, 0)
        }

        val doSave = {
            var url = input.text.toString().trim().trimEnd('/')
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://$url"
            }
            if (url.length < 10) {
                Toast.makeText(this, "Please enter a valid address", Toast.LENGTH_SHORT).show()
            } else {
                prefs.edit()
                    .putString(KEY_URL, url)
                    .putBoolean(KEY_AUTOSTART, autostart.isChecked)
                    .apply()
                // Asks for the overlay permission only when autostart is chosen.
                if (autostart.isChecked) askOverlayPermissionIfNeeded()
                showPlayer()
            }
        }
        save.setOnClickListener { doSave() }
        // The keyboard's Done action also saves, and returning true consumes the action.
        input.setOnEditorActionListener { _, _, _ -> doSave(); true }

        listOf<View>(title, subtitle, input, autostart).forEach {
            box.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        box.addView(save, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (56 * dp).toInt()).apply {
            topMargin = (16 * dp).toInt()
        })
        box.addView(hint)

        // The box is 560 dp wide, but never wider than the screen minus 40 px, and it is centered.
        val lp = FrameLayout.LayoutParams(
            (560 * dp).toInt().coerceAtMost(resources.displayMetrics.widthPixels - 40),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        root.addView(box, lp)

        if (first) root.post { save.requestFocus() } else input.requestFocus()
    }

    /** Autostart after reboot needs "Display over other apps". */
    private fun askOverlayPermissionIfNeeded() {
        // The overlay permission screen exists only from API 23. Older devices skip this request
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // A device without this settings screen throws here, and then no toast is shown.
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                )
                Toast.makeText(
                    this,
                    "Allow \"Display over other apps\" so the player can start after reboot",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                // Settings screen not available — ignore
            }
        }
    }

    /** Render the kiosk WebView pointed at /player. */
    private fun showPlayer() {
        root.removeAllViews()
        hideSystemUi()

        // The player@ label lets this@player name the WebView inside CookieManager's apply block,
        // where this is the CookieManager.
        val wv = WebView(this).apply player@{
            setBackgroundColor(Color.BLACK)
            isFocusable = true
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Lets media autoplay with no one at the screen to tap it.
                mediaPlaybackRequiresUserGesture = false
                loadWithOverviewMode = true
                useWideViewPort = true
                cacheMode = WebSettings.LOAD_DEFAULT
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // Tag the UA with the app name and version.
                userAgentString = "$userAgentString SignagePlayerAndroid/${BuildConfig.VERSION_NAME}"
            }
            // The client gets the address as it is now. After an address change, the next
            // showPlayer call builds a new client.
            webViewClient = PlayerWebViewClient(OfflineCache(this@MainActivity, serverUrl()), this@MainActivity)
            webChromeClient = WebChromeClient()
            // Exposes Bridge to page scripts as window.SignageApp. WebView calls its methods on a
            // background thread, which is why the Bridge methods that touch the window use
            // runOnUiThread.
            addJavascriptInterface(Bridge(), "SignageApp")
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(this@player, true)
            }
        }
        webView = wv
        root.addView(wv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        loadPlayer()
        // Removing before posting stops repeated showPlayer calls from starting duplicate timer
        // chains.
        handler.removeCallbacks(watchdog)
        handler.postDelayed(watchdog, WATCHDOG_MS)
        handler.removeCallbacks(updateCheck)
        handler.postDelayed(updateCheck, 60_000)
    }

    /**
     * Checks the server for a newer app every 6 hours; the first check runs
     * a minute after the player starts.
     */
    private val updateCheck = object : Runnable {
        // Reposts itself after every check, 21,600,000 ms apart, until destroyWebView removes it.
        override fun run() {
            Updater.check(this@MainActivity, serverUrl())
            handler.postDelayed(this, 6 * 3600_000L)
        }
    }

    private fun loadPlayer() {
        // A pending device token is sent to the server once, then cleared.
        val token = pendingToken
        val tokenParam = if (token != null) "&token=$token" else ""
        // Cleared before loading, so later retry and watchdog reloads don't send the token again.
        pendingToken = null
        webView?.loadUrl("${serverUrl()}/player?app=android-${BuildConfig.VERSION_NAME}$tokenParam")
    }

    /**
     * Reads the device token the player stored in localStorage, keeps it for
     * the next player load, clears the saved server address and opens the setup screen.
     */
    fun moveToNewServer(view: WebView) {
        // evaluateJavascript returns the result JSON-encoded, so a string arrives wrapped in
        // double quotes, which trim('"') strips. The script's try/catch returns '' when
        // localStorage can't be read. An empty string fails TOKEN, which needs one or more
        // characters, so pendingToken becomes null.
        view.evaluateJavascript(
            "(function(){try{return localStorage.getItem('signage_device_token')||''}catch(e){return ''}})()"
        ) { raw ->
            val t = (raw ?: "").trim('"')
            pendingToken = if (TOKEN.matches(t)) t else null
            // An empty address makes onCreate open setup on the next launch. Once a new address is
            // saved, showPlayer's loadPlayer sends the kept token to that server.
            prefs.edit().putString(KEY_URL, "").apply()
            // Posted so the WebView is destroyed after this callback from it has returned.
            handler.post {
                destroyWebView()
                showSetup()
            }
        }
    }

    /** True when the WebView currently shows a page from the saved server. Call on the UI thread. */
    private fun showingServerPage(): Boolean {
        // With no page loaded, the check fails.
        val current = webView?.url ?: return false
        val page = Uri.parse(current)
        val base = Uri.parse(serverUrl())
        return page.host != null &&
            page.scheme.equals(base.scheme, ignoreCase = true) &&
            page.host.equals(base.host, ignoreCase = true) &&
            page.port == base.port
    }

    /** Relaunch the whole app fresh: schedules a start in one second, then exits. */
    private fun restartApp() {
        // CLEAR_TASK together with NEW_TASK starts the activity in a fresh task.
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        val flags = PendingIntent.FLAG_CANCEL_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        // With request code 7 and FLAG_CANCEL_CURRENT, this replaces any earlier pending restart
        // intent that has the same code. FLAG_IMMUTABLE is added only where it exists (API 23+).
        val pi = PendingIntent.getActivity(this, 7, intent, flags)
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        // A non-wakeup ELAPSED_REALTIME alarm one second ahead. The system holds it, so it can
        // relaunch the app after the process exits below.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pi)
        finishAffinity()
        exitProcess(0)
    }

    /** Capture the player view and upload it to the server. */
    private fun takeScreenshot(token: String) {
        val wv = webView ?: return
        // createBitmap throws on a zero width or height, so an unlaid-out view is skipped.
        if (wv.width == 0 || wv.height == 0) return
        val bmp = Bitmap.createBitmap(wv.width, wv.height, Bitmap.Config.ARGB_8888)
        // upload does blocking network I/O, so each capture gets its own thread.
        val done: (Bitmap) -> Unit = { b -> thread(name = "screenshot") { upload(b, token) } }
        // PixelCopy exists from API 26. Its callback runs on the main handler, and the early
        // return prevents a second capture. If request throws, the code falls through to draw().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // PixelCopy captures the window; if it fails, draw the view instead.
                PixelCopy.request(window, bmp, { result ->
                    if (result != PixelCopy.SUCCESS) wv.draw(Canvas(bmp))
                    done(bmp)
                }, handler)
                return
            } catch (e: Exception) { /* fall through to draw() */ }
        }
        wv.draw(Canvas(bmp))
        done(bmp)
    }

    private fun upload(full: Bitmap, token: String) {
        try {
            // Downscale wide screens so the upload stays small.
            val scale = minOf(1f, 1280f / full.width)
            val bmp = if (scale < 1f)
                Bitmap.createScaledBitmap(full, (full.width * scale).toInt(),
                                          (full.height * scale).toInt(), true)
            else full
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 75, out)
            val jpg = out.toByteArray()

            // A time-based boundary that frames the single multipart part written below.
            val boundary = "----signage${System.currentTimeMillis()}"
            val conn = (URL("${serverUrl()}/api/player/screenshot?token=$token")
                .openConnection() as HttpURLConnection).apply {
                doOutput = true
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Accept", "application/json")
            }
            // The body has one part, field "shot", file screen.jpg, and ends with the closing
            // boundary marked by two trailing dashes.
            conn.outputStream.use {
                it.write(("--$boundary\r\nContent-Disposition: form-data; name=\"shot\"; " +
                    "filename=\"screen.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").toByteArray())
                it.write(jpg)
                it.write("\r\n--$boundary--\r\n".toByteArray())
            }
            conn.responseCode          // fire the request, result not needed
            conn.disconnect()
        } catch (e: Exception) {
            // Best-effort: a failed upload is just skipped.
        }
    }

    /**
     * The overlay is created once and added last, so it covers the WebView. Every call refreshes
     * its text and reschedules retry, and removing the old callback first keeps only one retry
     * pending.
     */
    fun showOffline() {
        if (offlineView == null) {
            offlineView = TextView(this).apply {
                setBackgroundColor(Color.parseColor("#202428"))
                setTextColor(Color.WHITE)
                textSize = 22f
                gravity = Gravity.CENTER
            }
            root.addView(offlineView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        offlineView?.text = "Cannot reach the server\n${serverUrl()}\n\nRetrying in 10 seconds…\n(Press MENU to change the address)"
        offlineView?.visibility = View.VISIBLE
        handler.removeCallbacks(retry)
        handler.postDelayed(retry, 10_000)
    }

    /**
     * Only hides the overlay. A retry that is already scheduled stays in the handler.
     */
    fun hideOffline() {
        offlineView?.visibility = View.GONE
    }

    /**
     * Timers are cancelled before the view is destroyed, so none of them fires on a dead WebView.
     * Only the overlay reference is dropped here. The overlay view leaves the layout at the next
     * removeAllViews call.
     */
    private fun destroyWebView() {
        handler.removeCallbacks(watchdog)
        handler.removeCallbacks(retry)
        handler.removeCallbacks(updateCheck)
        webView?.let { root.removeView(it); it.destroy() }
        webView = null
        offlineView = null
    }

    /**
     * Every five minutes, puts the WebView back on /player if it has ended up
     * on some other page.
     */
    private val watchdog = object : Runnable {
        // A null or empty URL counts as off the player and triggers a reload. Any URL containing
        // "/player" anywhere counts as on it.
        override fun run() {
            val url = webView?.url ?: ""
            if (webView != null && !url.contains("/player")) loadPlayer()
            handler.postDelayed(this, WATCHDOG_MS)
        }
    }

    /**
     * Sticky immersive mode hides the status and navigation bars. It is reapplied on focus and
     * resume because the system can bring the bars back.
     */
    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && webView != null) hideSystemUi()
    }

    // --------------------------------------------------------- key handling

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // No WebView means the setup screen is showing.
        if (webView == null) {
            // In setup: BACK returns to the player once an address is saved.
            if (keyCode == KeyEvent.KEYCODE_BACK && serverUrl().isNotEmpty()) {
                showPlayer(); return true
            }
            return super.onKeyDown(keyCode, event)
        }

        // MENU or SETTINGS opens the setup screen right away.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS) {
            showSetup()
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Swallow BACK so it can't exit the kiosk; 5 presses reach settings.
            val now = System.currentTimeMillis()
            // Presses at 0, 1.0, 2.0, 3.0 and 4.0 s count 1 to 5 and open setup. A 2 s pause
            // resets the count to 1. The second press shows "3 more times".
            if (now - lastBack < 1500) backPresses++ else backPresses = 1
            lastBack = now
            if (backPresses >= 5) { backPresses = 0; showSetup() }
            else if (backPresses >= 2) Toast.makeText(this, "Press BACK ${5 - backPresses} more times for settings", Toast.LENGTH_SHORT).show()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // ------------------------------------------------------ JS bridge hooks

    /** Native helpers exposed to the web page as window.SignageApp. */
    inner class Bridge {
        /** Current app version. */
        @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME

        /** Set media volume 0-100. */
        @JavascriptInterface fun setVolume(level: Int) {
            // Maps 0–100 onto the device's scale. For example, a maximum of 15 and level 50 gives
            // 7.5, which rounds to 8. Out-of-range levels are clamped, and flags 0 shows no volume
            // UI.
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, (max * level.coerceIn(0, 100) / 100.0).roundToInt(), 0)
        }

        /** Keep the screen awake, or let it turn off again. */
        @JavascriptInterface fun setKeepScreenOn(on: Boolean) {
            // Window flags must change on the UI thread, while bridge calls arrive on a background
            // thread.
            runOnUiThread {
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        /** Relaunch the app. */
        @JavascriptInterface fun restart() { runOnUiThread { if (showingServerPage()) restartApp() } }

        /** Capture the screen and upload it. */
        @JavascriptInterface fun screenshot(origin: String, token: String) {
            // Rejects tokens with characters outside TOKEN before the value is put into the upload
            // URL's query.
            if (!TOKEN.matches(token)) return
            runOnUiThread { if (showingServerPage()) takeScreenshot(token) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the player has a WebView to resume and system bars to hide.
        webView?.onResume()
        if (webView != null) hideSystemUi()
    }

    override fun onDestroy() {
        // Cancels the handler's timers, so none of them runs against a destroyed activity.
        destroyWebView()
        super.onDestroy()
    }

    companion object {
        const val PREFS = "player"
        const val KEY_URL = "server_url"
        const val KEY_AUTOSTART = "autostart"
        const val DEFAULT_URL = ""
        const val OLD_HOST = "player.legacy-host.example"
        /**
         * 300,000 ms, the interval between watchdog checks.
         */
        private const val WATCHDOG_MS = 5 * 60 * 1000L
        /** URL-safe device tokens: letters, digits, '-' and '_'. */
        private val TOKEN = Regex("[A-Za-z0-9_-]+")
    }
}
