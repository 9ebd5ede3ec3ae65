package com.prinovan.signage

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Loads what the player asks of its server and keeps a copy in the app's cache folder;
 * while the server can't be reached, the kept copy is served.
 */
class OfflineCache(context: Context, serverUrl: String) {

    private val dir = File(context.cacheDir, "offline")
    private val server = Uri.parse(serverUrl)

    /** The response for a GET request to the server, or null to let the WebView load it itself. */
    fun load(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (request.method != "GET" || url.scheme != server.scheme || url.authority != server.authority) return null
        val file = File(dir, MessageDigest.getInstance("SHA-1").digest(url.toString().toByteArray())
            .joinToString("") { "%02x".format(it) })
        try {
            val conn = URL(url.toString()).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            request.requestHeaders.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            val type = conn.contentType ?: "application/octet-stream"
            if (conn.responseCode != 200) {
                return WebResourceResponse(type.substringBefore(';'), null, conn.responseCode,
                    conn.responseMessage.orEmpty().ifEmpty { "Error" }, null, ByteArrayInputStream(ByteArray(0)))
            }
            val body = conn.inputStream.use { it.readBytes() }
            dir.mkdirs()
            file.writeBytes("$type\n".toByteArray() + body)
            return response(type, body)
        } catch (e: IOException) {
            if (!file.isFile) return null
            val kept = file.readBytes()
            val nl = kept.indexOf('\n'.code.toByte())
            return response(String(kept, 0, nl), kept.copyOfRange(nl + 1, kept.size))
        }
    }

    private fun response(type: String, body: ByteArray) = WebResourceResponse(
        type.substringBefore(';').trim(),
        type.substringAfter("charset=", "").trim().ifEmpty { null },
        ByteArrayInputStream(body)
    )
}
