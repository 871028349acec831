/*
 * Shows the unbind button's label, colored from the remaining unbind count in the device response.
 */
package com.brivofen.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brivofen.data.model.DevicesResponse
import com.brivofen.ui.theme.Tech

// Dimmed once no unbinds are left.
@Composable
internal fun RowScope.UnbindButtonLabel(
    info: DevicesResponse,
) {
    // Red only while unbindsLeft is above zero; zero or a negative count gives the dim color.
    Text(
        text = "\u89e3\u7ed1",
        color = if (info.unbindsLeft > 0) Tech.red else Tech.textDim,
    )
}
