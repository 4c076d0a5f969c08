/*
 * Checks how MainActivity chooses and guards the web app URL. An HTTPS preflight answered by
 * PreflightServer picks either the HTTPS URL or the HTTP fallback. Later, an SSL error, a
 * main-frame HTTP error or the page-start watchdog switch to HTTP exactly once. Each test sets a
 * preflight answer, launches, waits for the WebView, then drives the shadow WebViewClient by hand
 * and reads recorded loads, scripts and bridge debug JSON.
 */
package com.midaren.chat

import android.net.Uri
import android.net.http.SslError
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class WebLoadTest : AppTest() {
    private val https = BuildConfig.WEB_APP_URL
    private val http = BuildConfig.WEB_APP_HTTP_FALLBACK_URL

    @After
    fun stopServer() {
        // PreflightServer is a process-wide object, so the answer and the recorded methods must be
        // cleared between tests.
        PreflightServer.answer = null
        PreflightServer.methods.clear()
    }

    private fun startWithServer(answer: ((String) -> Int)?): Pair<MainActivity, WebView> {
        // Set before launch, because the preflight runs as the activity starts.
        PreflightServer.answer = answer
        val activity = launchApp().get()
        return activity to activity.awaitWebView()
    }

    private val WebView.client: WebViewClient get() = shadowOf(this).webViewClient
    private val WebView.bridge get() = shadowOf(this).getJavascriptInterface("AndroidBridge") as AndroidBridge

    /**
     * A main-frame GET, so the handlers treat the failure as one of the page itself.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    @Test
    fun failingPreflightLoadsHttpAndIsReported() {
        // A null answer sends the request to the real network, where the host lookup is expected
        // to fail and the HTTP URL is loaded.
        val (_, webView) = startWithServer(null)
        assertEquals(listOf(http), webView.recorded.loads)
        val info = JSONObject(webView.bridge.getLoadDebugInfo())
        assertEquals(http, info.getString("selectedInitialUrl"))
        assertEquals("Failed", info.getString("lastPreflightResult"))
        assertTrue(info.getString("lastPreflightError").startsWith("UnknownHostException"))
    }

    @Test
    fun preflightRetriesRefusedHeadWithGetAndLoadsHttps() {
        // HEAD is refused with 405, so a GET retry is expected and its 200 selects HTTPS.
        val (_, webView) = startWithServer { method -> if (method == "HEAD") 405 else 200 }
        assertEquals(listOf("HEAD", "GET"), PreflightServer.methods)
        assertEquals(listOf(https), webView.recorded.loads)
        assertEquals("Success (200)", JSONObject(webView.bridge.getLoadDebugInfo()).getString("lastPreflightResult"))
    }

    @Test
    fun sslErrorServerErrorOrWatchdogFallsBackToHttpOnce() {
        // Each trigger fires twice on a fresh launch; only one switch to HTTP may follow.
        val triggers = listOf<(WebView) -> Unit>(
            { it.client.onReceivedSslError(it, null, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, https)) },
            { it.client.onReceivedHttpError(it, mainFrame(https), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)) },
            { it.client.onPageStarted(it, https, null); pump(WATCHDOG_MS) },
        )
        for (trigger in triggers) {
            val (_, webView) = startWithServer { 200 }
            trigger(webView)
            pump()
            trigger(webView)
            pump()
            assertEquals(listOf(https, http), webView.recorded.loads)
            assertTrue(webView.bridge.triedHttpFallback)
        }
    }

    @Test
    fun healthyHttpsPageStopsTheWatchdog() {
        val (_, webView) = startWithServer { 200 }
        webView.client.onPageStarted(webView, https, null)
        webView.client.onPageFinished(webView, https)
        // A healthy check before the watchdog period ends must keep HTTPS as the only load.
        healthCheck(webView).onReceiveValue(HEALTHY)
        pump(WATCHDOG_MS)
        assertEquals(listOf(https), webView.recorded.loads)
    }

    @Test
    fun hostLookupErrorOnTheMainFrameShowsTheOfflineScreen() {
        val (activity, webView) = startWithServer(null)
        // A host lookup failure on the main frame switches to the offline retry screen.
        webView.client.onReceivedError(webView, mainFrame(http), error(WebViewClient.ERROR_HOST_LOOKUP))
        pump()
        assertNotNull(activity.button())
    }

    @Test
    fun passingHealthCheckHidesTheSplashOnceAndFailingOneDoesNot() {
        ShadowLog.clear()
        val (activity, webView) = startWithServer { 200 }
        webView.client.onPageFinished(webView, https)
        // The channel is injected when the page finishes.
        assertTrue(webView.recorded.scripts.any { it.first.contains("window.MOMY_APP_CHANNEL = 'direct'") })

        // evaluateJavascript returns a JSON-encoded value, so the report arrives as a quoted
        // string; a loading page with no root must leave the splash up.
        healthCheck(webView).onReceiveValue(JSONObject.quote("""{"readyState":"loading","bodyLength":0,"hasRoot":false}"""))
        pump()
        assertTrue(activity.shows("Splash"))

        healthCheck(webView).onReceiveValue(HEALTHY)
        pump()
        assertFalse(activity.shows("Splash"))

        // The ready signal and the later timeout come after the healthy check; the hide must still
        // be logged just once.
        webView.bridge.onWebAppReady()
        pump(12_500)
        assertEquals(1, ShadowLog.getLogsForTag("MomyWebView").count { it.msg.startsWith("Native loading hidden") })
    }

    /**
     * The newest readyState script, so each answer goes to the latest health check.
     */
    private fun healthCheck(webView: WebView) =
        webView.recorded.scripts.last { it.first.contains("readyState") }.second!!

    private companion object {
        /**
         * 4_100 ms runs as 256 frames of 16 ms, 4,096 ms in all.
         */
        const val WATCHDOG_MS = 4_100L
        val HEALTHY = JSONObject.quote("""{"readyState":"complete","bodyLength":120,"hasRoot":true}""")
    }
}
