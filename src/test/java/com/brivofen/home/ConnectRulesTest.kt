/*
 * Checks how VpnRepository.connect maps server answers and network failure to ConnectError fields,
 * and that LatencyProbe measures an IP but refuses a host name.
 */
package com.brivofen.home

import androidx.test.core.app.ApplicationProvider
import com.brivofen.data.datastore.TokenStore
import com.brivofen.data.device.DeviceIdProvider
import com.brivofen.data.net.LatencyProbe
import com.brivofen.data.repository.ConnectError
import com.brivofen.data.repository.VpnRepository
import com.brivofen.di.NetworkModule
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectRulesTest {
    /**
     * Seven responses are queued and consumed in order, one per attempt. Each error is flattened
     * to "message retry overLimit" so that a single assertEquals compares them all; for example,
     * 403 device_over_limit must give retry false and overLimit true. After shutdown, one more
     * attempt reaches no server and must read as a network failure with both flags false.
     */
    @Test fun connectMapsServerAnswersToConnectErrors() = runBlocking {
        val server = MockWebServer().apply { start() }
        System.setProperty("brivofen.apiBaseUrl", server.url("/").toString())
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val repo = VpnRepository(NetworkModule.run {
            provideApiService(provideRetrofit(provideOkHttp(TokenStore(ctx), DeviceIdProvider(ctx))))
        })
        fun err(code: Int, body: String = "{}") = MockResponse().setResponseCode(code).setBody(body)
        val cases = listOf(
            err(401) to "登录已过期，请重新登录 false false",
            err(403, """{"error":"device_over_limit"}""") to "设备数超出当前套餐上限，请续费或选择保留的设备 false true",
            err(403, """{"error":"plan_required"}""") to "当前套餐无法使用该节点，请升级套餐或换一个节点 true false",
            err(404) to "该节点已下线 true false",
            err(409, """{"error":"dedicated_quota"}""") to "固定独享 IP 名额已用完，可在「会员套餐」里释放一个后再选 true false",
            err(409, """{"error":"ip_busy"}""") to "该 IP 已满员或正被其他用户使用 true false",
            err(503) to "节点暂时不可用或已满 true false",
        )
        cases.forEach { server.enqueue(it.first) }
        // The cast throws if connect succeeds or fails with anything other than a ConnectError.
        suspend fun attempt() = (repo.connect("n", "k").exceptionOrNull() as ConnectError).run { "$message $retry $overLimit" }
        val got = cases.map { attempt() }
        server.shutdown()
        assertEquals(cases.map { it.second } + "网络连接失败，请检查网络后重试 false false", got + attempt())
    }

    @Test fun latencyProbePingsAnIpAndRefusesANonIp() = runBlocking {
        assertTrue(LatencyProbe.ping("127.0.0.1")!! > 0)
        assertNull(LatencyProbe.ping("localhost"))
    }
}
