package com.midaren.chat

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host (README): `mvn -q test -Dtest=StartApp`, with `-Dnetwork=off` for a
 * device without network. Launches MainActivity and prints what it shows. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Network off is simulated by deactivating the default network before launch.
        if (System.getProperty("network") == "off") {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
            shadowOf(connectivity as ConnectivityManager).setDefaultNetworkActive(false)
        }
        val activity = launchApp().get()
        pump()
        println("MainActivity started; splash shown: ${activity.shows("Splash")}")
        // A clickable node means the retry button is shown, and in that case no WebView is ever
        // placed.
        if (activity.button() != null) {
            println("Screen: OfflineScreen (offline image and retry button)")
            return
        }
        val webView = activity.awaitWebView()
        println("Screen: WebViewScreen, WebView loaded ${shadowOf(webView).lastLoadedUrl}")
        // 12.5 s passes the 12 s readiness timeout, even if the page never reports ready.
        pump(12_500)
        println("Splash shown after the 12 s readiness timeout: ${activity.shows("Splash")}")
    }
}
