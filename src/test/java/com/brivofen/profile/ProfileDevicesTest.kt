/*
 * Checks the profile's device list from end to end. After a plan is granted, a second login from
 * another device id binds a tablet. The profile then shows both devices, with the current one
 * marked, as 2 of 3. Unbinding the tablet after a confirmation step leaves 1 of 3 and keeps the
 * current device.
 */
package com.brivofen.profile

import android.provider.Settings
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


@RunWith(RobolectricTestRunner::class)
class ProfileDevicesTest {
    private val app = AppDriver()

    // Idling after close lets Compose's pending frame dispatch run before Robolectric clears the looper.
    @After fun tearDown() = app.close()

    @Test fun profileListsBoundDevicesAndUnbindsAnother() {
        app.signUp()
        app.server!!.grantPlan(EMAIL, "basic_monthly", 30)
        // Binds a second device, named Pixel Tablet, by logging in directly through the API before
        // the app is opened.
        val api = NetworkModule.run { provideApiService(provideRetrofit(OkHttpClient())) }
        assertTrue(runBlocking { api.login(LoginRequest(EMAIL, PASSWORD, "tablet-2", "Pixel Tablet")) }.isSuccessful)
        app.launch()
        app.tap("菜单")
        app.click("个人中心")
        app.waitUntil("both devices") { app.has("Pixel Tablet") && app.has("（本机）") && app.has("DEVICES  2/3") }
        app.click("解绑")
        app.waitUntil("confirmation") { app.has("确定解绑「Pixel Tablet」") }
        app.click("解绑")
        app.waitUntil("tablet unbound") { app.has("已解绑") && !app.has("Pixel Tablet") && app.has("DEVICES  1/3") }
        assertTrue(app.has("（本机）"))
    }
}
