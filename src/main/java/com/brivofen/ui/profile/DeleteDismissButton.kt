package com.brivofen.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Closes the delete dialog, clears the entered password and the last delete error.
// Disabled while a deletion is in progress.
@Composable
internal fun DeleteDismissButton(
    viewModel: ProfileViewModel,
    showDelete: MutableState<Boolean>,
    deletePassword: MutableState<String>,
    deleting: State<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // This only resets dialog state; keeping it disabled during deletion stops the dialog from
    // closing mid-request.
    TextButton(
        onClick = {
            showDelete.value = false
            deletePassword.value = ""
            viewModel.clearDeleteError()
        },
        enabled = !deleting.value,
        content = content,
    )
}
