package com.brivofen.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.brivofen.ui.theme.Tech

// Label of the permanent account deletion button; shows progress while deleting.
@Composable
internal fun RowScope.DeleteButtonLabel(
    deleting: State<Boolean>,
) {
    // Reading deleting.value here subscribes the label, so it recomposes whenever the deletion
    // state flips.
    Text(
        text = if (deleting.value) "\u6ce8\u9500\u4e2d\u2026" else "\u6c38\u4e45\u6ce8\u9500",
        color = Tech.red,
    )
}
