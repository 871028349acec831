package com.brivofen.data.datastore

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 记住的登录邮箱与密码（SharedPreferences）。
 *
 * Calls are synchronous: the login form reads them while its view model is built.
 */
@Singleton
class CredentialStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("saved_login", Context.MODE_PRIVATE)

    fun load(): SavedLogin = SavedLogin(
        email = prefs.getString(KEY_EMAIL, null) ?: "",
        password = prefs.getString(KEY_PASSWORD, null) ?: "",
        remember = prefs.getBoolean(KEY_REMEMBER, false),
    )

    /** 不记住密码时只保留邮箱，已存的密码一并删除 */
    fun save(email: String, password: String, remember: Boolean) {
        val edit = prefs.edit().putString(KEY_EMAIL, email).putBoolean(KEY_REMEMBER, remember)
        if (remember) edit.putString(KEY_PASSWORD, password) else edit.remove(KEY_PASSWORD)
        edit.apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_EMAIL = "email"
        const val KEY_PASSWORD = "password"
        const val KEY_REMEMBER = "remember"
    }
}
