/*
 * Drives the AndroidBridge interface of a launched MainActivity directly, the way the page would,
 * and checks its answers by reading back the scripts the bridge evaluated on the recording WebView
 * shadow. Each test calls bridge methods and then pumps the main looper so posted callbacks run.
 * Only after that does it parse the recorded window.<name>(...) calls into JSON payloads. File
 * saves are checked against in-memory streams registered with the shadow content resolver for the
 * Downloads URIs the bridge inserts.
 */
package com.midaren.chat

import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The page's side of window.AndroidBridge, played on the bridge that the started app registers. */
class AndroidBridgeTest : AppTest() {
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var webView: WebView
    private lateinit var bridge: AndroidBridge

    @Before
    fun start() {
        app = launchApp()
        webView = app.get().awaitWebView()
        // Fetched from the shadow rather than constructed, so the tests exercise the very instance
        // the activity registered under the page's name.
        bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as AndroidBridge
    }

    /** The payloads the page's window.[name] callback was called with. */
    private fun callbacks(name: String) = webView.recorded.scripts.map { it.first }
        .filter { it.startsWith("if(typeof window.$name==='function')") }
        .map { JSONObject(it.substringAfter("window.$name(").substringBefore(");}else")) }

    /** Stands in for the device's MediaStore: the streams behind the next Downloads entries. */
    private fun downloads(count: Int): List<ByteArrayOutputStream> {
        // The shadow resolver starts at id 0, so the save URIs come out as .../1 and .../2 (the
        // assertion on the saved URIs relies on this), matching the streams registered for
        // 1..count; a write to any other id reaches no stream.
        val resolver = shadowOf(app.get().contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        return (1..count).map { id ->
            ByteArrayOutputStream().also { resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/$id"), it) }
        }
    }

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /**
     * Map values keep their types, so Int entries such as totalChunks and index reach the bridge
     * as JSON numbers, not strings.
     */
    private fun json(vararg pairs: Pair<String, Any>) = JSONObject(pairs.toMap()).toString()

    @Test
    fun directChannelBillingFailsWithUnsupportedChannel() {
        // The direct channel is expected to reject billing: one purchase, then consumes given a
        // JSON payload, a bare token and malformed JSON.
        bridge.startPurchase("coins_100")
        bridge.consumePurchase(json("purchaseToken" to "token-1", "sku" to "coins_100"))
        bridge.consumePurchase("token-2")
        bridge.consumePurchase("{broken")
        // Lets the callback scripts posted to the main looper run before they are read.
        pump()

        val failed = callbacks("onPurchaseFailed").single()
        assertEquals("UNSUPPORTED_CHANNEL" to "coins_100", failed.getString("code") to failed.getString("sku"))
        val consumeFailed = callbacks("onPurchaseConsumeFailed")
        // A bare string or unparsable text is expected back verbatim as the purchaseToken.
        assertEquals(listOf("token-1", "token-2", "{broken"), consumeFailed.map { it.getString("purchaseToken") })
        // Only the JSON payload carried a sku, so only the first failure is checked for it.
        assertEquals("coins_100", consumeFailed[0].getString("sku"))
        assertTrue(consumeFailed.all { it.getString("code") == "UNSUPPORTED_CHANNEL" })
    }

    @Test
    fun saveFileWritesToDownloadsAndReportsTheUri() {
        val files = downloads(2)
        // The three-argument form passes a data URL whose prefix must be dropped before decoding,
        // and a filename whose slash and colon must become underscores.
        bridge.saveFile(json("requestId" to "r1", "filename" to "notes.txt", "mimeType" to "text/plain", "base64" to base64("hello")))
        bridge.saveFile("data:image/png;base64," + base64("world"), "a/b:c.png", "image/png")
        // An empty base64 body is expected to fail with SAVE_ERROR and reach no stream.
        bridge.saveFile(json("requestId" to "r2", "base64" to ""))
        pump()

        assertEquals(listOf("hello", "world"), files.map { it.toString() })
        val inserted = shadowOf(app.get().contentResolver).insertStatements.map { it.contentValues }
        assertEquals(listOf("notes.txt", "a_b_c.png"), inserted.map { it.getAsString(MediaStore.Downloads.DISPLAY_NAME) })
        assertTrue(inserted.all { it.getAsString(MediaStore.Downloads.RELATIVE_PATH) == "Download" })
        // The ids 1 and 2 show each successful save reported the URI of its own insert, in call
        // order.
        assertEquals(listOf("1", "2"), callbacks("onNativeFileSaved").map { Uri.parse(it.getString("uri")).lastPathSegment })
        val failed = callbacks("onNativeFileSaveFailed").single()
        assertEquals("r2" to "SAVE_ERROR", failed.getString("requestId") to failed.getString("code"))
        // Three toasts for three save calls, the failed one included.
        assertEquals(3, ShadowToast.shownToastCount())
    }

    @Test
    fun chunkedSaveJoinsTheChunksOnceEachAndReportsFailures() {
        val file = downloads(1).single()
        bridge.startFileSave(json("requestId" to "r1", "filename" to "chat.txt", "mimeType" to "text/plain", "totalChunks" to 2))
        bridge.appendFileChunk(json("requestId" to "r1", "index" to 0, "base64Chunk" to base64("hel")))
        // Index 0 is sent twice; the "hello" result below requires a repeated index to be kept
        // once, not appended again.
        bridge.appendFileChunk(json("requestId" to "r1", "index" to 0, "base64Chunk" to base64("hel")))
        bridge.appendFileChunk(json("requestId" to "r1", "index" to 1, "base64Chunk" to base64("lo")))
        bridge.finishFileSave(json("requestId" to "r1"))

        // Only chunk 0 of 2 arrives before finish, so the save must fail with "Incomplete chunks".
        bridge.startFileSave(json("requestId" to "missing", "totalChunks" to 2))
        bridge.appendFileChunk(json("requestId" to "missing", "index" to 0, "base64Chunk" to base64("x")))
        bridge.finishFileSave(json("requestId" to "missing"))
        // The append names a save that was never started, and the following finish has no
        // requestId; the latter must be reported with an empty requestId and INVALID_JSON.
        bridge.appendFileChunk(json("requestId" to "unknown", "index" to 0, "base64Chunk" to base64("x")))
        bridge.finishFileSave(json("index" to 0))
        bridge.startFileSave(json("requestId" to "aborted", "totalChunks" to 0))
        // Abort followed by finish yields exactly one failure for "aborted" between them.
        bridge.abortFileSave(json("requestId" to "aborted"))
        bridge.finishFileSave(json("requestId" to "aborted"))
        pump()

        // Only one Downloads stream is registered, so only r1 can reach a file.
        assertEquals("hello", file.toString())
        assertEquals(listOf("r1"), callbacks("onNativeFileSaved").map { it.getString("requestId") })
        val failed = callbacks("onNativeFileSaveFailed")
        assertEquals(listOf("missing", "unknown", "", "aborted"), failed.map { it.getString("requestId") })
        assertTrue(failed[0].getString("message").startsWith("Incomplete chunks"))
        assertEquals("INVALID_JSON", failed[2].getString("code"))
        assertEquals("chunked-ok", bridge.pingChunkedBridge())
        assertTrue(JSONObject(bridge.getFileSupportInfo()).getBoolean("canSaveChunked"))
    }

    @Test
    fun debugInfoAnswersWithLiveValues() {
        // The keyboard is shown after launch, so the debug info must read current insets rather
        // than values captured at startup.
        app.get().showKeyboard(300)

        assertEquals("direct", bridge.getChannel())
        val billing = JSONObject(bridge.getBillingDebugInfo())
        assertEquals("com.midaren.chat", billing.getString("packageName"))
        assertEquals("1.0.0" to 1, billing.getString("appVersionName") to billing.getInt("appVersionCode"))
        assertTrue(billing.getBoolean("mockSetupDone"))
        // The app's marker and channel are appended as a suffix to the WebView's default user
        // agent.
        assertTrue(JSONObject(bridge.getDevicePerfInfo()).getString("userAgent").endsWith(" Momy24App/1.0 Channel/direct"))
        val keyboard = JSONObject(bridge.getKeyboardDebugInfo())
        assertEquals(300 to true, keyboard.getInt("imeBottom") to keyboard.getBoolean("imeVisible"))
        val scroll = JSONObject(bridge.getScrollDebugInfo())
        // Compared against the WebView's own current values, so any height or scroll passes as
        // long as it is read live.
        assertEquals(webView.height to webView.scrollY, scroll.getInt("webViewHeight") to scroll.getInt("scrollY"))
    }

    @Test
    fun destroyCancelsPendingBillingAndDropsChunkedSaves() {
        bridge.startPurchase("coins_100")
        bridge.startFileSave(json("requestId" to "r1", "totalChunks" to 0))
        // Destroyed while a purchase and a chunked save are pending.
        app.pause().stop().destroy()
        pump()
        // The pending purchase must end silently, with no failure callback to the page.
        assertTrue(callbacks("onPurchaseFailed").isEmpty())

        // The bridge object still answers after destroy, but the earlier start must have been
        // dropped.
        bridge.finishFileSave(json("requestId" to "r1"))
        pump()
        assertTrue(callbacks("onNativeFileSaveFailed").single().getString("message").startsWith("No pending save"))
    }
}
