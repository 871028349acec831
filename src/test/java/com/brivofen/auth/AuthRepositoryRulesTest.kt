/*
 * Checks how AuthRepository turns HTTP failures into user-facing messages and exceptions, using a
 * MockWebServer that answers queued responses in order, one per call. The repository is wired
 * through NetworkModule as in the app, after the brivofen.apiBaseUrl property has been pointed at
 * the mock server; it is set just before the client is built. failure enqueues one response and
 * returns the Result's exception, and message reads its text. A separate test checks that logout
 * clears tokens even when its coroutine is cancelled mid-request.
 */
package com.brivofen.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivofen.EMAIL
import com.brivofen.PASSWORD
import com.brivofen.data.ServerSelection
import com.brivofen.data.datastore.CredentialStore
import com.brivofen.data.datastore.TokenStore
import com.brivofen.data.device.DeviceIdProvider
import com.brivofen.data.repository.AuthRepository
import com.brivofen.data.repository.DeviceLimitException
import com.brivofen.di.NetworkModule
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryRulesTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own started server, which
     * tearDown shuts down.
     */
    private val server = MockWebServer().apply { start() }
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val tokens = TokenStore(ctx)
    /**
     * The property is set before provideRetrofit runs so that the Retrofit built here targets this
     * test's server.
     */
    private val repo = run {
        System.setProperty("brivofen.apiBaseUrl", server.url("/").toString())
        val device = DeviceIdProvider(ctx)
        val api = NetworkModule.run { provideApiService(provideRetrofit(provideOkHttp(tokens, device))) }
        AuthRepository(api, tokens, device, ServerSelection(ctx), CredentialStore(ctx))
    }

    @After fun tearDown() = server.shutdown()

    /**
     * The !! makes a call that unexpectedly succeeds fail the test instead of returning null.
     */
    private fun failure(code: Int, body: String = "{}", call: suspend AuthRepository.() -> Result<*>): Throwable {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        return runBlocking { repo.call() }.exceptionOrNull()!!
    }

    private fun message(code: Int, body: String = "{}", call: suspend AuthRepository.() -> Result<*>) =
        failure(code, body, call).message

    /**
     * The same status can map to different texts depending on the call and the body. A 429 on
     * sendCode echoes the server's message ("请 42 秒后再试") when there is one and otherwise uses a
     * fixed text. For a 403 on unbind, next_unbind_at 2030-01-31T08:00:00Z appears as the date
     * 2030-01-31 only. For a 403 on deleteAccount, it means a wrong password.
     */
    @Test fun statusCodesBecomeUserMessages() {
        assertEquals("该邮箱已注册", message(409) { register(EMAIL, PASSWORD) })
        assertEquals("注册过于频繁，请稍后再试", message(429) { register(EMAIL, PASSWORD) })
        assertEquals("该邮箱已注册", message(409) { sendCode(EMAIL, "register") })
        assertEquals("请 42 秒后再试", message(429, """{"message":"请 42 秒后再试"}""") { sendCode(EMAIL, "register") })
        assertEquals("发送太频繁，请稍后再试", message(429) { sendCode(EMAIL, "register") })
        assertEquals("账号或密码错误", message(401) { unbindByCredentials(EMAIL, PASSWORD, "d1") })
        assertEquals(
            "本月解绑次数已用完，2030-01-31 之后可再次解绑。升级套餐可获得更多次数",
            message(403, """{"next_unbind_at":"2030-01-31T08:00:00Z"}""") { unbindByCredentials(EMAIL, PASSWORD, "d1") },
        )
        assertEquals("该设备已解绑，请直接重新登录", message(404) { unbindByCredentials(EMAIL, PASSWORD, "d1") })
        assertEquals("密码错误", message(403) { deleteAccount("wrong") })
    }

    /**
     * A 403 on login becomes a DeviceLimitException carrying the listed devices only when the body
     * has them. A 403 with plan_required and a 401 both surface as "invalid credentials".
     */
    @Test fun login403IsDeviceLimitOnlyWithDevices() {
        val limit = failure(403, """{"devices":[{"device_id":"d1","device_name":"Old"}],"unbinds_left":1}""") {
            login(EMAIL, PASSWORD)
        }
        assertEquals("d1", (limit as DeviceLimitException).info.devices.single().deviceId)
        assertEquals("invalid credentials", message(403, """{"error":"plan_required"}""") { login(EMAIL, PASSWORD) })
        assertEquals("invalid credentials", message(401) { login(EMAIL, PASSWORD) })
    }

    /**
     * The headers are delayed 300 ms so that the cancel lands while logout's request is in flight,
     * and takeRequest waits up to 5 s for that request to arrive. The access token must still end
     * up null.
     */
    @Test fun logoutClearsTokensEvenWhenItsScreenClosesFirst() {
        runBlocking { tokens.save("at", "rt") }
        server.enqueue(MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS).setBody("{}"))
        runBlocking {
            val job = launch(Dispatchers.IO) { repo.logout() }
            server.takeRequest(5, TimeUnit.SECONDS)
            job.cancelAndJoin()
        }
        assertNull(runBlocking { tokens.accessToken.first() })
    }
}
