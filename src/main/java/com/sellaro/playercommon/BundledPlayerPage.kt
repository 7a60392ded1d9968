/*
 * Serves bundled web files to a WebView by answering intercepted requests with streams from the
 * "web/" asset folder. A request is answered only if it is a GET on the configured origin's
 * scheme, host and port and its path is listed in files or starts with a listed directory prefix.
 * Any other request returns null, so the WebView loads it normally. The socket.io script path is
 * mapped to a vendored minified copy.
 */
package com.sellaro.playercommon

import android.content.res.AssetManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.IOException

class BundledPlayerPage(private val assets: AssetManager, origin: String, private val files: Set<String>, private val directories: Set<String> = emptySet()) {
  private val server = Uri.parse(origin)

  fun response(request: WebResourceRequest?): WebResourceResponse? {
    val uri = request?.url ?: return null
    if (request.method != "GET" || uri.scheme != server.scheme || uri.host != server.host || uri.port != server.port) return null
    val path = uri.path.orEmpty()
    // A listed directory matches by plain string prefix, but any path containing ".." is refused
    // first.
    if (path.contains("..") || (path !in files && directories.none(path::startsWith))) return null
    val asset = if (path == "/socket.io/socket.io.js") "vendor/socket.io/socket.io.min.js" else path.removePrefix("/")
    val type = when (asset.substringAfterLast('.')) {
      "html" -> "text/html"
      "css" -> "text/css"
      "js" -> "application/javascript"
      "geojson" -> "application/geo+json"
      "svg" -> "image/svg+xml"
      "png" -> "image/png"
      "webp" -> "image/webp"
      "wav" -> "audio/wav"
      else -> "application/octet-stream"
    }
    return try {
      // Text, application and +xml types are labelled UTF-8, including the octet-stream fallback;
      // png, webp and wav get no encoding.
      val encoding = if (type.startsWith("text/") || type.startsWith("application/") || type.endsWith("+xml")) "UTF-8" else null
      WebResourceResponse(type, encoding, assets.open("web/$asset")).apply {
        // Only phone.html carries a policy that stops it from loading frames.
        if (path == "/phone.html") setResponseHeaders(mapOf("Content-Security-Policy" to "frame-src 'none'"))
      }
    } catch (_: IOException) { null }
  }
}
