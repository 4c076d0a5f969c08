package com.midaren.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val connectivity =
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun startShowsSplashOverWebViewUntilTheWebAppIsReady() {
        val activity = launchApp().get()
        pump()
        assertTrue(activity.shows("Splash"))

        val webView = activity.awaitWebView()
        assertEquals("http://chat.webapp.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.shows("Splash"))

        (shadowOf(webView).getJavascriptInterface("AndroidBridge") as AndroidBridge).onWebAppReady()
        pump()
        assertFalse(activity.shows("Splash"))
    }

    @Test
    fun offlineShowsRetryWhichOpensTheWebViewOnceBackOnline() {
        shadowOf(connectivity).setDefaultNetworkActive(false)
        val activity = launchApp().get()
        pump()
        val retry = activity.button()!!
        assertTrue(retry.text()!!.isNotBlank())
        assertNull(activity.window.decorView.find(android.webkit.WebView::class.java))

        retry.click()
        assertTrue(activity.button() != null)

        shadowOf(connectivity).setDefaultNetworkActive(true)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        activity.button()!!.click()
        activity.awaitWebView()
        assertNull(activity.button())
    }
}
