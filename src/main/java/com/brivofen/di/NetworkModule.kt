package com.brivofen.di

import com.brivofen.BuildConfig
import com.brivofen.data.api.ApiService
import com.brivofen.data.datastore.TokenStore
import com.brivofen.data.device.DeviceIdProvider
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * 每个请求带上设备 ID，有令牌时带 Bearer 令牌。
     * A 401 to a request that carried a token means the session has ended: the stored tokens are
     * cleared, unless a newer login has replaced them in the meantime.
     */
    @Provides
    @Singleton
    fun provideOkHttp(tokens: TokenStore, device: DeviceIdProvider): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = runBlocking { tokens.accessToken.first() }
                val request = chain.request().newBuilder()
                    .header("X-Device-Id", device.deviceId)
                    .apply { if (token != null) header("Authorization", "Bearer $token") }
                    .build()
                val response = chain.proceed(request)
                if (response.code == 401 && token != null) {
                    runBlocking { if (tokens.accessToken.first() == token) tokens.clear() }
                }
                response
            }
            .build()

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)
}
