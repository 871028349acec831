/*
 * Covers support tickets in two ways. Through the UI, a ticket is created, answered in its thread
 * and closed, and a later reply reopens it; the list shows the matching status each time. Through
 * SupportRepository against a MockWebServer, the test checks which text of a failed response's
 * body becomes the error message.
 */
package com.brivofen.support

import android.provider.Settings
import com.brivofen.AppDriver
import com.brivofen.data.datastore.TokenStore
import com.brivofen.data.device.DeviceIdProvider
import com.brivofen.data.repository.SupportRepository
import com.brivofen.di.NetworkModule
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner


@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val app = AppDriver()

    // Idling after close lets Compose's pending frame dispatch run before Robolectric clears the looper.
    @After fun tearDown() = app.close()

    @Test fun ticketIsCreatedRepliedAndClosed() {
        app.signUp().launch()
        app.tap("菜单")
        app.click("在线客服")
        app.tap("提交新工单")
        app.waitFor("问题描述")
        app.type("标题", "东京线路连不上")
        app.type("问题描述", "握手一直失败")
        app.click("提交工单")
        app.tap("‹ 返回")
        app.tap("东京线路连不上")
        app.waitFor("握手一直失败")
        app.type("继续补充或回复客服", "换了线路也一样")
        app.click("发送")
        app.waitFor("换了线路也一样")
        app.tap("问题已解决")
        app.tap("关闭工单")
        app.waitFor("已关闭")
        app.tap("‹ 返回")
        app.waitUntil("closed ticket in the list") { app.has("东京线路连不上") && app.has("已关闭") }
        // A reply to the closed ticket reopens it, as the close dialog promises.
        app.tap("东京线路连不上")
        app.type("继续补充或回复客服", "今天又断了")
        app.click("发送")
        // The box is cleared (its placeholder back) only once the server has taken the reply.
        app.waitUntil("the reply in the thread") { app.has("今天又断了") && app.has("继续补充或回复客服") }
        app.tap("‹ 返回")
        app.waitUntil("reopened ticket in the list") { app.has("处理中") && !app.has("已关闭") }
    }

    @Test fun errorMessagePrefersMessageThenNonAsciiError() {
        val mock = MockWebServer().apply { start() }
        // The base URL is set before the client below is built. Each failWith call then queues one
        // 400 answer for the repository's next request.
        System.setProperty("brivofen.apiBaseUrl", mock.url("/").toString())
        val repo = SupportRepository(NetworkModule.run {
            provideApiService(provideRetrofit(provideOkHttp(TokenStore(app.context), DeviceIdProvider(app.context))))
        })
        // Queues one 400 response and returns the message of the exception in repo.list()'s failed
        // Result, or null if the call succeeded.
        fun failWith(body: String): String? {
            mock.enqueue(MockResponse().setResponseCode(400).setBody(body))
            return runBlocking { repo.list() }.exceptionOrNull()?.message
        }
        try {
            // These cases set the order of preference. message wins over error. Without message,
            // an error with non-ASCII text is used. An ASCII-only error, or a body that is not
            // JSON, falls back to the fixed text with the status 400.
            assertEquals("请填写标题", failWith("""{"message":"请填写标题","error":"工单错误"}"""))
            assertEquals("工单错误", failWith("""{"error":"工单错误"}"""))
            assertEquals("获取工单失败（400）", failWith("""{"error":"bad_request"}"""))
            assertEquals("获取工单失败（400）", failWith("not json"))
        } finally {
            mock.shutdown()
        }
    }
}
