package com.midaren.chat

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The app's tests: each ends with the frames it scheduled, so that Compose's shared dispatcher starts the next one clean. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun finishFrames() = pump()
}

/**
 * Launches MainActivity as Android does, with animations off (as on a test device), so that the
 * endless spinners don't move the clock on by themselves.
 */
fun launchApp(): ActivityController<MainActivity> {
    Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Moves the main looper's clock on by [ms] in frame-sized steps. */
fun pump(ms: Long = 100) {
    // Steps are 16 ms each, with at least one step. For example, 100 ms gives 6 steps (96 ms), and
    // 10 ms gives 1 step.
    repeat((ms / 16).toInt().coerceAtLeast(1)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
}

/**
 * Depth-first search that returns the first view of the type, starting with the view itself.
 */
fun <T : Any> View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}

/** Waits (in real time, for the preflight on Dispatchers.IO) until WebViewScreen has placed its WebView. */
fun MainActivity.awaitWebView(): WebView {
    // Ceiling of 30 s in real time. Pumping between sleeps lets main-thread work posted after the
    // preflight run.
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        window.decorView.find(WebView::class.java)?.let { return it }
        pump(16)
        Thread.sleep(10)
    }
    error("no WebView")
}

/** Dispatches window insets with the IME shown, [bottom] px high, as the system does when the keyboard opens. */
fun MainActivity.showKeyboard(bottom: Int) {
    val ime = WindowInsetsCompat.Type.ime()
    val insets = WindowInsetsCompat.Builder().setInsets(ime, Insets.of(0, 0, 0, bottom)).setVisible(ime, true).build()
    window.decorView.dispatchApplyWindowInsets(insets.toWindowInsets())
}

/** The merged semantics of the Compose screen, flattened. */
fun MainActivity.screen(): List<SemanticsNode> {
    // Empty when no Compose view is attached yet.
    val root = (window.decorView.find(ViewRootForTest::class.java) ?: return emptyList()).semanticsOwner.rootSemanticsNode
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    return walk(root)
}

/**
 * Matches a substring of any node's content description.
 */
fun MainActivity.shows(description: String) =
    screen().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }

/** Progress spinners on screen: the splash's and the loading cover's. */
fun MainActivity.spinners() = screen().count { SemanticsProperties.ProgressBarRangeInfo in it.config }

/**
 * The first clickable node; on the offline screen this is the retry button.
 */
fun MainActivity.button(): SemanticsNode? = screen().firstOrNull { SemanticsActions.OnClick in it.config }

fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

fun SemanticsNode.click() {
    // Pumps afterwards so that recomposition and posted work finish before the next check.
    config[SemanticsActions.OnClick].action!!.invoke()
    pump()
}

/** Robolectric's WebView, keeping every URL loaded and every script evaluated with its callback. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val loads = mutableListOf<String>()
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun loadUrl(url: String) {
        loads += url
        // Calls through so that Robolectric's lastLoadedUrl still holds.
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Keeping the callback lets a test answer the script, as WebLoadTest.healthCheck does.
        scripts += script to callback
        super.evaluateJavascript(script, callback)
    }
}

val WebView.recorded: RecordingWebView get() = Shadow.extract(this)
