/*
 * Checks MainActivity's screens under Robolectric. A splash covers the WebView until the page
 * reports ready or a timeout ends it, and back is forwarded to the WebView only when it has
 * history. An offline start shows a retry button that opens the WebView once the network is back.
 * File chooser results and cancels both reach the page callback, and keyboard insets are injected
 * once per change. Screens are read through Compose semantics and the WebView through its shadow.
 */
package com.midaren.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class MainActivityTest : AppTest() {

    /**
     * Taken from the same application the activity uses, so shadow changes made here are seen by
     * the app.
     */
    private val connectivity =
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun startShowsSplashOverWebViewUntilTheWebAppIsReady() {
        val activity = launchApp().get()
        pump()
        assertTrue(activity.shows("Splash"))

        val webView = activity.awaitWebView()
        // No preflight answer is set in these tests, so the HTTPS check fails and the HTTP
        // fallback URL is expected.
        assertEquals(BuildConfig.WEB_APP_HTTP_FALLBACK_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertTrue(activity.shows("Splash"))
        // Splash spinner plus loading cover spinner.
        assertEquals(2, activity.spinners())

        (shadowOf(webView).getJavascriptInterface("AndroidBridge") as AndroidBridge).onWebAppReady()
        pump()
        assertFalse(activity.shows("Splash"))
        assertEquals(0, activity.spinners())
    }

    @Test
    fun readinessTimeoutHidesTheSplashAfterTwelveSeconds() {
        val activity = launchApp().get()
        activity.awaitWebView()
        // pump runs whole 16 ms frames: 11_500 gives 718 frames (11,488 ms), and the later 1_000
        // gives 62 (992 ms), so the clock is at about 12.48 s, bracketing the twelve-second
        // timeout.
        pump(11_500)
        assertTrue(activity.shows("Splash"))
        pump(1_000)
        assertFalse(activity.shows("Splash"))
    }

    @Test
    fun backGoesBackInTheWebViewOnlyWhenItCan() {
        val activity = launchApp().get()
        val webView = activity.awaitWebView()
        // Nothing has been visited yet, so back must not reach the WebView.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, shadowOf(webView).goBackInvocations)

        shadowOf(webView).setCanGoBack(true)
        // The shadow's canGoBack is set and a history update is fired before back is pressed the
        // second time.
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, BuildConfig.WEB_APP_HTTP_FALLBACK_URL, false)
        pump()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun offlineShowsRetryWhichOpensTheWebViewOnceBackOnline() {
        // Set before launch so the very first screen is the offline one.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        val activity = launchApp().get()
        pump()
        val retry = activity.button()!!
        assertTrue(retry.text()!!.isNotBlank())
        // While offline no WebView exists at all, not just a hidden one.
        assertNull(activity.window.decorView.find(android.webkit.WebView::class.java))

        // Retrying while still offline must keep the retry screen.
        retry.click()
        assertTrue(activity.button() != null)

        // Both an active default network and Wi-Fi capabilities are in place before the next
        // retry.
        shadowOf(connectivity).setDefaultNetworkActive(true)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        activity.button()!!.click()
        activity.awaitWebView()
        assertNull(activity.button())
    }

    @Test
    fun fileChooserGivesThePageTheChosenUriOrNullOnCancel() {
        val activity = launchApp().get()
        val chrome = shadowOf(activity.awaitWebView()).webChromeClient
        // Minimal params; createIntent supplies the intent the activity is expected to start for
        // the result.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val received = mutableListOf<List<Uri>?>()
        val chosen = Uri.parse("content://media/external/images/1")

        // Each answer is recorded as a list, or as null when the chooser was cancelled.
        chrome.onShowFileChooser(null, { received += it?.toList() }, params)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("image/*", request.intent.type)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(chosen))

        chrome.onShowFileChooser(null, { received += it?.toList() }, params)
        // WebView expects the callback to be answered even on cancel; null is the cancel value.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(chosen), null), received)
    }

    @Test
    fun keyboardInsetsReachThePageOncePerChange() {
        val activity = launchApp().get()
        val webView = activity.awaitWebView()
        val density = activity.resources.displayMetrics.density

        // The same 600 px inset twice; only the first may be injected.
        repeat(2) {
            activity.showKeyboard(600)
            pump()
        }
        val injected = webView.recorded.scripts.map { it.first }.filter { it.contains("native-keyboard-inset") }
        assertEquals(1, injected.size)
        // The page gets dp, truncated: at density 2.0, 600 px becomes 300.
        assertTrue(injected[0].contains("var inset = ${(600 / density).toInt()};"))
        assertTrue(injected[0].contains("--momy-native-keyboard-inset") && injected[0].contains("aifo:native-keyboard-inset"))
    }
}
