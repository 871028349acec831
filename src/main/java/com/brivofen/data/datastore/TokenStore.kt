package com.brivofen.data.datastore

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 登录令牌（access / refresh），存于 SharedPreferences。
 *
 * Both flows always hold a current value (null = not stored), so first() never waits.
 */
@Singleton
class TokenStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("auth_tokens", Context.MODE_PRIVATE)

    private val access = MutableStateFlow(prefs.getString(KEY_ACCESS, null))
    private val refresh = MutableStateFlow(prefs.getString(KEY_REFRESH, null))

    val accessToken: Flow<String?> = access.asStateFlow()
    val refreshToken: Flow<String?> = refresh.asStateFlow()

    suspend fun save(access: String, refresh: String) {
        withContext(Dispatchers.IO) {
            prefs.edit().putString(KEY_ACCESS, access).putString(KEY_REFRESH, refresh).commit()
        }
        this.access.value = access
        this.refresh.value = refresh
    }

    suspend fun clear() {
        withContext(Dispatchers.IO) {
            prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).commit()
        }
        access.value = null
        refresh.value = null
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
    }
}
