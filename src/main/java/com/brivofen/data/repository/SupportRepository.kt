/*
 * Wraps each support-ticket call on ApiService in a Result, so callers never see an exception
 * directly. Every public method follows the same path: make the call, check isSuccessful, then
 * return the body or Unit. A non-2xx response becomes an IllegalStateException, whose message
 * comes from the parsed error body or else a fixed text carrying the HTTP status code.
 */
package com.brivofen.data.repository

import com.google.gson.Gson
import com.brivofen.BuildConfig
import com.brivofen.data.api.ApiService
import com.brivofen.data.model.ApiError
import com.brivofen.data.model.CreateTicketRequest
import com.brivofen.data.model.SupportTicket
import com.brivofen.data.model.TicketDetailResponse
import com.brivofen.data.model.TicketMessageRequest
import com.brivofen.data.model.TicketsResponse
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Response

/**
 * 工单客户端
 */
@Singleton
class SupportRepository @Inject constructor(
    private val api: ApiService,
) {

    suspend fun list(): Result<TicketsResponse> = runCatching {
        val resp = api.getTickets()
        if (!resp.isSuccessful) {
            throw IllegalStateException(errMessage(resp) ?: "获取工单失败（${resp.code()}）")
        }
        // A successful response with an empty body makes the !! throw, and runCatching turns that
        // into a failed Result.
        resp.body()!!
    }

    suspend fun create(category: String, subject: String, content: String): Result<SupportTicket> = runCatching {
        // The app's version name is sent along with every new ticket.
        val resp = api.createTicket(CreateTicketRequest(category, subject, content, BuildConfig.VERSION_NAME))
        if (!resp.isSuccessful) {
            throw IllegalStateException(errMessage(resp) ?: "提交失败（${resp.code()}）")
        }
        resp.body()!!.ticket
    }

    suspend fun detail(id: String): Result<TicketDetailResponse> = runCatching {
        val resp = api.getTicket(id)
        if (!resp.isSuccessful) {
            throw IllegalStateException(errMessage(resp) ?: "获取工单失败（${resp.code()}）")
        }
        resp.body()!!
    }

    suspend fun reply(id: String, content: String): Result<Unit> = runCatching {
        val resp = api.replyTicket(id, TicketMessageRequest(content))
        if (!resp.isSuccessful) {
            // Only the status decides success here; any response body is ignored.
            throw IllegalStateException(errMessage(resp) ?: "发送失败（${resp.code()}）")
        }
    }

    /** 用户主动关闭工单 */
    suspend fun close(id: String): Result<Unit> = runCatching {
        val resp = api.closeTicket(id)
        if (!resp.isSuccessful) {
            throw IllegalStateException(errMessage(resp) ?: "关闭失败（${resp.code()}）")
        }
    }

    /** 优先取 message；error 字段仅在含非 ASCII 字符时采用 */
    private fun errMessage(resp: Response<*>): String? {
        // A missing or unparseable error body yields null, which sends the caller to its
        // status-code text.
        return runCatching {
            val err = Gson().fromJson(resp.errorBody()?.string(), ApiError::class.java)
            // For example, an error of "not_found" is all ASCII, so it is dropped and null is
            // returned.
            err?.message ?: err?.error?.takeIf { it.any { c -> c.code > 127 } }
        }.getOrNull()
    }
}
