/*
 * Checks which screen the app opens on: a fresh launch must show the login marker text and a 登录
 * label, while calling signUp before launch must land on Home.
 */
package com.brivofen

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = AppDriver()

    @After fun tearDown() = app.close()

    @Test fun freshInstallStartsOnLogin() {
        app.launch()
        app.waitFor("记住密码")
        assertTrue(app.has("登录"))
    }

    @Test fun storedTokenStartsOnHome() {
        app.signUp().launch()
        app.waitFor("自动选择最佳线路")
    }
}
