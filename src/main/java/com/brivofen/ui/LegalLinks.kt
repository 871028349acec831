/*
 * Shows a full-width, centered row with an optional dimmed hint followed by Terms and Privacy
 * buttons. Tapping a button passes its internal address constant to the composition's URI handler.
 */
package com.brivofen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.sp
import com.brivofen.ui.theme.Tech

internal const val PRIVACY_URL = "https://app.example/privacy"
internal const val TERMS_URL = "https://app.example/terms"

/**
 * Terms + Privacy links in a centered row.
 * Optionally prefixed with a dimmed hint text.
 */
@Composable
fun LegalLinks(prefix: String = "", modifier: Modifier = Modifier) {
    // The handler is read here, during composition, because the click lambdas run outside
    // composition and cannot read composition locals themselves.
    val uriHandler = LocalUriHandler.current
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty prefix, which is the default, leaves only the two buttons in the row.
        if (prefix.isNotEmpty()) Text(prefix, color = Tech.textDim, fontSize = 12.sp)
        TextButton(onClick = { uriHandler.openUri(TERMS_URL) }) { Text("Terms", fontSize = 12f.sp) }
        TextButton(onClick = { uriHandler.openUri(PRIVACY_URL) }) { Text("Privacy", fontSize = 12f.sp) }
    }
}
