/*
 * Checks how SubscriptionRepository handles a missing subscription, and how SubscriptionPlan
 * derives its tier and yearly fields.
 */
package com.brivofen.membership

import androidx.test.core.app.ApplicationProvider
import com.brivofen.data.datastore.TokenStore
import com.brivofen.data.device.DeviceIdProvider
import com.brivofen.data.model.SubscriptionPlan
import com.brivofen.data.repository.SubscriptionRepository
import com.brivofen.di.NetworkModule
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipRulesTest {
    /**
     * The two queued responses answer the two calls in order. A 404 with no_subscription is a
     * success holding null, while a 500 is a failure whose message is "fetch subscription failed".
     */
    @Test fun subscription404IsNoSubscriptionOtherErrorsFail() {
        MockWebServer().use { server ->
            System.setProperty("brivofen.apiBaseUrl", server.url("/").toString())
            val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
            val repo = SubscriptionRepository(NetworkModule.run {
                provideApiService(provideRetrofit(provideOkHttp(TokenStore(ctx), DeviceIdProvider(ctx))))
            })
            server.enqueue(MockResponse().setResponseCode(404).setBody("""{"error":"no_subscription"}"""))
            server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
            runBlocking {
                val none = repo.getMySubscription()
                assertTrue(none.isSuccess)
                assertNull(none.getOrThrow())
                assertEquals("fetch subscription failed", repo.getMySubscription().exceptionOrNull()?.message)
            }
        }
    }

    /**
     * A non-blank tierRaw wins ("premium_x" with "basic" gives basic). A blank or null tierRaw
     * falls back to the name, so "premium_monthly" gives premium, while "Premium" gives free, so
     * the name match is case-sensitive. yearly starts at 360 days: 359 is false and 360 is true.
     */
    @Test fun planTierComesFromTierElseNameAndYearlyFrom360Days() {
        fun plan(name: String, tier: String?, days: Int = 30) = SubscriptionPlan("p", name, "P", 100, days, 1, nodeAccess = "free", tierRaw = tier)
        assertEquals(
            listOf("basic", "premium", "basic", "free"),
            listOf(plan("premium_x", "basic"), plan("premium_monthly", ""), plan("basic_yearly", null), plan("Premium", null)).map { it.tier },
        )
        assertFalse(plan("basic", null, 359).yearly)
        assertTrue(plan("basic", null, 360).yearly)
    }
}
