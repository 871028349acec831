/*
 * Wraps subscription, payment and dedicated-IP calls to ApiService in Kotlin Result values via
 * runCatching, so thrown exceptions become Result.failure instead of propagating. Each
 * Result-returning method makes one API call and turns a non-success HTTP status into a failure
 * through error(). Most methods force the body non-null with !!, so an empty body also ends as a
 * failure.
 */
package com.brivofen.data.repository

import com.brivofen.data.api.ApiService
import com.brivofen.data.model.CreateOrderRequest
import com.brivofen.data.model.DedicatedIpsResponse
import com.brivofen.data.model.OrderResponse
import com.brivofen.data.model.OrderStatusResponse
import com.brivofen.data.model.PayCurrenciesResponse
import com.brivofen.data.model.PayCurrency
import com.brivofen.data.model.ReleaseDedicatedRequest
import com.brivofen.data.model.SubscriptionPlan
import com.brivofen.data.model.UserSubscription
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SubscriptionRepository @Inject constructor(
    private val api: ApiService
) {
    suspend fun getPlans(): Result<List<SubscriptionPlan>> = runCatching {
        val resp = api.getPlans()
        if (!resp.isSuccessful) error("fetch plans failed")
        // A body without a "plans" key gives an empty list, while a null body throws inside
        // runCatching and becomes a failure.
        resp.body()!!["plans"] ?: emptyList()
    }

    /**
     * 获取用户当前订阅。无订阅记录（404）时返回 null（非异常）。
     */
    suspend fun getMySubscription(): Result<UserSubscription?> = runCatching {
        val resp = api.getMySubscription()
        // The 404 branch is checked before isSuccessful so that having no subscription gives
        // success(null); swapped, it would fall into the failure branch. A successful but empty
        // body also gives null here, since there is no !!.
        when {
            resp.code() == 404 -> null
            !resp.isSuccessful -> error("fetch subscription failed")
            else -> resp.body()
        }
    }

    /** 异常也返回 null。需要区分时请使用 getMySubscription()。 */
    suspend fun getMySubscriptionOrNull(): UserSubscription? =
        getMySubscription().getOrNull()

    /** server-side: current user's dedicated IPs. */
    suspend fun getDedicatedIps(): Result<DedicatedIpsResponse> = runCatching {
        val resp = api.getDedicatedIps()
        if (!resp.isSuccessful) error("fetch dedicated ips failed")
        resp.body()!!
    }

    /** server-side: release one dedicated IP. */
    suspend fun releaseDedicatedIp(ipId: String): Result<Unit> = runCatching {
        val resp = api.releaseDedicatedIp(ReleaseDedicatedRequest(ipId))
        // Unlike the other methods, this failure message carries the HTTP status code; success
        // yields Unit.
        if (!resp.isSuccessful) error("释放失败（${resp.code()}）")
    }

    /** 创建付款订单。payCurrency 可选。 */
    suspend fun createOrder(
        planId: String,
        paymentMethod: String,
        payCurrency: String? = null
    ): Result<OrderResponse> = runCatching {
        val resp = api.createOrder(CreateOrderRequest(planId, paymentMethod, payCurrency))
        if (!resp.isSuccessful) error("create order failed")
        resp.body()!!
    }

    /** 获取该套餐可用的加密币种列表。 */
    suspend fun getPayCurrencies(planId: String): Result<List<PayCurrency>> = runCatching {
        val resp = api.getPayCurrencies(planId)
        if (!resp.isSuccessful) error("fetch currencies failed")
        // Only the currencies list is kept; the rest of the response body is dropped.
        resp.body()!!.currencies
    }

    suspend fun getOrderStatus(orderId: String): Result<OrderStatusResponse> = runCatching {
        val resp = api.getOrderStatus(orderId)
        if (!resp.isSuccessful) error("fetch order failed")
        resp.body()!!
    }
}
