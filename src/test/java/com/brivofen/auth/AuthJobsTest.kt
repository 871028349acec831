/*
 * Drives the login, registration, password-reset, drawer, logout and account-deletion flows end to
 * end through AppDriver and its server, and treats a marker text appearing on screen as the sign
 * that a step finished. Each test first sets up server state (registerFrom, emailVerification or
 * signUp), then launches, then waits for a marker such as HOME or LOGIN. Helpers type into fields
 * found by their label and click buttons by their text. node searches Compose semantics for
 * controls that carry no text. tearDown closes the driver after every test.
 */
package com.brivofen.auth

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.brivofen.AppDriver
import com.brivofen.EMAIL
import com.brivofen.PASSWORD
import com.brivofen.data.device.DeviceIdProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * These marker texts identify Home, the login form and an open drawer, which is recognised by the
 * description of its close control.
 */
private const val HOME = "自动选择最佳线路"
private const val LOGIN = "记住密码"
private const val DRAWER_OPEN = "Close navigation menu"

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    private val app = AppDriver()
    /**
     * The tests need the driver's server to register users and read mailed codes, so the !! fails
     * at construction if the driver has none.
     */
    private val stub = app.server!!

    @After fun tearDown() = app.close()

    /** Registers [EMAIL] on the stand-in from [deviceId] without keeping a session. */
    private fun registerFrom(deviceId: String) = OkHttpClient().newCall(
        Request.Builder().url(stub.baseUrl + "api/auth/register").post(
            """{"email":"$EMAIL","password":"$PASSWORD","device_id":"$deviceId","device_name":"Old Phone"}""".toRequestBody(),
        ).build(),
    ).execute().use { check(it.isSuccessful) }

    /**
     * This is the id the app itself sends, so registering with it binds this device, while the
     * device-limit test registers from another id on purpose.
     */
    private fun thisDevice() = DeviceIdProvider(app.context).deviceId

    private fun login(password: String = PASSWORD) {
        app.type("邮箱", EMAIL)
        app.type("密码", password)
        app.click("登录")
    }

    /**
     * The code field is filled only when a code is given, for the flow where the server demands
     * e-mail verification. Because the method ends by waiting for HOME, every caller expects
     * registration to log straight in.
     */
    private fun register(code: String? = null) {
        app.type("邮箱", EMAIL)
        code?.let { app.type("邮箱验证码", it) }
        app.type("密码（至少6位）", PASSWORD)
        app.type("确认密码", PASSWORD)
        app.click("注册")
        app.waitFor(HOME)
    }

    /**
     * Returns the first node matching pred in depth-first pre-order, starting from the first
     * ViewRootForTest found under the decor view. Either !! throws if there is no Compose root or
     * no match.
     */
    private fun node(pred: (SemanticsNode) -> Boolean): SemanticsNode {
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun find(n: SemanticsNode): SemanticsNode? = n.takeIf(pred) ?: n.children.firstNotNullOfOrNull(::find)
        return find(root(app.activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)!!
    }

    /**
     * The profile screen is reached through the drawer, and CURRENT PLAN shows that it has loaded.
     */
    private fun openProfile() {
        app.waitFor(HOME)
        app.click("菜单")
        app.click("个人中心")
        app.waitFor("CURRENT PLAN")
    }

    /**
     * Remember-password is ticked before logging in. After logout and a restart, the email must be
     * prefilled and a bare click on 登录 must succeed, which shows the password was kept as well.
     */
    @Test fun loginWithRememberPasswordRefillsFormAfterRestart() {
        registerFrom(thisDevice())
        app.launch().waitFor(LOGIN)
        // The checkbox has no text for app.click to find, so the first node with a ToggleableState
        // is found and its OnClick action is invoked directly.
        node { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        login()
        app.waitFor(HOME)
        runBlocking { app.activity.authRepo.logout() }
        // The activity is ended so that the next launch builds a fresh one, as a cold restart
        // would.
        app.controller.pause().stop().destroy()
        app.launch().waitFor(LOGIN)
        assertTrue(app.has(EMAIL))
        app.click("登录")
        app.waitFor(HOME)
    }

    /**
     * Registering from "old-phone" binds that device first, so logging in here runs into the
     * device-limit dialog, and unbinding the old device from it must complete the login.
     */
    @Test fun deviceLimitDialogUnbindsOldDeviceAndLogsIn() {
        registerFrom("old-phone")
        app.launch().waitFor(LOGIN)
        login()
        app.waitFor("账号已绑定其他设备")
        assertTrue(app.has("Old Phone"))
        app.click("解绑此设备并登录")
        app.waitFor(HOME)
    }

    @Test fun registerWithoutEmailCode() {
        app.launch().waitFor(LOGIN)
        app.click("立即注册")
        register()
    }

    /**
     * With emailVerification on, the server expects a code. waitUntil polls lastCode because the
     * code exists only after the send request has reached the server.
     */
    @Test fun registerWithMailedCode() {
        stub.emailVerification = true
        app.launch().waitFor(LOGIN)
        app.click("立即注册")
        app.waitFor("发送验证码")
        app.type("邮箱", EMAIL)
        app.click("发送验证码")
        app.waitUntil("mailed code") { stub.lastCode(EMAIL) != null }
        register(stub.lastCode(EMAIL))
    }

    /**
     * The reset flow asks for codes under the "reset" purpose, not the default one, and the test
     * then checks that the new password logs in.
     */
    @Test fun resetPasswordWithMailedCodeThenLoginWithNewPassword() {
        registerFrom(thisDevice())
        stub.emailVerification = true
        app.launch().waitFor(LOGIN)
        app.click("忘记密码")
        app.waitFor("注册邮箱")
        app.type("注册邮箱", EMAIL)
        app.click("发送验证码")
        app.waitUntil("mailed code") { stub.lastCode(EMAIL, "reset") != null }
        app.type("邮箱验证码", stub.lastCode(EMAIL, "reset")!!)
        app.type("新密码（至少6位）", "newpass1")
        app.type("确认新密码", "newpass1")
        app.click("重置密码")
        app.waitFor("密码已重置")
        app.click("返回登录")
        app.waitFor(LOGIN)
        login("newpass1")
        app.waitFor(HOME)
    }

    /**
     * The close description must be absent before the tap, so seeing it afterwards proves that the
     * menu icon opened the drawer.
     */
    @Test fun menuIconOpensDrawerAndItemOpensScreen() {
        app.signUp().launch().waitFor(HOME)
        assertFalse(app.has(DRAWER_OPEN))
        app.click("菜单")
        app.waitFor(DRAWER_OPEN)
        app.click("在线客服")
        app.waitFor("SUPPORT")
    }

    /**
     * The session check is polled because the stored session may not yet be cleared at the moment
     * the login form appears.
     */
    @Test fun logoutFromProfileReturnsToLoginAndClearsSession() {
        app.signUp().launch()
        openProfile()
        app.click("退出登录")
        app.waitFor(LOGIN)
        app.waitUntil("session cleared") { !runBlocking { app.activity.authRepo.isLoggedIn() } }
    }

    /**
     * After the account is deleted, logging in with the same credentials must be refused with the
     * server's invalid-credentials text.
     */
    @Test fun deleteAccountWithPasswordThenLoginFails() {
        app.signUp().launch()
        openProfile()
        app.click("注销账户")
        app.type("密码", PASSWORD)
        app.click("我已了解，注销")
        app.waitFor(LOGIN)
        login()
        app.waitFor("invalid credentials")
    }
}
