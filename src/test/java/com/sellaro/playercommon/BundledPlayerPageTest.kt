/*
 * Checks under Robolectric that BundledPlayerPage answers WebView requests from the app's assets
 * only for a GET to the given origin whose path is a listed file or sits under a listed folder.
 * Any other request gets null. The get helper wraps a URL and a method in a WebResourceRequest, so
 * each case is a single call.
 */
package com.sellaro.playercommon

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BundledPlayerPageTest {
  /**
   * The arguments as used here are the assets, the allowed origin, the exact file paths and the
   * folder prefixes.
   */
  private val page = BundledPlayerPage(RuntimeEnvironment.getApplication().assets, "https://server.example", setOf("/phone.html", "/socket.io/socket.io.js"), setOf("/img/"))

  private fun get(url: String, method: String = "GET") = page.response(object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun getMethod() = method
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getRequestHeaders() = emptyMap<String, String>()
  })

  @Test
  fun servesListedFilesAndFoldersFromAssets() {
    val phone = get("https://server.example/phone.html")!!
    assertEquals(listOf("text/html", "UTF-8", "<p>phone</p>"), listOf(phone.mimeType, phone.encoding, phone.data.reader().readText().trim()))
    assertEquals("frame-src 'none'", phone.responseHeaders["Content-Security-Policy"])
    val image = get("https://server.example/img/dot.png")!!
    // A file served from a folder gets a mime type but no encoding and no headers. The listed HTML
    // page instead carries a Content-Security-Policy header.
    assertEquals(listOf("image/png", null, null), listOf(image.mimeType, image.encoding, image.responseHeaders))
    assertEquals("io();", get("https://server.example/socket.io/socket.io.js")!!.data.reader().readText().trim())
  }

  @Test
  fun refusesOtherMethodsOriginsAndPaths() {
    assertNull(get("https://server.example/phone.html", "POST"))
    assertNull(get("https://other.example/phone.html"))
    // This path is refused even though it begins with the allowed /img/ prefix, because its ".."
    // steps out of that folder.
    assertNull(get("https://server.example/img/../phone.html"))
    assertNull(get("https://server.example/other.html"))
  }
}
