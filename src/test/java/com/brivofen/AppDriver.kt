package com.brivofen

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.brivofen.data.ServerSelection
import com.brivofen.data.datastore.CredentialStore
import com.brivofen.data.datastore.TokenStore
import com.brivofen.data.device.DeviceIdProvider
import com.brivofen.data.repository.AuthRepository
import com.brivofen.di.NetworkModule
import com.brivofen.stub.ApiServerStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

const val EMAIL = "user@brivofen.test"
const val PASSWORD = "secret123"

private val WM_VIEWS = android.view.WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }

/**
 * Test helper: starts the server stand-in, points the app at it and drives MainActivity's Compose
 * tree through its semantics (texts, clicks, text input), as a person would.
 */
class AppDriver(baseUrl: String? = null) {
    /** The stand-in that this driver started, or null when [baseUrl] names one already running. */
    val server: ApiServerStub? = if (baseUrl == null) ApiServerStub() else null
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    init {
        // Frames only when idle() advances the clock: an endless animation (a spinner) would
        // otherwise keep the looper busy for ever.
        ShadowChoreographer.setPaused(true)
        server?.start()
        System.setProperty("brivofen.apiBaseUrl", server?.baseUrl ?: baseUrl!!)
    }

    fun launch(): AppDriver {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return this
    }

    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Compose's shared UI dispatcher must run what the destroyed activity posted, or it stalls
        // in the next test of this JVM.
        idle()
        server?.stop()
    }

    /** Registers [email] on the stand-in and keeps its session, through the app's own AuthRepository. */
    fun signUp(email: String = EMAIL, password: String = PASSWORD): AppDriver {
        val tokens = TokenStore(context)
        val device = DeviceIdProvider(context)
        val api = NetworkModule.run { provideApiService(provideRetrofit(provideOkHttp(tokens, device))) }
        val repo = AuthRepository(api, tokens, device, ServerSelection(context), CredentialStore(context))
        runBlocking { repo.register(email, password).getOrThrow() }
        return this
    }

    /** Runs the main looper through a few frames, then lays out every window (Robolectric never draws). */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle() {
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        roots().forEach { it.measureAndLayoutForTest() }
    }

    private fun roots(): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Dialogs and bottom sheets live in windows of their own.
        val wm = android.view.WindowManagerGlobal.getInstance()
        @Suppress("UNCHECKED_CAST")
        (WM_VIEWS.get(wm) as List<View>).toList().forEach { walk(it) }
        return out
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach { walk(it) } }
        roots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text on screen, top to bottom. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String): Boolean = texts().any { text in it }

    /** Waits (idling the UI, while network calls run on their threads) until [cond] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String, timeoutMs: Long = 10_000) = waitUntil("\"$text\"", timeoutMs) { has(text) }

    private fun find(text: String): SemanticsNode =
        nodes().lastOrNull { n -> n.texts().any { text in it } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: nodes().firstOrNull { n -> n.texts().any { text in it } }
            ?: error("no node with \"$text\" on screen: ${texts()}")

    /** Clicks the node that shows [text] (or its clickable ancestor). */
    fun click(text: String) {
        var n: SemanticsNode? = find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Waits for [text], then clicks it. */
    fun tap(text: String) { waitFor(text); click(text) }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val n = nodes().first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().any { label in it } }
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
