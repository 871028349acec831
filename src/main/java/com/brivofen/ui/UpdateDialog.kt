/*
 * Shows an update prompt as a dialog that downloads and installs a new APK inside the app, driven
 * by a small state machine. A Step value held in Compose state decides which buttons and text are
 * drawn, and startDownload moves it from Idle through Downloading to either Ready or Failed. The
 * install helper either opens the installer or sends the user to the install-permission screen. A
 * lifecycle observer finishes that detour by calling install again on resume. While a download
 * runs, or when the update is forced, the dialog cannot be dismissed.
 */
package com.brivofen.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.brivofen.BuildConfig
import com.brivofen.data.update.ApkUpdater
import com.brivofen.data.update.UpdateInfo
import com.brivofen.ui.theme.Tech
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 下载并安装的阶段机。 */
private sealed class Step {
    data object Idle : Step()
    /**
     * A null progress means no fraction has been reported yet and is drawn as an indeterminate
     * bar. Otherwise it is a fraction shown as a percentage, so 0.42 displays as 42%.
     */
    data class Downloading(val progress: Float?) : Step()
    data class Ready(val apk: File) : Step()
    data class Failed(val msg: String) : Step()
}

@Composable
fun UpdateDialog(info: UpdateInfo, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val step = remember { mutableStateOf<Step>(Step.Idle) }
    // Holds the running download so that the Cancel button can stop it.
    val job = remember { mutableStateOf<Job?>(null) }
    // 用户已去系统设置授权"安装未知应用"，返回后自动继续。
    val awaitingPermission = remember { mutableStateOf(false) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is keyed on the lifecycle, so it is registered again if the owner changes.
    // onDispose removes it once the dialog leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && awaitingPermission.value) {
                val cur = step.value
                // canInstall is checked again here because the user may come back without granting
                // permission. In that case awaitingPermission stays true and the Ready text keeps
                // asking for permission.
                if (cur is Step.Ready && ApkUpdater.canInstall(ctx)) install(ctx, awaitingPermission, step, cur.apk)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    val busy = step.value is Step.Downloading
    // The lock blocks back press, outside taps and onDismissRequest, and it hides "later". For a
    // forced update the dialog can never close itself.
    val hardLock = info.force || busy

    fun startDownload() {
        step.value = Step.Downloading(null)
        // The job runs in the composition's scope, so removing the dialog also cancels the
        // download.
        job.value = scope.launch {
            try {
                // Each progress callback replaces the state, which recomposes the bar and the
                // percentage text.
                val f = ApkUpdater.download(ctx, info) { prog -> step.value = Step.Downloading(prog) }
                step.value = Step.Ready(f)
                // Installation starts as soon as the download finishes. The Ready button exists
                // only to retry it.
                install(ctx, awaitingPermission, step, f)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so that a user cancel, or the dialog leaving
                // composition, is not shown as a Failed step.
                throw e
            } catch (e: Exception) {
                val m = e.message
                // 只保留含非 ASCII 字符（已本地化）的消息，其余换成通用提示。
                val clean = if (m != null && m.any { c -> c > '\u007f' }) m else "下载失败，请检查网络后重试"
                step.value = Step.Failed(clean)
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!hardLock) onDismiss() },
        confirmButton = {
            when (val s = step.value) {
                is Step.Idle -> TextButton(onClick = { startDownload() }) {
                    Text("下载并安装")
                }
                is Step.Downloading -> TextButton(onClick = {
                    job.value?.cancel(); step.value = Step.Idle
                }) { Text("取消") }
                is Step.Ready -> TextButton(onClick = { install(ctx, awaitingPermission, step, s.apk) }) {
                    Text("安装")
                }
                is Step.Failed -> TextButton(onClick = { startDownload() }) { Text("重试") }
            }
        },
        dismissButton = when (step.value) {
            is Step.Failed -> {
                {
                    // Offered only after a failure. It opens info.url externally, and runCatching
                    // ignores the case where no activity can open it.
                    TextButton(onClick = {
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }) { Text("浏览器下载") }
                }
            }
            else -> if (!hardLock) {
                { TextButton(onClick = onDismiss) { Text("以后再说") } }
            } else null
        },
        title = { Text("发现新版本 v${info.version}") },
        text = {
            Column {
                Text("当前版本 v${BuildConfig.VERSION_NAME}", color = Tech.textDim, fontSize = 12.sp)
                if (info.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(info.notes, color = Tech.text)
                }
                Spacer(Modifier.height(10.dp))
                when (val s = step.value) {
                    is Step.Idle -> Text(
                        if (info.force) "当前版本已停止支持，请更新后继续使用。" else "在 App 内下载并安装，账号和设置会保留。",
                        color = Tech.textDim, fontSize = 12.sp,
                    )
                    is Step.Downloading -> {
                        if (s.progress == null) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Tech.cyan)
                        } else {
                            LinearProgressIndicator(
                                progress = { s.progress },
                                modifier = Modifier.fillMaxWidth(),
                                color = Tech.cyan,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        // toInt truncates, so a progress of 0.427 displays as 42%.
                        Text(
                            if (s.progress == null) "正在下载…" else "正在下载… ${(s.progress * 100).toInt()}%",
                            color = Tech.textDim, fontSize = 12.sp,
                        )
                    }
                    is Step.Ready -> Text(
                        if (awaitingPermission.value) "请在设置里允许 vvvppp 安装应用，返回后自动继续。" else "下载完成，请在系统界面点击\"安装\"。",
                        color = Tech.textDim, fontSize = 12.sp,
                    )
                    is Step.Failed -> Text(s.msg, color = Tech.red, fontSize = 12.sp)
                }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !hardLock,
            dismissOnClickOutside = !hardLock,
        ),
    )
}

/**
 * When permission is already granted, this clears the waiting flag and opens the system installer.
 * If that throws, the step becomes Failed and points the user to the browser. Without permission
 * it sets the flag and opens the settings screen, and any error from that call is ignored.
 */
private fun install(ctx: Context, awaitingPermission: MutableState<Boolean>, step: MutableState<Step>, file: File) {
    if (ApkUpdater.canInstall(ctx)) {
        // Clearing the flag stops later resume events from starting the installer again.
        awaitingPermission.value = false
        runCatching { ApkUpdater.install(ctx, file) }
            .onFailure { step.value = Step.Failed("无法打开安装界面，请用浏览器下载") }
    } else {
        // The flag must be set before leaving for settings so that the ON_RESUME seen on return
        // triggers the install.
        awaitingPermission.value = true
        runCatching { ApkUpdater.openInstallPermission(ctx) }
    }
}
