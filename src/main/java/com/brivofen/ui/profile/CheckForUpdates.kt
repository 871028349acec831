/*
 * Runs UpdateChecker.check() with the checking flag raised, then stores a found update in update,
 * or puts a status message in checkMsg when nothing is found or the check fails.
 */
package com.brivofen.ui.profile

import androidx.compose.runtime.MutableState
import com.brivofen.data.update.UpdateChecker
import com.brivofen.data.update.UpdateInfo

internal suspend fun checkForUpdates(
    checking: MutableState<Boolean>,
    update: MutableState<UpdateInfo?>,
    checkMsg: MutableState<String?>,
) {
    checking.value = true
    UpdateChecker.check()
        .onSuccess { info ->
            if (info != null) {
                update.value = info
            } else {
                checkMsg.value = "\u5df2\u662f\u6700\u65b0\u7248\u672c"
            }
        }
        .onFailure {
            checkMsg.value = "\u68c0\u67e5\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc"
        }
    // Cleared only after update or checkMsg has been set.
    checking.value = false
}
