package com.brivofen.data.repository

/**
 * Ошибка подключения уровня репозитория.
 *
 * [retry] — имеет ли смысл повторить попытку.
 * [overLimit] — подключение отклонено из-за превышения лимита.
 */
class ConnectError(
    message: String,
    val retry: Boolean,
    val overLimit: Boolean = false,
) : Exception(message)
