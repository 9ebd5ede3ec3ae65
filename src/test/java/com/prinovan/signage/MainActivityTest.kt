package com.prinovan.signage

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.SignageServer
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Each job run from MainActivity as the launcher starts it, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
    private lateinit var server: SignageServer
    private val base get() = "http://127.0.0.1:${server.port()}"
    private val playerUrl get() = "$base/player?app=android-2.2.3"

    @Before fun startServer() { server = serve(BuildConfig.VERSION_CODE) }
    @After fun stopServer() = server.http.stop(0)

    private fun serve(versionCode: Int) =
        SignageServer(0, versionCode, tmp.newFile().toPath().also { it.toFile().writeText("apk") }, tmp.root.toPath().resolve("shots"))

    private fun launch(url: String? = base): MainActivity {
        url?.let { prefs.edit().putString(MainActivity.KEY_URL, it).commit() }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
    private fun web(a: MainActivity) = ReflectionHelpers.getField<WebView?>(a, "webView")
    private fun client(a: MainActivity) = shadowOf(web(a)!!).webViewClient
    private fun bridge(a: MainActivity) = shadowOf(web(a)!!).getJavascriptInterface("SignageApp") as MainActivity.Bridge
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private inline fun <reified T : View> MainActivity.find() = views(window.decorView).filterIsInstance<T>()
    private fun joinThreads(name: String) = Thread.getAllStackTraces().keys.filter { it.name == name }.forEach { it.join(10_000) }
    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun firstStartShowsSetup() {
        val a = launch(null)
        assertNull(web(a))
        val texts = a.find<TextView>().map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("Signage Player", "Enter your signage server address", "Save & Start")))
        assertTrue(texts.any { it.startsWith("Tip:") })
        assertTrue(a.find<CheckBox>().single().isChecked)
    }

    @Test fun saveNormalisesAddressAndOpensPlayer() {
        val a = launch(null)
        val input = a.find<EditText>().single()
        input.setText("ab")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Please enter a valid address", ShadowToast.getTextOfLatestToast())
        assertNull(web(a))
        input.setText("  127.0.0.1:${server.port()}//  ")
        a.find<Button>().single { it.text == "Save & Start" }.performClick()
        assertEquals(base, prefs.getString(MainActivity.KEY_URL, null))
        assertTrue(prefs.getBoolean(MainActivity.KEY_AUTOSTART, false))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertEquals(playerUrl, shadowOf(web(a)).lastLoadedUrl)
    }

    @Test fun playerIsFullScreenKioskWebView() {
        val a = launch()
        val wv = web(a)!!
        assertTrue(wv.settings.javaScriptEnabled && wv.settings.domStorageEnabled)
        assertTrue(wv.settings.userAgentString.endsWith(" SignagePlayerAndroid/2.2.3"))
        assertNotNull(bridge(a))
        assertFalse(client(a).shouldOverrideUrlLoading(wv, get("$base/other")))
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
            a.window.decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))
    }

    @Suppress("DEPRECATION")
    @Test fun offlineScreenShowsRetriesAndHides() {
        val a = launch()
        val wv = web(a)!!
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks()
        client(a).onReceivedError(wv, WebViewClient.ERROR_CONNECT, "refused", playerUrl)
        client(a).onPageFinished(wv, playerUrl)
        val offline = a.find<TextView>().single { it.text.startsWith("Cannot reach the server\n$base\n") }
        assertEquals(View.VISIBLE, offline.visibility)
        idle(9_999)
        assertEquals(View.VISIBLE, offline.visibility)
        idle(1)
        assertEquals(View.GONE, offline.visibility)
    }

    @Test fun cacheServesKeptCopyWhileServerIsDown() {
        val a = launch()
        val wv = web(a)!!
        val online = client(a).shouldInterceptRequest(wv, get(playerUrl))!!
        assertEquals("text/html", online.mimeType)
        val page = online.data.readBytes()
        server.http.stop(0)
        assertEquals(page.decodeToString(), client(a).shouldInterceptRequest(wv, get(playerUrl))!!.data.readBytes().decodeToString())
        assertNull(client(a).shouldInterceptRequest(wv, get("$base/player?app=other")))
        assertNull(client(a).shouldInterceptRequest(wv, get("http://other.example/player")))
    }

    @Test fun legacyHostMovesTokenToNextServer() {
        val a = launch("http://${MainActivity.OLD_HOST}")
        shadowOf(web(a)!!).performSuccessfulPageLoadClientCallbacks()
        web(a)!!.loadUrl("http://${MainActivity.OLD_HOST}/player?app=android-2.2.3")
        idle()
        shadowOf(web(a)!!).lastEvaluatedJavascriptCallback.onReceiveValue("\"dev-42_X\"")
        idle()
        assertNull(web(a))
        assertEquals("", prefs.getString(MainActivity.KEY_URL, null))
        a.find<EditText>().single().setText(base)
        a.find<Button>().single { it.text == "Save & Start" }.performClick()
        assertEquals("$playerUrl&token=dev-42_X", web(a)!!.url)
        client(a).onReceivedError(web(a)!!, WebViewClient.ERROR_CONNECT, "refused", playerUrl)
        idle(10_000)
        assertEquals(playerUrl, web(a)!!.url)
    }

    @Test fun watchdogPutsPlayerBack() {
        val a = launch()
        web(a)!!.loadUrl("$base/somewhere-else")
        idle(5 * 60 * 1000)
        assertEquals(playerUrl, web(a)!!.url)
    }

    @Test fun updateInstallsOnlyNewerVersion() {
        launch()
        idle(60_000)
        joinThreads("update-check")
        assertNull(shadowOf(app).nextStartedActivity)
        server.http.stop(0)
        server = serve(BuildConfig.VERSION_CODE + 1)
        launch()
        idle(60_000)
        joinThreads("update-check")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${BuildConfig.APPLICATION_ID}.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("apk", File(app.cacheDir, "updates/update.apk").readText())
    }

    @Test fun launcherEntryOnPhoneAndTv() {
        val tv = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
        for (i in listOf(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, tv))
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(i, 0)!!.activityInfo.name)
        val info = app.applicationInfo
        assertEquals(listOf(R.drawable.banner, R.mipmap.ic_launcher, R.string.app_name, R.style.Theme_Player),
            listOf(info.banner, info.icon, info.labelRes, info.theme))
        assertNotNull(app.getDrawable(R.mipmap.ic_launcher))
    }

    @Test fun remoteKeysOpenSetupAndBackNeverLeaves() {
        val a = launch()
        a.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertNull(web(a))
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertNotNull(web(a))
        repeat(4) { assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back)) }
        assertEquals("Press BACK 1 more times for settings", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertNull(web(a))
    }

    @Test fun bridgeVersion() = assertEquals("2.2.3", bridge(launch()).version())

    @Test fun bridgeVolumeIsProportionalAndClamped() {
        val b = bridge(launch())
        val am = app.getSystemService(AudioManager::class.java)!!
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        for ((level, want) in listOf(50 to Math.round(max / 2.0).toInt(), 150 to max, -5 to 0)) {
            b.setVolume(level)
            assertEquals(want, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        }
    }

    @Test fun bridgeKeepScreenOn() {
        val a = launch()
        for (on in listOf(false, true)) {
            bridge(a).setKeepScreenOn(on)
            idle()
            assertEquals(on, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
    }

    @Test fun bridgeRestartOnlyFromServerPage() {
        val a = launch()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        web(a)!!.loadUrl("http://other.example/player")
        bridge(a).restart()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        web(a)!!.loadUrl(playerUrl)
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            bridge(a).restart()
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(1000L, alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime())
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test fun bridgeScreenshotUploadsOnlyWellFormedFromServerPage() {
        val a = launch()
        val wv = web(a)!!
        ReflectionHelpers.setField(wv, "mRight", 1920)
        ReflectionHelpers.setField(wv, "mBottom", 1080)
        bridge(a).screenshot(base, "bad token")
        wv.loadUrl("http://other.example/player")
        bridge(a).screenshot(base, "tok_1")
        wv.loadUrl(playerUrl)
        bridge(a).screenshot(base, "tok_2")
        idle()
        joinThreads("screenshot")
        val shots = server.shots.toFile().listFiles()!!
        assertEquals(listOf("tok_2-1.jpg"), shots.map { it.name })
        assertEquals(1280, ImageIO.read(shots[0]).width)
    }

    @Test fun bootStartsPlayerOnlyWithAutostart() {
        for (on in listOf(false, true)) {
            prefs.edit().putString(MainActivity.KEY_URL, base).putBoolean(MainActivity.KEY_AUTOSTART, on).commit()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            idle()
            assertEquals(if (on) MainActivity::class.java.name else null, shadowOf(app).nextStartedActivity?.component?.className)
        }
    }
}
