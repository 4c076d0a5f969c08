/*
 * Tracks page loads for the web app host and decides when to call fallbackToHttp, markAsReady or
 * onLoadingError. Each HTTPS page start on the host clears httpsLoadHealthy and calls
 * startHttpsFallbackWatchdog. Each finished HTTPS page runs a JavaScript health check, and a
 * passing check sets the flag, removes the stored fallback runnable from fallbackHandler and calls
 * markAsReady. SSL errors, non-network main-frame errors and 5xx responses on the host lead to
 * fallbackToHttp with a reason string, while network-level errors call onLoadingError. All state
 * is in caller-owned MutableState objects and Handlers, and once triedHttpFallback is set, HTTPS
 * starts and finishes skip the watchdog and the health check.
 */
package com.midaren.chat

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Host of the build-config app URL, parsed once; the !! throws if that URL has no host.
 */
private val WEB_APP_HOST = Uri.parse(BuildConfig.WEB_APP_URL).host!!

class MomyWebViewClient(
   private val webView: WebView,
   private val isLoading: MutableState<Boolean>,
   private val triedHttpFallback: MutableState<Boolean>,
   private val httpsLoadHealthy: MutableState<Boolean>,
   private val fallbackHandler: Handler,
   private val fallbackRunnable: MutableState<Runnable?>,
   private val currentInitialUrl: MutableState<String?>,
   private val bridgeRef: MutableState<AndroidBridge?>,
   private val onFirstLoadComplete: () -> Unit,
   private val isWebReady: MutableState<Boolean>,
   private val readinessTimeoutRunnable: MutableState<Runnable?>,
   private val readinessHandler: Handler,
   private val canGoBack: MutableState<Boolean>,
   private val onLoadingError: () -> Unit
) : WebViewClient() {

   override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
      super.onPageStarted(view, url, favicon)
      isLoading.value = true
      Log.d("MomyWebView", "Page started: $url")
      // Only HTTPS page starts under the app host are watched; other pages just set isLoading.
      if (url != null && url.startsWith("https://$WEB_APP_HOST")) {
         // Once the HTTP fallback has been tried, landing on HTTPS again is only logged, and no
         // new watchdog is started.
         if (triedHttpFallback.value) {
            Log.w("MomyWebView", "HTTP fallback redirected back to HTTPS")
            return
         }

         // Cleared on every watched start, so a health pass from an earlier page cannot count for
         // this one.
         httpsLoadHealthy.value = false
         startHttpsFallbackWatchdog(fallbackHandler, fallbackRunnable, currentInitialUrl, triedHttpFallback, httpsLoadHealthy, bridgeRef, webView)
      }
   }

   override fun onPageFinished(view: WebView?, url: String?) {
      super.onPageFinished(view, url)
      Log.d("MomyWebView", "Page finished: $url")
      bridgeRef.value?.currentUrl = url

      // The health check runs only for HTTPS app pages before any fallback, and only when there is
      // a view to evaluate the script in.
      if (url != null && url.startsWith("https://$WEB_APP_HOST") && !triedHttpFallback.value && view != null) {
         view.evaluateJavascript("(function(){\n  return JSON.stringify({\n    href: location.href,\n    readyState: document.readyState,\n    bodyLength: document.body ? document.body.innerText.length : 0,\n    hasRoot: !!document.getElementById('__next') || !!document.getElementById('root'),\n    hasComposer: !!document.querySelector('textarea, input, [contenteditable=\"true\"]'),\n    title: document.title || ''\n  });\n})();") { result ->
            Log.d("MomyWebView", "JS health check result: $result")
            // A null result makes result!! throw, which lands in the catch below and is logged
            // like a parse failure.
            try {
               // The result may arrive as a JSON-encoded string that has to be unwrapped first
               val json = if (result!!.startsWith("\"")) JSONTokener(result).nextValue().toString() else result
               val health = JSONObject(json)
               val readyState = health.optString("readyState")
               val bodyLength = health.optInt("bodyLength")
               val hasRoot = health.optBoolean("hasRoot")
               // The page counts as healthy once it is loaded, has some text and an app root element
               if ((readyState == "complete" || readyState == "interactive") && bodyLength > 30 && hasRoot) {
                  // Example: readyState interactive, bodyLength 31 and hasRoot true pass, while
                  // bodyLength 30 or a missing root element leaves the flag false and the runnable
                  // pending.
                  httpsLoadHealthy.value = true
                  // Removing the stored runnable cancels the pending fallback for this load; a
                  // null runnable is skipped.
                  fallbackRunnable.value?.let { fallbackHandler.removeCallbacks(it) }
                  Log.d("MomyWebView", "HTTPS health check passed")
                  markAsReady(onFirstLoadComplete, isWebReady, readinessTimeoutRunnable, readinessHandler, "health_check")
               }
            } catch (e: Exception) {
               Log.e("MomyWebView", "Error parsing health check: " + e.message)
            }
         }
      }

      // Set on every finished page, whatever its host, and without waiting for the asynchronous
      // health-check callback above.
      view?.evaluateJavascript("window.MOMY_APP_CHANNEL = 'direct'; window.AIFO_APP_CHANNEL = 'direct';", null)

      isLoading.value = false
      // A null view reports no back history.
      canGoBack.value = view?.canGoBack() ?: false
   }

   override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
      val url = error?.url ?: ""
      Log.e("MomyWebView", "SSL error: " + url + " primaryError=" + error?.primaryError.toString())
      // For the app host the load is cancelled and fallbackToHttp gets a reason of the form
      // ssl_error_ plus the primary error; other hosts get the default handling.
      if (url.contains(WEB_APP_HOST)) {
         handler?.cancel()
         fallbackToHttp(triedHttpFallback, currentInitialUrl, bridgeRef, view, "ssl_error_" + error?.primaryError)
         return
      }
      super.onReceivedSslError(view, handler, error)
   }

   override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
      val requestUrl = request?.url?.toString() ?: ""
      // A missing error gives code 0, which matches none of the four network codes, so it takes
      // the fallback branch.
      val errorCode = error?.errorCode ?: 0
      // Only main-frame requests to the app host are handled; failing subresources and other hosts
      // reach super alone.
      if (requestUrl.contains(WEB_APP_HOST) && request != null && request.isForMainFrame) {
         Log.e("MomyWebView", "Received error: code=" + errorCode + " desc=" + error?.description.toString() + " url=" + requestUrl)
         // Host lookup, connect, timeout and I/O errors mean the device is offline
         if (errorCode != ERROR_HOST_LOOKUP && errorCode != ERROR_CONNECT && errorCode != ERROR_TIMEOUT && errorCode != ERROR_IO) {
            // Plain HTTP main-frame failures with a non-network code are not retried here.
            if (requestUrl.startsWith("https://")) {
               fallbackToHttp(triedHttpFallback, currentInitialUrl, bridgeRef, view, "received_error_$errorCode")
            }
         } else {
            Log.e("MomyWebView", "Showing offline screen reason=error_$errorCode")
            onLoadingError()
         }
      }
      super.onReceivedError(view, request, error)
   }

   override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
      val requestUrl = request?.url?.toString() ?: ""
      // Only 5xx responses count: 503 falls back, while 404 or a missing response (status 0) does
      // not.
      if (requestUrl.contains(WEB_APP_HOST) && request != null && request.isForMainFrame
         && (errorResponse?.statusCode ?: 0) >= 500 && requestUrl.startsWith("https://")) {
         fallbackToHttp(triedHttpFallback, currentInitialUrl, bridgeRef, view, "http_error_" + errorResponse?.statusCode)
      }
      super.onReceivedHttpError(view, request, errorResponse)
   }

   override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
      super.doUpdateVisitedHistory(view, url, isReload)
      // Refreshed here as well as in onPageFinished, so history changes reported outside a
      // finished load still update the back state.
      canGoBack.value = view?.canGoBack() ?: false
   }
}
