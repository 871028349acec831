package com.brivofen.profile

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import com.brivofen.AppDriver
import com.brivofen.EMAIL
import com.brivofen.PASSWORD
import com.brivofen.data.model.LoginRequest
import com.brivofen.di.NetworkModule
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private val VIEWS = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }

/** Robolectric never draws, and Compose lays out on draw: lay out every window, then check. */
@OptIn(ExperimentalComposeUiApi::class)
private fun AppDriver.until(what: String, cond: () -> Boolean) = waitUntil(what) {
    fun lay(v: View) { (v as? ViewRootForTest)?.measureAndLayoutForTest(); if (v is ViewGroup) for (i in 0 until v.childCount) lay(v.getChildAt(i)) }
    (VIEWS.get(WindowManagerGlobal.getInstance()) as List<*>).toList().forEach { lay(it as View) }
    cond()
}
private fun AppDriver.see(text: String) = until("\"$text\"") { has(text) }
private fun AppDriver.tap(text: String) { see(text); click(text) }

@RunWith(RobolectricTestRunner::class)
class ProfileDevicesTest {
    private val app = AppDriver()

    // Idling after close lets Compose's pending frame dispatch run before Robolectric clears the looper.
    @After fun tearDown() { app.close(); app.idle() }

    @Test fun profileListsBoundDevicesAndUnbindsAnother() {
        app.signUp()
        app.server!!.grantPlan(EMAIL, "basic_monthly", 30)
        val api = NetworkModule.run { provideApiService(provideRetrofit(OkHttpClient())) }
        assertTrue(runBlocking { api.login(LoginRequest(EMAIL, PASSWORD, "tablet-2", "Pixel Tablet")) }.isSuccessful)
        app.launch()
        app.tap("菜单")
        app.click("个人中心")
        app.until("both devices") { app.has("Pixel Tablet") && app.has("（本机）") && app.has("DEVICES  2/3") }
        app.click("解绑")
        app.until("confirmation") { app.has("确定解绑「Pixel Tablet」") }
        app.click("解绑")
        app.until("tablet unbound") { app.has("已解绑") && !app.has("Pixel Tablet") && app.has("DEVICES  1/3") }
        assertTrue(app.has("（本机）"))
    }
}
