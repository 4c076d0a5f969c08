/*
 * Hosts a web app in a WebView and decides, before any page loads, whether to start from the HTTPS
 * address or the HTTP fallback. The activity checks connectivity first: when offline it shows a
 * retry screen, and otherwise WebViewScreen runs a preflight request on an IO thread, stores the
 * chosen start URL in Compose state, and only then creates the WebView under a loading cover and a
 * splash overlay. Readiness is recorded once through markAsReady, either when the bridge signals
 * it or when a 12-second timer fires. The internal helpers at the end take the same MutableState
 * objects and main-looper handlers that WebViewScreen passes to MomyWebViewClient, so readiness,
 * watchdog and fallback decisions all read and write one shared state. File picks requested by web
 * content go back to the activity's result launcher, and keyboard insets are forwarded to the
 * bridge.
 */
package com.midaren.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.midaren.chat.ui.theme.Momy24Theme
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Used as both the connect and the read timeout of each preflight request, so a HEAD followed by a
 * GET retry can wait through up to four such intervals.
 */
private const val HTTPS_PREFLIGHT_TIMEOUT_MS = 1000
/**
 * Delay after arming before the HTTPS watchdog checks whether the load is healthy.
 */
private const val WATCHDOG_TIMEOUT_MS = 4000L
/**
 * A const val requires these BuildConfig fields to be compile-time String constants.
 */
private const val WEB_APP_HTTPS_URL = BuildConfig.WEB_APP_URL
private const val WEB_APP_HTTP_FALLBACK_URL = BuildConfig.WEB_APP_HTTP_FALLBACK_URL

/**
 * Owns the Compose content, the single pending file-chooser callback and the bridge reference that
 * keyboard inset events are sent to.
 */
class MainActivity : ComponentActivity() {
    /**
     * Null until WebViewScreen creates the WebView and calls onBridgeCreated, so inset events that
     * arrive earlier are dropped by the safe call.
     */
    private var bridge: AndroidBridge? = null
    /**
     * Holds the WebView's callback between openFileChooser and the activity result. WebView
     * expects each callback to receive exactly one value, so it is always answered, with null if
     * nothing was picked.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data.takeIf { result.resultCode == RESULT_OK }
        val clip = data?.clipData
        // Multi-select results come back in clipData and single picks in data. For example, three
        // selected files give a three-element array, and one file gives a single-element array.
        val uris = if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri } else data?.data?.let { arrayOf(it) }
        fileChooserCallback?.onReceiveValue(uris)
        // Cleared after delivery so that a later result cannot answer an already completed
        // request.
        fileChooserCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sends the IME's bottom inset and visibility to the bridge on every insets change while
        // the keyboard opens and closes.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
            val ime = WindowInsetsCompat.Type.ime()
            bridge?.injectKeyboardInsets(insets.getInsets(ime).bottom, insets.isVisible(ime))
            // Returning the default dispatch lets child views still receive and consume the
            // insets.
            ViewCompat.onApplyWindowInsets(view, insets)
        }
        setContent {
            Momy24Theme {
                // Checked once when first composed. Only onRetry or a loading error from the
                // WebView changes it afterwards.
                val isOnline = remember { mutableStateOf(checkInternetConnection(this)) }
                // Cleared through onFirstLoadComplete, which markAsReady calls at most once.
                val isSplashVisible = remember { mutableStateOf(true) }
                if (isOnline.value) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        // While isOnline is false this subtree is removed, and on a later
                        // successful retry it is composed fresh, which runs the preflight again
                        // with new state.
                        WebViewScreen(
                            onFirstLoadComplete = { isSplashVisible.value = false },
                            onBridgeCreated = { bridge = it },
                            onFileChooseRequested = ::openFileChooser,
                            onLoadingError = { isOnline.value = false }
                        )
                        // Placed after the WebView in the Box so that it draws on top until
                        // readiness.
                        if (isSplashVisible.value) SplashScreen()
                    }
                } else {
                    OfflineScreen(onRetry = { isOnline.value = checkInternetConnection(this@MainActivity) })
                }
            }
        }
    }

    /**
     * Answers any earlier unanswered request with null before storing the new callback, so the
     * WebView is never left waiting.
     */
    private fun openFileChooser(callback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams?) {
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = callback
        val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(params?.acceptTypes?.firstOrNull { it.isNotBlank() } ?: "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        // If no app can handle the intent, the callback is cleared and answered with null so that
        // web content can open the chooser again.
        try {
            fileChooser.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("MomyWebView", "No file chooser available", e)
            fileChooserCallback = null
            callback?.onReceiveValue(null)
        }
    }
}

/**
 * Full-screen logo cropped to the screen's aspect ratio, with a spinner 100 dp above the bottom
 * edge.
 */
@Composable
fun SplashScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF090D16))
    ) {
        Image(
            painter = painterResource(id = R.drawable.splash_logo),
            contentDescription = "Splash",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 100.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(40.dp),
                color = Color(0xFF2196F3),
                strokeWidth = 4.dp
            )
        }
    }
}

/**
 * Full-screen offline image stretched to the screen size, with a retry button at 60% width kept
 * above the navigation bar.
 */
@Composable
fun OfflineScreen(onRetry: () -> Unit) {
    // Keyed on Unit, so these logs run once each time the screen enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) {
        Log.d("MomyWebView", "Showing fullscreen offline image")
        Log.d("MomyWebView", "Offline image layout mode=FillBounds")
        Log.d("MomyWebView", "Offline screen root fillMaxSize=true")
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF090D16))
    ) {
        // Background Image covers the complete screen
        Image(
            painter = painterResource(id = R.drawable.offline_state),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        // Retry button overlaid at the bottom
        Box(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 32.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            Button(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(0.6f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2196F3)),
                content = OfflineScreenComposables.retryButtonContent
            )
        }
    }
}

/**
 * Runs the preflight, then builds the WebView once a start URL exists, and owns the state that the
 * WebView client, the bridge and the timers share.
 */
@Composable
fun WebViewScreen(
    onFirstLoadComplete: () -> Unit,
    onBridgeCreated: (AndroidBridge) -> Unit,
    onFileChooseRequested: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Unit,
    onLoadingError: () -> Unit
) {
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val canGoBack = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val isWebReady = remember { mutableStateOf(false) }
    val bridgeRef = remember { mutableStateOf<AndroidBridge?>(null) }
    
    // Null until the preflight finishes. It gates creation of the WebView, the readiness timer and
    // the loading cover.
    val currentInitialUrl = remember { mutableStateOf<String?>(null) }
    val lastPreflightResult = remember { mutableStateOf("None") }
    val lastPreflightError = remember { mutableStateOf<String?>(null) }
    // One-shot flag so that fallbackToHttp can switch to HTTP at most once per composition.
    val triedHttpFallback = remember { mutableStateOf(false) }
    // The watchdog skips the fallback while this is true.
    val httpsLoadHealthy = remember { mutableStateOf(false) }
    // Both handlers post to the main looper, so their runnables can touch the WebView and Compose
    // state directly.
    val watchdogHandler = remember { Handler(Looper.getMainLooper()) }
    val watchdogRunnable = remember { mutableStateOf<Runnable?>(null) }

    // Readiness timeout state
    val readinessTimeoutRunnable = remember { mutableStateOf<Runnable?>(null) }
    val readinessTimeoutHandler = remember { Handler(Looper.getMainLooper()) }

    // Runs when the start URL becomes non-null and posts a 12000 ms timer that forces readiness if
    // the page never signals it.
    LaunchedEffect(currentInitialUrl.value) {
        if (currentInitialUrl.value != null) {
            val timeoutRunnable = Runnable {
                Log.w("MomyWebView", "Readiness timeout reached (12s)")
                markAsReady(onFirstLoadComplete, isWebReady, readinessTimeoutRunnable, readinessTimeoutHandler, "timeout")
            }
            readinessTimeoutRunnable.value = timeoutRunnable
            @Suppress("MagicNumber")
            readinessTimeoutHandler.postDelayed(timeoutRunnable, 12000)
        }
    }

    // On leaving composition, removes both pending runnables before destroying the WebView, so
    // that neither fires against a destroyed view.
    DisposableEffect(Unit) {
        onDispose {
            watchdogRunnable.value?.let { watchdogHandler.removeCallbacks(it) }
            readinessTimeoutRunnable.value?.let { readinessTimeoutHandler.removeCallbacks(it) }
            webViewRef.value?.destroy()
        }
    }

    val context = LocalContext.current

    // Perform HTTPS preflight check as a suspend function
    LaunchedEffect(Unit) {
        // Same user-agent suffix as the WebView settings below, so the preflight and the page send
        // an identical agent.
        val userAgent = WebSettings.getDefaultUserAgent(context) + " Momy24App/1.0 Channel/direct"
        // Suspends while the IO request runs. Assigning the result triggers the recomposition that
        // places the AndroidView and starts the readiness timer.
        val startUrl = runPreflight(lastPreflightResult, lastPreflightError, userAgent)
        Log.d("MomyWebView", "Initial URL selected: $startUrl")
        currentInitialUrl.value = startUrl
    }

    // Enabled only while canGoBack is true. Otherwise the back press falls through to the system
    // default.
    BackHandler(enabled = canGoBack.value) {
        webViewRef.value?.let { view ->
            if (view.canGoBack()) {
                view.goBack()
            }
        }
    }

    // Using a Box to allow placing splash screen on top
    Box(modifier = Modifier.fillMaxSize()) {
        // Only place AndroidView once currentInitialUrl is non-null
        if (currentInitialUrl.value != null) {
            // The factory runs once per AndroidView instance, and all setup, including the first
            // loadUrl, happens inside it.
            AndroidView(
                factory = { _ ->
                    Log.d("MomyWebView", "WebView created")
                    WebView(context).apply {
                        setBackgroundColor(android.graphics.Color.parseColor("#090D16"))

                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        
                        // Hardware layer for the WebView
                        setLayerType(View.LAYER_TYPE_HARDWARE, null)

                        // Routes file-input requests from the page to the callback the activity
                        // supplied.
                        webChromeClient = MomyWebChromeClient(onFileChooseRequested)

                        WebView.setWebContentsDebuggingEnabled(false)

                        // The bridge is created and added before loadUrl, because an added
                        // JavaScript interface becomes visible to pages only from the next load
                        // onward.
                        val androidBridge = AndroidBridge(this)
                        bridgeRef.value = androidBridge
                        // Copies the preflight outcome into the bridge at creation time, so later
                        // state changes are not reflected there.
                        androidBridge.selectedInitialUrl = currentInitialUrl.value
                        androidBridge.lastPreflightResult = lastPreflightResult.value
                        androidBridge.lastPreflightError = lastPreflightError.value
                        // A bridge signal and the 12-second timer both go through markAsReady, and
                        // whichever comes first wins.
                        androidBridge.onReadyCallback = {
                            markAsReady(onFirstLoadComplete, isWebReady, readinessTimeoutRunnable, readinessTimeoutHandler, "bridge_signal")
                        }
                        onBridgeCreated(androidBridge)
                        addJavascriptInterface(androidBridge, "AndroidBridge")

                        // Receives the same state objects and handlers that the helper functions
                        // below operate on.
                        webViewClient = MomyWebViewClient(
                            webView = this,
                            isLoading = isLoading,
                            triedHttpFallback = triedHttpFallback,
                            httpsLoadHealthy = httpsLoadHealthy,
                            fallbackHandler = watchdogHandler,
                            fallbackRunnable = watchdogRunnable,
                            currentInitialUrl = currentInitialUrl,
                            bridgeRef = bridgeRef,
                            onFirstLoadComplete = onFirstLoadComplete,
                            isWebReady = isWebReady,
                            readinessTimeoutRunnable = readinessTimeoutRunnable,
                            readinessHandler = readinessTimeoutHandler,
                            canGoBack = canGoBack,
                            onLoadingError = onLoadingError
                        )

                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            allowFileAccess = true
                            allowContentAccess = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            javaScriptCanOpenWindowsAutomatically = true
                            // An HTTPS page cannot load HTTP subresources under this mode.
                            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            
                            userAgentString = WebSettings.getDefaultUserAgent(context) + " Momy24App/1.0 Channel/direct"
                        }

                        // Loads whichever URL the preflight selected, HTTPS or the HTTP fallback.
                        currentInitialUrl.value?.let {
                            Log.d("MomyWebView", "Loading WebView url=$it")
                            loadUrl(it)
                        }
                        
                        // Kept for back navigation and for destroy on dispose.
                        webViewRef.value = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    webViewRef.value = view
                }
            )
        }

        // Loading cover until the web app is ready
        if ((isLoading.value && !isWebReady.value) || currentInitialUrl.value == null) {
            // Shown while no URL is chosen, or while loading before readiness. Once isWebReady is
            // true, later loads do not bring the cover back.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF090D16)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    color = Color(0xFF2196F3)
                )
            }
        }
    }
}

/**
 * Treats Wi-Fi, cellular or Ethernet transport as online without checking that the network
 * actually reaches the internet, so a Wi-Fi network without internet access still returns true.
 */
fun checkInternetConnection(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network or no capabilities both count as offline.
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    val online = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
           capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
           capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    Log.d("MomyWebView", "Internet check online=$online")
    return online
}

/**
 * Central function to hide native splash/loading screen safely.
 */
internal fun markAsReady(
    onFirstLoadComplete: () -> Unit,
    isWebReady: MutableState<Boolean>,
    timeoutRunnable: MutableState<Runnable?>,
    handler: Handler,
    reason: String
) {
    // The isWebReady guard makes repeated calls no-ops. For example, a bridge signal at 3 s hides
    // the splash and cancels the timer, and any later call changes nothing.
    if (!isWebReady.value) {
        Log.d("MomyWebView", "Native loading hidden. Reason: $reason")
        isWebReady.value = true
        onFirstLoadComplete()
        timeoutRunnable.value?.let { handler.removeCallbacks(it) }
    }
}

/**
 * Unified HTTP fallback logic, guarded against repeated fallback.
 */
internal fun fallbackToHttp(
    triedHttpFallback: MutableState<Boolean>,
    currentInitialUrl: MutableState<String?>,
    bridgeRef: MutableState<AndroidBridge?>,
    view: WebView?,
    reason: String
) {
    // Skips the fallback if it already happened or if the start URL was already the HTTP address.
    if (!triedHttpFallback.value && currentInitialUrl.value != WEB_APP_HTTP_FALLBACK_URL) {
        // Flags are set before the load is posted, so a second trigger that arrives before the
        // post runs is already blocked.
        triedHttpFallback.value = true
        bridgeRef.value?.triedHttpFallback = true
        Log.e("MomyWebView", "Falling back to HTTP reason=$reason")
        // With a null view only the flags change and nothing is loaded.
        view?.post {
            view.stopLoading()
            view.loadUrl(WEB_APP_HTTP_FALLBACK_URL)
        }
    }
}

/**
 * Unified watchdog starter/canceller.
 */
internal fun startHttpsFallbackWatchdog(
    handler: Handler,
    watchdogRunnable: MutableState<Runnable?>,
    currentInitialUrl: MutableState<String?>,
    triedHttpFallback: MutableState<Boolean>,
    httpsLoadHealthy: MutableState<Boolean>,
    bridgeRef: MutableState<AndroidBridge?>,
    view: WebView?
) {
    // Cancels any earlier watchdog so that only one is pending at a time.
    watchdogRunnable.value?.let { handler.removeCallbacks(it) }
    // Conditions are read when the runnable fires, not when it is armed. If the load is marked
    // healthy within 4000 ms, the fallback does not happen.
    val runnable = Runnable {
        if (currentInitialUrl.value == WEB_APP_HTTPS_URL &&
            !triedHttpFallback.value &&
            !httpsLoadHealthy.value) {
            Log.e("MomyWebView", "HTTPS watchdog timeout, falling back to HTTP")
            fallbackToHttp(triedHttpFallback, currentInitialUrl, bridgeRef, view, "watchdog_timeout")
        }
    }
    watchdogRunnable.value = runnable
    handler.postDelayed(runnable, WATCHDOG_TIMEOUT_MS)
    Log.d("MomyWebView", "HTTPS watchdog armed timeout=$WATCHDOG_TIMEOUT_MS")
}

/**
 * Returns the HTTPS URL when the server answers with a status from 200 to 399, and the HTTP
 * fallback URL otherwise. Both the outcome and any error are recorded for the bridge.
 */
private suspend fun runPreflight(
    lastPreflightResult: MutableState<String>,
    lastPreflightError: MutableState<String?>,
    userAgent: String
): String = withContext(Dispatchers.IO) {
    var connection: HttpsURLConnection? = null
    Log.d("MomyWebView", "HTTPS preflight start url=$WEB_APP_HTTPS_URL")
    try {
        val url = URL(WEB_APP_HTTPS_URL)
        connection = url.openConnection() as HttpsURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = HTTPS_PREFLIGHT_TIMEOUT_MS
        connection.readTimeout = HTTPS_PREFLIGHT_TIMEOUT_MS
        // Redirects are not followed, so a 3xx response counts directly as a reachable HTTPS
        // server.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", userAgent)

        var responseCode = connection.responseCode
        Log.d("MomyWebView", "HTTPS preflight (HEAD) success status=$responseCode")
        // Some servers reject HEAD, so a 403 or 405 response is retried once as GET on a new
        // connection.
        if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN || responseCode == HttpsURLConnection.HTTP_BAD_METHOD) {
            connection.disconnect()
            // The GET connection keeps the default redirect setting, unlike the HEAD request.
            connection = url.openConnection() as HttpsURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = HTTPS_PREFLIGHT_TIMEOUT_MS
            connection.readTimeout = HTTPS_PREFLIGHT_TIMEOUT_MS
            connection.setRequestProperty("User-Agent", userAgent)
            responseCode = connection.responseCode
            Log.d("MomyWebView", "HTTPS preflight (GET) success status=$responseCode")
        }
        
        lastPreflightResult.value = "Success ($responseCode)"

        // Covers 200 through 399. For example, 301 selects HTTPS, while 404 or 500 selects HTTP.
        if (responseCode in HttpsURLConnection.HTTP_OK until HttpsURLConnection.HTTP_BAD_REQUEST) {
            WEB_APP_HTTPS_URL
        } else {
            WEB_APP_HTTP_FALLBACK_URL
        }
    } catch (e: Exception) {
        Log.e("MomyWebView", "HTTPS preflight failed type=${e.javaClass.simpleName} message=${e.message}")
        lastPreflightResult.value = "Failed"
        lastPreflightError.value = "${e.javaClass.simpleName}: ${e.message}"
        WEB_APP_HTTP_FALLBACK_URL
    } finally {
        // Disconnects whichever connection is current. The HEAD connection was already closed if
        // the GET retry ran.
        connection?.disconnect()
    }
}
