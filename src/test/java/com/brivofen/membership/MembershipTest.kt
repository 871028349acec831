/*
 * Drives the membership screen end to end: listing plans, buying another tier through a USDT
 * payment that stays unpaid, and releasing a dedicated IP. Each test signs up when the class is
 * constructed, sets the plan on the server, then opens the screen through the drawer and waits for
 * its // PLANS header. Payment polling is observed by teeing standard output, where the server
 * logs each request.
 */
package com.brivofen.membership

import com.brivofen.AppDriver
import com.brivofen.EMAIL
import com.brivofen.data.datastore.TokenStore
import com.brivofen.data.device.DeviceIdProvider
import com.brivofen.data.repository.VpnRepository
import com.brivofen.di.NetworkModule
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")   // every plan on screen
class MembershipTest {
    private val app = AppDriver().signUp()

    @After fun tearDown() = app.close()

    private fun openMembership() {
        app.launch().tap("菜单")
        app.click("会员套餐")
        app.waitFor("// PLANS")
    }

    /**
     * On a 30-day basic_monthly plan, buying the yearly premium plan asks for confirmation first.
     * The USDT choice must show 129.9 USDTTRC20 and an address beginning "stub-usdttrc20-".
     */
    @Test fun plansListedAndBuyingShowsPaymentThatStaysUnpaid() {
        app.server!!.grantPlan(EMAIL, "basic_monthly", 30)
        openMembership()
        app.waitFor("// CURRENT PLAN")
        listOf("基础版 · 年付", "高级版 · 月付", "高级版 · 年付", "$12.99", "当前套餐").forEach { assertTrue(it, app.has(it)) }
        app.click("购买")                  // the last plan: 高级版 · 年付, another tier, so it asks first
        app.waitFor("剩余的天数将作废")
        app.click("确定购买")
        app.waitFor("USDT (TRC20)")
        app.click("USDT (TRC20)")
        app.waitFor("129.9 USDTTRC20")
        assertTrue(app.has("stub-usdttrc20-"))
        app.click("我已支付 / 关闭")
        // The stand-in logs each request: a second poll comes only after the first answer (unpaid) kept polling.
        val log = ByteArrayOutputStream()
        val out = System.out
        // Every byte still reaches the real stdout. The log is locked because requests may be
        // logged from other threads while waitUntil reads it.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { out.write(b); synchronized(log) { log.write(b) } }
        }, true))
        try {
            // Splitting on the order path yields more than two parts only once it has appeared at
            // least twice, meaning two polls, and the wait allows up to 30 s.
            app.waitUntil("two polls of the order", 30_000) { synchronized(log) { log.toString().split("GET /api/orders/").size > 2 } }
        } finally {
            // The real stdout is restored in finally, so a timeout does not leave later output
            // teed.
            System.setOut(out)
        }
        // After an unpaid poll, the screen must still be waiting for payment confirmation.
        assertTrue(app.has("等待付款确认"))
    }

    @Test fun releasingDedicatedIpRemovesIt() {
        app.server!!.grantPlan(EMAIL, "premium_monthly", 30)
        // Connecting to a dedicated line makes it the user's.
        val api = NetworkModule.run { provideApiService(provideRetrofit(provideOkHttp(TokenStore(app.context), DeviceIdProvider(app.context)))) }
        // Connecting with the "us-nyc-1-x" line claims it, and getOrThrow fails the test if the
        // connect is refused.
        runBlocking { VpnRepository(api).connect("us-nyc-1", KeyPair().publicKey.toBase64(), "us-nyc-1-x").getOrThrow() }
        openMembership()
        app.waitFor("127.0.0.41")
        app.click("释放")
        app.waitFor("确定释放「127.0.0.41」")
        // The second 释放 is the confirm dialog's button, so the IP is released only after
        // confirmation.
        app.click("释放")
        // The check is polled until the IP is gone and the empty-state text shows, since the list
        // refreshes after the release request.
        app.waitUntil("the IP released") { !app.has("127.0.0.41") && app.has("暂无独享 IP") }
    }
}
