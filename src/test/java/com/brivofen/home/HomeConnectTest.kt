/*
 * Tests the Home screen's connect and disconnect flow against a real VpnTunnelService running
 * under Robolectric. One service instance is created per test and registered as the bind target
 * for the tunnel intent, so the activity's bind reaches svc and assertions can read
 * svc.isConnected directly. The power button is pressed through Compose semantics, VPN consent is
 * answered by feeding a result to the pending activity request, and outcomes are read from screen
 * texts, the server's session status and the token store. Server state such as refused nodes,
 * plans or extra devices is set up before launch.
 */
package com.brivofen.home

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.brivofen.AppDriver
import com.brivofen.EMAIL
import com.brivofen.PASSWORD
import com.brivofen.data.ServerSelection
import com.brivofen.data.api.ApiService
import com.brivofen.data.datastore.TokenStore
import com.brivofen.data.device.DeviceIdProvider
import com.brivofen.data.model.LoginRequest
import com.brivofen.data.model.ServerIp
import com.brivofen.data.model.UnbindByCredentialsRequest
import com.brivofen.di.NetworkModule
import com.brivofen.service.VpnTunnelService
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class HomeConnectTest {
    private val app = AppDriver()
    private val tunnelIntent = Intent(app.context, VpnTunnelService::class.java)
    /**
     * The same created service serves both the activity's binding and the direct calls in
     * tunnelServiceBringsTunnelUpAndDown.
     */
    private val svc = Robolectric.buildService(VpnTunnelService::class.java, tunnelIntent).create().get()

    // Drains the main looper after the activity is gone: a Compose dispatch left queued at a test's end
    // is dropped by Robolectric's reset and leaves Compose's shared UI dispatcher stuck for the next test.
    @After fun tearDown() = app.close()

    /** Signed up on the stand-in, Home open, the tunnel service bindable and VPN consent still to be asked. */
    private fun openHome(before: () -> Unit = {}) {
        app.signUp()
        // before runs after sign-up and before launch, so its server changes are already in place
        // when Home first loads.
        before()
        shadowOf(app.context as Application).setComponentNameAndServiceForBindServiceForIntent(
            tunnelIntent, ComponentName(app.context, VpnTunnelService::class.java), svc.onBind(tunnelIntent))
        // A non-null prepare result means VpnService.prepare reports that consent is still needed,
        // so every connect goes through answerVpnConsent.
        ShadowVpnService.setPrepareResult(Intent(VpnService.SERVICE_INTERFACE))
        app.launch().waitFor("点击连接")
    }

    /** Taps the power button: the clickable node with neither text nor description, the largest one. */
    private fun tapPower() {
        // Every Compose root under the decor view is collected, not just the first. The button is
        // chosen as the widest clickable node with neither Text nor ContentDescription, and maxBy
        // throws if there is no such node.
        fun roots(v: View): List<ViewRootForTest> = listOfNotNull(v as? ViewRootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        roots(app.activity.window.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
            .filter { n -> listOf(SemanticsProperties.Text, SemanticsProperties.ContentDescription).none { it in n.config } }
            .filter { SemanticsActions.OnClick in it.config }
            .maxBy { it.size.width }.config[SemanticsActions.OnClick].action!!.invoke()
        // Idling lets the click's effects run before the caller continues.
        app.idle()
    }

    /** Answers the system's VPN consent request that the tap started. */
    private fun answerVpnConsent(granted: Boolean) {
        val shadow = shadowOf(app.activity)
        // The consent request starts only once the tap's work has run, so it is polled for instead
        // of being read at once.
        app.waitUntil("the VPN consent request") { shadow.peekNextStartedActivityForResult() != null }
        val request = shadow.nextStartedActivityForResult
        // The request's own intent is answered with RESULT_OK or RESULT_CANCELED, as the system
        // consent dialog would answer it.
        shadow.receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        app.idle()
    }

    private fun connect() { tapPower(); answerVpnConsent(true) }

    /**
     * With a plain OkHttpClient the calls carry none of the app's stored session, which suits
     * logging in as another device or unbinding by credentials.
     */
    private fun api(client: OkHttpClient = OkHttpClient()) =
        NetworkModule.provideRetrofit(client).create(ApiService::class.java)

    /** Whether the stand-in still holds a session for this device, asked with the app's own login. */
    private fun serverConnected() = runBlocking {
        // The client is built from the app's TokenStore and DeviceIdProvider, so the status
        // describes this device's session. body()!! throws if the response has no body.
        api(NetworkModule.provideOkHttp(TokenStore(app.context), DeviceIdProvider(app.context))).getVpnStatus().body()!!.connected
    }

    /** Home on a lapsed plan, with "Old Tablet" bound while the plan still allowed two devices. */
    private fun openHomeOverLimit() = openHome {
        app.server!!.grantPlan(EMAIL, "premium_monthly", 30)
        runBlocking { api().login(LoginRequest(EMAIL, PASSWORD, "tablet-2", "Old Tablet")) }
        // The plan is granted for 30 days so that the tablet's login is accepted, then set to -1
        // days so that it has lapsed with two devices bound.
        app.server!!.grantPlan(EMAIL, "premium_monthly", -1)
    }

    private fun select(node: String, ip: String) {
        // The selection is written before launch, so Home opens on this line. For example,
        // "de-fra-1" gets the id "de-fra-1-s" and the type "shared".
        ServerSelection(app.context).selected.value = ServerIp("$node-s", ip, node, "Germany", "DE", "Frankfurt", "shared")
    }

    /**
     * The second tap must end the session both in the service and on the server.
     */
    @Test fun selectedNodeConnectsAndSecondTapDisconnects() {
        select("de-fra-1", "127.0.0.13")
        openHome()
        connect()
        app.waitFor("EXIT IP  127.0.0.13")
        assertTrue(app.has("已连接") && svc.isConnected())
        tapPower()
        app.waitFor("// NO TUNNEL")
        assertTrue(app.has("未连接") && !svc.isConnected())
        assertFalse(serverConnected())
    }

    /**
     * The activity is destroyed while the tunnel stays up. The relaunch must show the same exit IP
     * and still be able to disconnect both the service and the server session.
     */
    @Test fun tunnelLeftUpIsTakenOverWhenTheAppOpensAgain() {
        select("de-fra-1", "127.0.0.13")
        openHome()
        connect()
        app.waitFor("EXIT IP  127.0.0.13")
        app.controller.pause().stop().destroy()
        app.launch().waitFor("EXIT IP  127.0.0.13")
        assertTrue(app.has("已连接") && svc.isConnected())
        tapPower()
        app.waitFor("// NO TUNNEL")
        assertFalse(svc.isConnected() || serverConnected())
    }

    /**
     * With jp-tyo-1 refused, automatic selection must still connect and end on the United States
     * line at 127.0.0.12.
     */
    @Test fun automaticSelectionMovesOnFromARefusedNode() {
        app.server!!.refusing += "jp-tyo-1"
        openHome()
        assertTrue(app.has("自动选择最佳线路"))
        connect()
        app.waitFor("EXIT IP  127.0.0.12")
        assertTrue(app.has("已连接") && app.has("United States - 127.0.0.12"))
    }

    /**
     * A refused node that the user picked must be reported as the 503-style error, leaving the app
     * disconnected rather than moving to another node.
     */
    @Test fun refusedSelectedNodeIsReportedWithoutSwitching() {
        app.server!!.refusing += "de-fra-1"
        select("de-fra-1", "127.0.0.13")
        openHome()
        connect()
        app.waitFor("节点暂时不可用或已满")
        assertTrue(app.has("未连接") && app.has("// NO TUNNEL"))
    }

    /**
     * Cancelling consent must show the permission message and leave the service down.
     */
    @Test fun deniedVpnConsentStaysDisconnected() {
        openHome()
        tapPower()
        answerVpnConsent(false)
        app.waitFor("未授予 VPN 权限，无法连接")
        assertFalse(svc.isConnected())
    }

    /**
     * Clicking keep without changing the selection closes the dialog, and a fresh connect must
     * then reach an exit IP.
     */
    @Test fun overLimitShowsDeviceDialogAndKeepingThisDeviceClosesIt() {
        openHomeOverLimit()
        connect()
        app.waitFor("设备数量已达上限")
        assertTrue(app.has("Old Tablet"))
        app.click("续费并保留选中设备")
        app.waitFor("已保留所选设备，请重新连接")
        assertFalse(app.has("设备数量已达上限"))
        connect()
        app.waitFor("EXIT IP")
    }

    /**
     * Tapping "Old Tablet" selects it, so keeping it instead of this device logs this one out: the
     * login form returns and the access token is gone.
     */
    @Test fun keepingAnotherDeviceEndsThisLogin() {
        openHomeOverLimit()
        connect()
        app.tap("Old Tablet")
        app.click("续费并保留选中设备")
        app.waitFor("记住密码")
        assertNull(runBlocking { TokenStore(app.context).accessToken.firstOrNull() })
    }

    /**
     * The device is unbound on the server behind the app's back, so the next connect must send the
     * user back to the login form.
     */
    @Test fun endedSessionReturnsHomeToLogin() {
        openHome()
        runBlocking { api().unbindByCredentials(UnbindByCredentialsRequest(EMAIL, PASSWORD, DeviceIdProvider(app.context).deviceId)) }
        connect()
        app.waitFor("记住密码")
    }

    @Test fun tunnelServiceBringsTunnelUpAndDown() = runBlocking {
        val peer = KeyPair().publicKey.toBase64()
        val key = KeyPair().privateKey.toBase64()
        assertTrue(svc.connect(peer, "127.0.0.11:51820", "10.66.0.2/32", "10.66.0.1", key))
        assertTrue(svc.awaitHandshake() && svc.isConnected())
        svc.disconnect()
        assertFalse(svc.isConnected())
        assertFalse(svc.connect("not-a-key", "127.0.0.11:51820", "10.66.0.2/32", "10.66.0.1", key))
        assertNotNull(svc.lastError)
        // Android 14 refuses startForeground() from a service whose manifest entry names no type.
        val info = app.context.packageManager.getServiceInfo(ComponentName(app.context, VpnTunnelService::class.java), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED, info.foregroundServiceType)
    }
}
