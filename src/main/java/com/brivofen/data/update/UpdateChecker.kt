package com.brivofen.data.update

import com.brivofen.BuildConfig
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** 检查服务器上的最新版本。 */
object UpdateChecker {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Success(null) when the server's versionCode is not above this build's; any network, HTTP or
     * parse error is a Failure.
     */
    suspend fun check(): Result<UpdateInfo?> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(BuildConfig.API_BASE_URL + "api/app/version").get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val info = Gson().fromJson(resp.body?.string(), UpdateInfo::class.java)
                    ?: throw IOException("empty body")
                info.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            }
        }
    }
}
