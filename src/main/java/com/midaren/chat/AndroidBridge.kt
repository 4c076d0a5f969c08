/*
 * Connects a WebView page to native billing, keyboard-inset reporting, debug queries and file
 * saving. The page calls the @JavascriptInterface methods. Replies come back either as returned
 * JSON strings or as scripts posted to the main thread that call window callbacks such as
 * onPurchaseSuccess or onNativeFileSaved, and these scripts log to the console when the page has
 * not defined the callback. Native code pushes keyboard state through injectKeyboardInsets, and
 * the host sets the load fields for getLoadDebugInfo to report. A file arrives either as one
 * base64 payload or as a start, append and finish sequence keyed by requestId in pendingSaves, and
 * both paths end in performNativeSave.
 */
package com.midaren.chat

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.midaren.chat.billing.BillingListener
import com.midaren.chat.billing.BillingManager
import com.midaren.chat.billing.BillingProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import org.json.JSONObject

/**
 * Acts as the JavaScript interface object and also as a lifecycle observer, so it can release
 * billing and drop unfinished chunked saves when its activity is destroyed.
 */
class AndroidBridge(private val webView: WebView) : DefaultLifecycleObserver {

    /**
     * Bound to the main looper; every Toast and evaluateJavascript call is posted through this
     * handler because JavascriptInterface methods run off the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val billingManager: BillingManager

    init {
        // The WebView's context must be an Activity; any other context makes this cast throw and
        // construction fails.
        val activity = webView.context as Activity
        billingManager = BillingProvider.create(
            activity,
            object : BillingListener {
                // Each billing callback splices its payload directly into the script source, so
                // the payload must already be a valid JavaScript expression such as a JSON object
                // literal.
                override fun onPurchaseSuccess(data: String) {
                    mainHandler.post {
                        val js = "if(typeof window.onPurchaseSuccess==='function'){" +
                                "window.onPurchaseSuccess($data);" +
                                "}else{console.log('[Midaren][billing] onPurchaseSuccess not registered'," + data + ");}"
                        webView.evaluateJavascript(js, null)
                    }
                }

                override fun onPurchaseFailed(error: String) {
                    mainHandler.post {
                        val js = "if(typeof window.onPurchaseFailed==='function'){" +
                                "window.onPurchaseFailed($error);" +
                                "}else{console.log('[Midaren][billing] onPurchaseFailed not registered'," + error + ");}"
                        webView.evaluateJavascript(js, null)
                    }
                }

                override fun onPurchaseConsumed(data: String) {
                    mainHandler.post {
                        val js = "if(typeof window.onPurchaseConsumed==='function'){" +
                                "window.onPurchaseConsumed($data);" +
                                "}else{console.log('[Midaren][billing] onPurchaseConsumed not registered'," + data + ");}"
                        webView.evaluateJavascript(js, null)
                    }
                }

                override fun onPurchaseConsumeFailed(error: String) {
                    mainHandler.post {
                        val js = "if(typeof window.onPurchaseConsumeFailed==='function'){" +
                                "window.onPurchaseConsumeFailed($error);" +
                                "}else{console.log('[Midaren][billing] onPurchaseConsumeFailed not registered'," + error + ");}"
                        webView.evaluateJavascript(js, null)
                    }
                }
            }
        )
        // The observer is registered only for a ComponentActivity; with any other Activity,
        // onDestroy is never called and billing is never released here.
        if (activity is ComponentActivity) {
            activity.lifecycle.addObserver(this)
        }
    }

    /**
     * Latest keyboard state, read back by getKeyboardDebugInfo; imeBottom is in physical pixels,
     * not CSS pixels.
     */
    var imeBottom = 0
    var isImeVisible = false

    /**
     * Starts at -1 so the first call always passes the duplicate check, even when it reports a
     * closed keyboard with bottom 0.
     */
    var lastInjectedBottom = -1
    var lastInjectedVisible = false

    /**
     * The caller passes the keyboard inset in physical pixels. The method converts it to CSS
     * pixels and writes it into the page as CSS custom properties and custom events under both the
     * momy and aifo prefixes.
     */
    fun injectKeyboardInsets(bottom: Int, visible: Boolean) {
        // Duplicate prevention
        if (bottom == lastInjectedBottom && visible == lastInjectedVisible) return

        // The last-injected values are updated before the post, so a repeated call that arrives
        // before the script runs is already treated as a duplicate.
        lastInjectedBottom = bottom
        lastInjectedVisible = visible
        this.imeBottom = bottom
        this.isImeVisible = visible

        val density = webView.resources.displayMetrics.density
        // Converts physical pixels to CSS pixels with truncation; for example, 840 px at density
        // 2.625 gives 320.
        val imeBottomCss = (bottom / density).toInt()

        // The heights are read inside the posted block, on the main thread, so they reflect layout
        // at injection time rather than at call time.
        mainHandler.post {
            val webViewHeight = (webView.height / density).toInt()
            // Without an Activity context, rootHeight falls back to the WebView's own height, so
            // the two values reported to the page match.
            val rootHeight = (webView.context as? Activity)?.let { 
                (it.window.decorView.height / density).toInt()
            } ?: webViewHeight

            val js = """
                (function(){
                  var inset = $imeBottomCss;
                  var open = $visible;
                  var webViewHeight = $webViewHeight;
                  var rootHeight = $rootHeight;
                  
                  // Inset CSS variables
                  document.documentElement.style.setProperty('--momy-native-keyboard-inset', inset + 'px');
                  if (document.body) document.body.style.setProperty('--momy-native-keyboard-inset', inset + 'px');
                  
                  // Backward compatibility
                  document.documentElement.style.setProperty('--aifo-native-keyboard-inset', inset + 'px');
                  if (document.body) document.body.style.setProperty('--aifo-native-keyboard-inset', inset + 'px');

                  // Events
                  var detail = { 
                      inset: inset, 
                      height: inset,
                      open: open,
                      webViewHeight: webViewHeight,
                      rootHeight: rootHeight
                  };
                  
                  window.dispatchEvent(new CustomEvent('momy:native-keyboard-inset', { detail: detail }));
                  window.dispatchEvent(new CustomEvent('aifo:native-keyboard-inset', { detail: detail }));
                })();
            """.trimIndent()
            webView.evaluateJavascript(js, null)

            // Android Debug logging
            Log.d("MomyKeyboard", "imeVisible=${visible} imeBottom=${bottom}px injected=true webViewHeight=$webViewHeight rootHeight=$rootHeight")
        }
    }

    /** Runs [block] on the main thread, where WebView's own methods must be called, and waits for its result. */
    private fun <T> onMainThread(block: () -> T): T =
        if (Looper.myLooper() == Looper.getMainLooper()) block() else FutureTask(block).also { mainHandler.post(it) }.get()

    /**
     * Releases the billing manager and discards every unfinished chunked save; buffered bytes of
     * those saves are lost and no failure callback is sent for them.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        Log.d("MomyBillingBridge", "AndroidBridge: onDestroy triggered")
        billingManager.onDestroy()
        pendingSaves.clear()
        super.onDestroy(owner)
    }

    /**
     * Plain state that the host writes while loading the page; getLoadDebugInfo only reports it
     * and never changes it.
     */
    var selectedInitialUrl: String? = null
    var triedHttpFallback = false
    var lastPreflightResult = "None"
    var lastPreflightError: String? = null
    var currentUrl: String? = null

    /**
     * Set by the host and run on the main thread when the page calls onWebAppReady; if it is null,
     * the signal is only logged.
     */
    var onReadyCallback: (() -> Unit)? = null

    @JavascriptInterface
    fun onWebAppReady() {
        Log.d("MomyWebView", "Web app ready signal received")
        mainHandler.post {
            onReadyCallback?.invoke()
        }
    }

    @JavascriptInterface
    fun getChannel(): String {
        // Always the constant "direct", the same value that the debug and support JSON objects
        // report as channel.
        return "direct"
    }

    // --- Direct Billing Bridge ---
    @JavascriptInterface
    fun startPurchase(sku: String) {
        // Passes the sku straight to the billing manager; the outcome arrives later through the
        // BillingListener callbacks wired in init.
        billingManager.startPurchase(sku)
    }

    @JavascriptInterface
    fun consumePurchase(input: String) {
        // Accepts either a JSON object or a bare purchase token.
        Log.d("MomyBillingBridge", "consumePurchase called rawInput=$input")
        try {
            val purchaseToken: String
            val sku: String?
            
            // Check if input is JSON object
            if (input.trim().startsWith("{")) {
                // With a JSON object, purchaseToken is required and sku is optional; for example,
                // {"purchaseToken":"t1","sku":"gold"} gives ("t1", "gold").
                val json = JSONObject(input)
                // A missing purchaseToken makes getString throw, which sends control to the catch
                // block, where the whole raw input is used as the token.
                purchaseToken = json.getString("purchaseToken")
                sku = if (json.has("sku")) json.getString("sku") else null
            } else {
                // Backward compatibility: handle as a plain purchaseToken string
                purchaseToken = input
                sku = null
            }
            billingManager.consumePurchase(purchaseToken, sku)
        } catch (e: Exception) {
            Log.e("MomyBillingBridge", "Error parsing consumePurchase input", e)
            // Fallback for plain string if JSON parsing fails
            billingManager.consumePurchase(input, null)
        }
    }

    @JavascriptInterface
    fun getBillingDebugInfo(): String {
        val context = webView.context
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val json = JSONObject()
        json.put("channel", "direct")
        json.put("packageName", context.packageName)
        json.put("isDebug", false)
        // No public key is bundled in this build
        json.put("iabPublicKeyPresent", "".isNotEmpty())
        json.put("appVersionName", packageInfo.versionName)
        json.put("appVersionCode", packageInfo.versionCode)
        
        // Add BillingManager status
        val billingStatus = billingManager.getDebugStatus()
        for ((key, value) in billingStatus) {
            json.put(key, value)
        }
        
        return json.toString()
    }

    // --- WebView Debug Bridge ---
    @JavascriptInterface
    fun getDevicePerfInfo(): String {
        val context = webView.context
        val json = JSONObject()
        json.put("channel", "direct")
        json.put("packageName", context.packageName)
        json.put("isDebug", false)
        json.put("hardwareAccelerated", webView.isHardwareAccelerated)
        // The user agent is read through onMainThread because WebSettings must be read on the UI
        // thread, while this method runs on the bridge thread.
        json.put("userAgent", onMainThread { webView.settings.userAgentString })
        json.put("androidVersion", Build.VERSION.RELEASE)
        json.put("webViewDebuggingEnabled", false)
        return json.toString()
    }

    // --- IME / Keyboard Debug Bridge ---
    @JavascriptInterface
    fun getKeyboardDebugInfo(): String {
        val context = webView.context
        val decorView = (context as? Activity)?.window?.decorView
        
        val density = webView.resources.displayMetrics.density
        
        val json = JSONObject()
        json.put("channel", "direct")
        // imeBottom stays in physical pixels, unlike the converted heights below, so compare it
        // with them only after dividing by density.
        json.put("imeBottom", imeBottom)
        json.put("imeVisible", isImeVisible)
        json.put("webViewHeight", (webView.height / density).toInt())
        json.put("rootHeight", (decorView?.let { (it.height / density).toInt() }) ?: -1)
        json.put("canScrollUp", webView.canScrollVertically(-1))
        json.put("canScrollDown", webView.canScrollVertically(1))
        json.put("softInputMode", (context as? Activity)?.window?.attributes?.softInputMode ?: -1)
        json.put("androidVersion", Build.VERSION.RELEASE)
        return json.toString()
    }

    // --- WebView Load Debug Bridge ---
    @JavascriptInterface
    fun getLoadDebugInfo(): String {
        val json = JSONObject()
        json.put("selectedInitialUrl", selectedInitialUrl)
        json.put("triedHttpFallback", triedHttpFallback)
        // If the host has not set currentUrl, the WebView's own URL is fetched on the main thread
        // instead.
        json.put("currentUrl", currentUrl ?: onMainThread { webView.url })
        json.put("lastPreflightResult", lastPreflightResult)
        json.put("lastPreflightError", lastPreflightError)
        return json.toString()
    }

    @JavascriptInterface
    fun getScrollDebugInfo(): String {
        val json = JSONObject()
        json.put("channel", "direct")
        json.put("webViewHeight", webView.height)
        json.put("canScrollDown", webView.canScrollVertically(1))
        json.put("canScrollUp", webView.canScrollVertically(-1))
        json.put("scrollY", webView.scrollY)
        json.put("androidVersion", Build.VERSION.RELEASE)
        return json.toString()
    }

    // --- File APIs - Chunked save data structures ---
    private class PendingFileSave(
        val requestId: String,
        val filename: String,
        val mimeType: String,
        val totalChunks: Int,
        val stream: ByteArrayOutputStream = ByteArrayOutputStream(),
        val receivedChunks: MutableSet<Int> = mutableSetOf(),
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * A concurrent map keyed by requestId, because bridge calls and onDestroy can reach it from
     * different threads.
     */
    private val pendingSaves = ConcurrentHashMap<String, PendingFileSave>()

    // --- File APIs ---
    @JavascriptInterface
    fun saveFile(json: String) {
        /**
         * Declared outside the try block so the failure callback can carry whatever values were
         * parsed before the exception.
         */
        var requestId = ""
        var filename = ""
        var mimeType = ""
        try {
            Log.d("MomyWebViewDownload", "saveFile invoked rawLength=${json.length}")
            val obj = if (json.trim().startsWith("{")) {
                JSONObject(json)
            } else {
                // Legacy fallback if only base64 string passed
                JSONObject().apply { put("base64", json) }
            }
            
            requestId = obj.optString("requestId", "")
            // The default name uses the current time in milliseconds, and sanitizeFilename runs on
            // both supplied and default names.
            filename = sanitizeFilename(obj.optString("filename", "momy-download-${System.currentTimeMillis()}"))
            mimeType = obj.optString("mimeType", "application/octet-stream")
            var base64 = obj.optString("base64", "")

            Log.d("MomyWebViewDownload", "saveFile start requestId=$requestId filename=$filename mime=$mimeType base64Length=${base64.length}")

            // Empty data is reported with the default SAVE_ERROR code, as are base64 decode
            // failures.
            if (base64.isEmpty()) {
                throw IllegalArgumentException("Base64 data is empty")
            }

            // Strips a data URL prefix; for example, data:text/plain;base64,SGk= leaves only SGk=
            // to decode.
            if (base64.contains("base64,")) {
                base64 = base64.substringAfter("base64,")
            }

            val fileBytes = Base64.decode(base64, Base64.DEFAULT)
            performNativeSave(requestId, filename, mimeType, fileBytes)
        } catch (e: Exception) {
            handleSaveError(requestId, filename, mimeType, e)
        }
    }

    /**
     * Three-argument form for callers that do not use JSON. It wraps the values into the JSON form
     * with no requestId, so the callbacks report an empty requestId.
     */
    @JavascriptInterface
    fun saveFile(base64: String, filename: String, mimeType: String) {
        val json = JSONObject().apply {
            put("base64", base64)
            put("filename", filename)
            put("mimeType", mimeType)
        }.toString()
        saveFile(json)
    }

    @JavascriptInterface
    fun startFileSave(json: String) {
        var requestId = ""
        var filename = ""
        var mimeType = ""
        try {
            Log.d("MomyWebViewDownload", "startFileSave invoked rawLength=${json.length}")
            val obj = JSONObject(json)
            requestId = obj.optString("requestId", "")
            
            if (requestId.isEmpty()) {
                handleSaveError("", "", "", Exception("INVALID_JSON: requestId missing"), "INVALID_JSON")
                return
            }

            filename = sanitizeFilename(obj.optString("filename", "momy-download-${System.currentTimeMillis()}"))
            mimeType = obj.optString("mimeType", "application/octet-stream")
            // Defaults to 0 when totalChunks is absent; finishFileSave then accepts the save with
            // any number of chunks, including none.
            val totalChunks = obj.optInt("totalChunks", 0)

            Log.d("MomyWebViewDownload", "chunked save start requestId=$requestId filename=$filename mime=$mimeType totalChunks=$totalChunks")

            // A second start with the same requestId replaces the earlier entry and discards its
            // buffered bytes.
            pendingSaves[requestId] = PendingFileSave(
                requestId = requestId,
                filename = filename,
                mimeType = mimeType,
                totalChunks = totalChunks
            )
        } catch (e: Exception) {
            handleSaveError(requestId, filename, mimeType, e, "NATIVE_EXCEPTION")
        }
    }

    @JavascriptInterface
    fun appendFileChunk(json: String) {
        var requestId = ""
        try {
            Log.d("MomyWebViewDownload", "appendFileChunk invoked rawLength=${json.length}")
            val obj = JSONObject(json)
            requestId = obj.optString("requestId", "")
            if (requestId.isEmpty()) {
                handleSaveError("", "", "", Exception("INVALID_JSON: requestId missing"), "INVALID_JSON")
                return
            }

            // A missing index defaults to -1 and is tracked like any other index value.
            val index = obj.optInt("index", -1)
            val base64Chunk = obj.optString("base64Chunk", "")

            val pending = pendingSaves[requestId] ?: throw Exception("No pending save found for requestId=$requestId")

            // A repeated index is ignored without error, so a resent chunk does not duplicate
            // bytes in the file.
            if (pending.receivedChunks.contains(index)) {
                Log.w("MomyWebViewDownload", "Duplicate chunk index=$index for requestId=$requestId")
                return
            }

            val chunkBytes = Base64.decode(base64Chunk, Base64.DEFAULT)
            pending.stream.write(chunkBytes)
            pending.receivedChunks.add(index)
            
            Log.d("MomyWebViewDownload", "chunk received requestId=$requestId index=$index")
        } catch (e: Exception) {
            val pending = pendingSaves[requestId]
            handleSaveError(requestId, pending?.filename ?: "", pending?.mimeType ?: "", e, "NATIVE_EXCEPTION")
            if (requestId.isNotEmpty()) pendingSaves.remove(requestId)
        }
    }

    @JavascriptInterface
    fun finishFileSave(json: String) {
        var requestId = ""
        try {
            Log.d("MomyWebViewDownload", "finishFileSave invoked rawLength=${json.length}")
            val obj = JSONObject(json)
            requestId = obj.optString("requestId", "")
            if (requestId.isEmpty()) {
                handleSaveError("", "", "", Exception("INVALID_JSON: requestId missing"), "INVALID_JSON")
                return
            }

            val pending = pendingSaves[requestId] ?: throw Exception("No pending save found for requestId=$requestId")

            // For example, with 3 of 5 chunks received, this throws "Received 3/5", and the catch
            // block reports the failure and removes the entry.
            if (pending.receivedChunks.size < pending.totalChunks) {
                throw Exception("Incomplete chunks. Received ${pending.receivedChunks.size}/${pending.totalChunks}")
            }

            val fileBytes = pending.stream.toByteArray()
            // performNativeSave reports its own failures, so the removal on the next line runs
            // whether or not the write succeeded.
            performNativeSave(requestId, pending.filename, pending.mimeType, fileBytes)
            pendingSaves.remove(requestId)
        } catch (e: Exception) {
            val pending = pendingSaves[requestId]
            handleSaveError(requestId, pending?.filename ?: "", pending?.mimeType ?: "", e, "NATIVE_EXCEPTION")
            if (requestId.isNotEmpty()) pendingSaves.remove(requestId)
        }
    }

    @JavascriptInterface
    fun abortFileSave(json: String) {
        try {
            Log.d("MomyWebViewDownload", "abortFileSave invoked rawLength=${json.length}")
            val obj = JSONObject(json)
            val requestId = obj.optString("requestId", "")
            if (requestId.isNotEmpty()) {
                pendingSaves.remove(requestId)
                Log.d("MomyWebViewDownload", "chunked save aborted requestId=$requestId")
            }
        } catch (e: Exception) {
            Log.e("MomyWebViewDownload", "Error in abortFileSave", e)
        }
    }

    @JavascriptInterface
    fun pingChunkedBridge(): String {
        // Gives the page a fixed reply it can check to confirm the chunked save methods are
        // present.
        return "chunked-ok"
    }

    /**
     * Writes the bytes to the public Downloads folder. It reports success through
     * onNativeFileSaved and any exception through handleSaveError, and both reports go to the page
     * from the main thread.
     */
    private fun performNativeSave(requestId: String, filename: String, mimeType: String, fileBytes: ByteArray) {
        val context = webView.context
        var savedUri = ""
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, filename)
                    put(MediaStore.Downloads.MIME_TYPE, mimeType)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // IS_PENDING set to 1 keeps the new entry hidden from other apps until it is
                    // cleared after the write.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                if (uri != null) {
                    var written = false
                    try {
                        resolver.openOutputStream(uri)?.use { out ->
                            out.write(fileBytes)
                            savedUri = uri.toString()
                            written = true
                        }
                    } finally {
                        // Removes the inserted row when the stream could not be opened or the
                        // write threw, so no empty download remains.
                        if (!written) resolver.delete(uri, null, null)
                    }
                    // The values are cleared so the update changes only IS_PENDING and leaves the
                    // name, MIME type and path unchanged.
                    contentValues.clear()
                    contentValues.put(MediaStore.Downloads.IS_PENDING, 0)
                    resolver.update(uri, contentValues, null, null)
                    if (!written) {
                        throw Exception("Failed to open output stream or write file")
                    }
                } else {
                    throw Exception("Failed to open output stream or write file")
                }
            } else {
                // Before Android Q, the file goes straight into the shared Downloads directory,
                // which is created if missing.
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloadsDir.exists()) downloadsDir.mkdirs()
                // Splits at the last dot; for example, report.pdf gives report and .pdf,
                // archive.tar.gz gives archive.tar and .gz, and a name with no dot gets an empty
                // extension.
                val baseName = filename.substringBeforeLast('.')
                val extension = filename.substring(baseName.length)
                var file = File(downloadsDir, filename)
                var copy = 0
                // Picks the first free name, so a second report.pdf becomes report (1).pdf and a
                // third becomes report (2).pdf.
                while (file.exists()) file = File(downloadsDir, "$baseName (${++copy})$extension")
                FileOutputStream(file).use { out ->
                    out.write(fileBytes)
                    savedUri = Uri.fromFile(file).toString()
                }
            }

            Log.d("MomyWebViewDownload", "save success requestId=$requestId uri=$savedUri")

            // The success JSON is spliced into the script as an object literal, and a short toast
            // is shown on the main thread.
            mainHandler.post {
                Toast.makeText(context, "فایل ذخیره شد", Toast.LENGTH_SHORT).show()
                val json = JSONObject().apply {
                    put("success", true)
                    put("requestId", requestId)
                    put("filename", filename)
                    put("uri", savedUri)
                    put("mimeType", mimeType)
                }
                val js = "if(typeof window.onNativeFileSaved==='function'){window.onNativeFileSaved($json);}else{console.log('[Midaren][download] onNativeFileSaved is not registered',$json);}"
                webView.evaluateJavascript(js, null)
            }
        } catch (e: Exception) {
            handleSaveError(requestId, filename, mimeType, e)
        }
    }

    /**
     * Logs the failure, then on the main thread shows a short toast and calls
     * onNativeFileSaveFailed with code and message; a null exception message becomes "Unknown
     * error".
     */
    private fun handleSaveError(requestId: String, filename: String, mimeType: String, e: Exception, errorCode: String = "SAVE_ERROR") {
        Log.e("MomyWebViewDownload", "save failed requestId=$requestId type=${e.javaClass.simpleName} message=${e.message}")
        mainHandler.post {
            Toast.makeText(webView.context, "ذخیره فایل ناموفق بود", Toast.LENGTH_SHORT).show()
            val json = JSONObject().apply {
                put("success", false)
                put("requestId", requestId)
                put("filename", filename)
                put("mimeType", mimeType)
                put("code", errorCode)
                put("message", e.message ?: "Unknown error")
            }
            val js = "if(typeof window.onNativeFileSaveFailed==='function'){window.onNativeFileSaveFailed($json);}else{console.log('[Midaren][download] onNativeFileSaveFailed is not registered',$json);}"
            webView.evaluateJavascript(js, null)
        }
    }

    private fun sanitizeFilename(input: String): String {
        // Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe with underscores; for example, a/b:c.txt becomes a_b_c.txt.
        return input.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }

    @JavascriptInterface
    fun getFileSupportInfo(): String {
        val json = JSONObject().apply {
            put("canUpload", true)
            put("canDownloadUrl", true)
            put("canSaveBase64", true)
            put("canSaveChunked", true)
            // 512000 base64 characters, which decode to about 384000 bytes because every 4
            // characters carry 3 bytes; larger files fit the chunked path.
            put("maxRecommendedBase64CharsPerCall", 500 * 1024) // 500K base64 characters
            put("androidVersion", Build.VERSION.RELEASE)
            put("channel", "direct")
        }
        return json.toString()
    }
}
