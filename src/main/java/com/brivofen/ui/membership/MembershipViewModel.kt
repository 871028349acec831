/*
 * Drives the membership screen by loading plans, the user's subscription and dedicated IPs, then
 * running a crypto checkout. The checkout first fetches the pay currencies for a plan, then
 * creates an order and exposes its payment info, then polls the order status until it is paid,
 * fails or times out. Every result is published through read-only StateFlows, and failures surface
 * in payError. Coroutines run in viewModelScope, and coinsJob and pollJob keep only the latest
 * currency fetch and the latest poll alive.
 */
package com.brivofen.ui.membership

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.data.model.DedicatedIpsResponse
import com.brivofen.data.model.OrderResponse
import com.brivofen.data.model.PayCurrency
import com.brivofen.data.model.SubscriptionPlan
import com.brivofen.data.model.UserSubscription
import com.brivofen.data.repository.SubscriptionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class MembershipViewModel @Inject constructor(
    private val subRepo: SubscriptionRepository
) : ViewModel() {

    // 防止重复点击 / 并发创建多个订单。value 先于请求置 true。
    private val _creatingOrder = MutableStateFlow(false)
    val creatingOrder: StateFlow<Boolean> = _creatingOrder.asStateFlow()

    private val _plans = MutableStateFlow<List<SubscriptionPlan>>(emptyList())
    val plans: StateFlow<List<SubscriptionPlan>> = _plans.asStateFlow()

    private val _currentSubscription = MutableStateFlow<UserSubscription?>(null)
    val currentSubscription: StateFlow<UserSubscription?> = _currentSubscription.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 当前订单的付款信息（null = 无待付款提示）
    private val _payInfo = MutableStateFlow<OrderResponse?>(null)
    val payInfo: StateFlow<OrderResponse?> = _payInfo.asStateFlow()

    // 防抖 loading：firstLoadDone=true 后不再整屏转圈，改静默刷新。
    private var firstLoadDone = false

    /**
     * The three fetches run one after another. A failed fetch keeps that flow's previous value,
     * and firstLoadDone still becomes true, so later refreshes stay silent.
     */
    fun refresh() {
        viewModelScope.launch {
            if (!firstLoadDone) _isLoading.value = true
            subRepo.getPlans().onSuccess { _plans.value = it }
            subRepo.getMySubscription().onSuccess { _currentSubscription.value = it }
            // ⭐ 独占 IP：拉取当前用户的独占 IP 列表
            subRepo.getDedicatedIps().onSuccess { _dedicated.value = it }
            firstLoadDone = true
            _isLoading.value = false
        }
    }

    // ⭐ 独占 IP：活跃独享 IP 清单
    private val _dedicated = MutableStateFlow<DedicatedIpsResponse?>(null)
    val dedicated: StateFlow<DedicatedIpsResponse?> = _dedicated.asStateFlow()

    // ⭐ NowPayments：可选支付币种（null = 加载中）+ 已提交未确认
    private val _coins = MutableStateFlow<List<PayCurrency>?>(null)
    val coins: StateFlow<List<PayCurrency>?> = _coins.asStateFlow()

    /**
     * This runs refresh as soon as the instance is built. It must stay below _dedicated, because
     * property initializers run in textual order and refresh writes that flow.
     */
    init { refresh() }

    private val _paymentPending = MutableStateFlow(false)
    val paymentPending: StateFlow<Boolean> = _paymentPending.asStateFlow()
    // ⭐ 错误信息（置空 = 无错）
    private val _payError = MutableStateFlow<String?>(null)
    val payError: StateFlow<String?> = _payError.asStateFlow()

    // ⭐ 独占 IP：主动释放某个独享 IP，成功后刷新列表，失败给出提示
    fun releaseDedicated(ipId: String) {
        viewModelScope.launch {
            subRepo.releaseDedicatedIp(ipId)
                .onSuccess {
                    subRepo.getDedicatedIps().onSuccess { _dedicated.value = it }
                }
                .onFailure { _payError.value = it.message ?: "释放失败" }
        }
    }

    private var coinsJob: Job? = null

    /**
     * Clearing to null marks the list as loading. A failed fetch becomes an empty list, so the UI
     * can tell "no currencies" apart from "still loading".
     */
    fun loadCoins(planId: String) {
        _coins.value = null
        // A newer plan's fetch cancels the older one, so a slower earlier reply cannot overwrite it.
        coinsJob?.cancel()
        coinsJob = viewModelScope.launch {
            subRepo.getPayCurrencies(planId).getOrElse { emptyList() }.let { if (isActive) _coins.value = it }
        }
    }

    // ⭐ 轮询句柄：重新开始轮询前取消上一路，避免多路轮询并发打接口。
    private var pollJob: Job? = null

    // NowPayments 下单 → 付款信息 → 轮询订单状态
    fun buyPlan(planId: String, payCurrency: String) {
        // The check runs on the caller's thread. The flag is set inside the coroutine and reset
        // after both success and failure, so the button is usable again either way.
        if (_creatingOrder.value) return  // ⭐ 防抖：上一笔还在创建中，忽略重复点击
        viewModelScope.launch {
            _creatingOrder.value = true
            subRepo.createOrder(planId, "nowpayments", payCurrency).onSuccess { res ->
                _payInfo.value = res
                startPolling(res.orderId)
            }.onFailure {
                // ⭐ 创建订单失败时给出提示
                _payError.value = "创建订单失败，请换个币种或稍后重试"
            }
            _creatingOrder.value = false
        }
    }

    /**
     * This only hides the payment prompt. Any running poll keeps going and still refreshes the
     * data if the order is paid.
     */
    fun dismissPay() { _payInfo.value = null }

    fun clearPayError() { _payError.value = null }

    // ⭐ 轮询每 5 秒一次，最多 360 次（约 30 分钟）。已支付/失败/超时/出错后都清 paymentPending。
    private fun startPolling(orderId: String) {
        // The delay comes before each check, so the first status call happens 5 s in, and 360 × 5
        // s gives 1800 s. A null result from a failed call, or any status other than paid or
        // failed, simply waits for the next round. A failed order stops polling but leaves payInfo
        // shown. The finally block also runs when the job is cancelled by a newer order or when
        // the scope is cleared.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            _paymentPending.value = true
            try {
                repeat(360) {
                    delay(5_000)
                    val res = subRepo.getOrderStatus(orderId).getOrNull()
                    when (res?.status) {
                        "paid" -> { _payInfo.value = null; refresh(); return@launch }
                        "failed" -> return@launch
                    }
                }
            } finally {
                _paymentPending.value = false
            }
        }
    }
}
