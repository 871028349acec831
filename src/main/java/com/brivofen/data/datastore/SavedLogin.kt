package com.brivofen.data.datastore

/**
 * 本地保存的登录信息。password is empty unless remember was on when it was saved.
 */
data class SavedLogin(
    val email: String = "",
    val password: String = "",
    val remember: Boolean = false,
)
