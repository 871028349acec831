package com.brivofen.data.api

import com.brivofen.data.model.ConnectRequest
import com.brivofen.data.model.ConnectResponse
import com.brivofen.data.model.CreateOrderRequest
import com.brivofen.data.model.CreateTicketRequest
import com.brivofen.data.model.CreateTicketResponse
import com.brivofen.data.model.DedicatedIpsResponse
import com.brivofen.data.model.DeleteAccountRequest
import com.brivofen.data.model.DevicesResponse
import com.brivofen.data.model.DisconnectRequest
import com.brivofen.data.model.FeaturesResponse
import com.brivofen.data.model.KeepDevicesRequest
import com.brivofen.data.model.LoginRequest
import com.brivofen.data.model.OrderResponse
import com.brivofen.data.model.OrderStatusResponse
import com.brivofen.data.model.PayCurrenciesResponse
import com.brivofen.data.model.RefreshRequest
import com.brivofen.data.model.RegisterRequest
import com.brivofen.data.model.ReleaseDedicatedRequest
import com.brivofen.data.model.ResetPasswordRequest
import com.brivofen.data.model.SendCodeRequest
import com.brivofen.data.model.ServersResponse
import com.brivofen.data.model.SubscriptionPlan
import com.brivofen.data.model.TicketDetailResponse
import com.brivofen.data.model.TicketMessageRequest
import com.brivofen.data.model.TicketsResponse
import com.brivofen.data.model.TokenResponse
import com.brivofen.data.model.UnbindByCredentialsRequest
import com.brivofen.data.model.UnbindRequest
import com.brivofen.data.model.UserSubscription
import com.brivofen.data.model.VpnNode
import com.brivofen.data.model.VpnStatus
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 控制面 HTTP 接口。
 *
 * Paths are relative (no leading slash), so a base URL with a path keeps it. The OkHttp client
 * adds the Bearer token and the device id header to every call.
 */
interface ApiService {

    // 认证

    @GET("api/features")
    suspend fun features(): Response<FeaturesResponse>

    @POST("api/auth/send-code")
    suspend fun sendCode(@Body body: SendCodeRequest): Response<Unit>

    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): Response<Unit>

    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<TokenResponse>

    /** 403 with a DevicesResponse body when the device limit is reached. */
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<TokenResponse>

    @POST("api/auth/logout")
    suspend fun logout(@Body body: RefreshRequest): Response<Unit>

    @POST("api/auth/delete-account")
    suspend fun deleteAccount(@Body body: DeleteAccountRequest): Response<Unit>

    /** Needs no token: used from the login screen when the device limit is reached. */
    @POST("api/auth/unbind-device")
    suspend fun unbindByCredentials(@Body body: UnbindByCredentialsRequest): Response<Unit>

    // 设备

    /** deviceId marks which listed device is the current one. */
    @GET("api/devices")
    suspend fun getDevices(@Query("device_id") deviceId: String): Response<DevicesResponse>

    @POST("api/devices/keep")
    suspend fun keepDevices(@Body body: KeepDevicesRequest): Response<Unit>

    @POST("api/devices/unbind")
    suspend fun unbindMyDevice(@Body body: UnbindRequest): Response<Unit>

    // 节点 / 会话

    /** Body: {"nodes": [...]}. */
    @GET("api/nodes")
    suspend fun getNodes(): Response<Map<String, List<VpnNode>>>

    @GET("api/servers")
    suspend fun getServers(): Response<ServersResponse>

    @POST("api/connect")
    suspend fun connect(@Body body: ConnectRequest): Response<ConnectResponse>

    @POST("api/disconnect")
    suspend fun disconnect(@Body body: DisconnectRequest): Response<Unit>

    @GET("api/status")
    suspend fun getVpnStatus(): Response<VpnStatus>

    // 套餐 / 订单

    /** Body: {"plans": [...]}. */
    @GET("api/plans")
    suspend fun getPlans(): Response<Map<String, List<SubscriptionPlan>>>

    /** 404 when the user has no subscription. */
    @GET("api/subscription")
    suspend fun getMySubscription(): Response<UserSubscription>

    @GET("api/dedicated-ips")
    suspend fun getDedicatedIps(): Response<DedicatedIpsResponse>

    @POST("api/dedicated-ips/release")
    suspend fun releaseDedicatedIp(@Body body: ReleaseDedicatedRequest): Response<Unit>

    @GET("api/pay/currencies")
    suspend fun getPayCurrencies(@Query("plan_id") planId: String): Response<PayCurrenciesResponse>

    @POST("api/orders")
    suspend fun createOrder(@Body body: CreateOrderRequest): Response<OrderResponse>

    @GET("api/orders/{id}")
    suspend fun getOrderStatus(@Path("id") orderId: String): Response<OrderStatusResponse>

    // 工单

    @GET("api/tickets")
    suspend fun getTickets(): Response<TicketsResponse>

    @POST("api/tickets")
    suspend fun createTicket(@Body body: CreateTicketRequest): Response<CreateTicketResponse>

    @GET("api/tickets/{id}")
    suspend fun getTicket(@Path("id") id: String): Response<TicketDetailResponse>

    @POST("api/tickets/{id}/messages")
    suspend fun replyTicket(@Path("id") id: String, @Body body: TicketMessageRequest): Response<Unit>

    @POST("api/tickets/{id}/close")
    suspend fun closeTicket(@Path("id") id: String): Response<Unit>
}
