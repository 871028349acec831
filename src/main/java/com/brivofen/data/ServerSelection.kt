package com.brivofen.data

import android.content.Context
import com.brivofen.data.model.ServerIp
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * 当前选中的节点 IP，首页与节点列表共用；null = 自动选择。
 * 选择写入 SharedPreferences，重启后仍在。
 */
@Singleton
class ServerSelection @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("server_selection", Context.MODE_PRIVATE)
    private val gson = Gson()

    val selected: MutableStateFlow<ServerIp?> = MutableStateFlow(restore())

    init {
        // Unconfined: each change is written in the thread that set it, before the setter returns.
        // drop(1) skips the value just restored.
        CoroutineScope(SupervisorJob() + Dispatchers.Unconfined).launch {
            selected.drop(1).collect { ip ->
                if (ip == null) prefs.edit().remove(KEY).apply()
                else prefs.edit().putString(KEY, gson.toJson(ip)).apply()
            }
        }
    }

    /** A missing or unreadable entry means automatic. */
    private fun restore(): ServerIp? = runCatching {
        prefs.getString(KEY, null)?.let { gson.fromJson(it, ServerIp::class.java) }
    }.getOrNull()

    private companion object {
        const val KEY = "selected_ip"
    }
}
