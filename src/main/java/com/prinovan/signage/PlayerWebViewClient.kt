package com.prinovan.signage

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps the player's links inside the WebView, loads its requests through the offline cache,
 * shows the offline screen when a page can't be loaded and hides it when one loads.
 */
class PlayerWebViewClient(private val cache: OfflineCache, private val activity: MainActivity) : WebViewClient() {

    private var failed = false

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        cache.load(request)

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        failed = false
    }

    /** Called for main-frame errors only. */
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        failed = true
        activity.showOffline()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (failed) return
        activity.hideOffline()
        if (Uri.parse(url ?: "").host.equals(MainActivity.OLD_HOST, ignoreCase = true)) activity.moveToNewServer(view)
    }
}
