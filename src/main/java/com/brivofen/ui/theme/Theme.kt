/*
 * Wraps composable content in MaterialTheme, using a fixed light color scheme built from the
 * palette constants and VpnProTypography.
 */
package com.brivofen.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * This is the only scheme; BrivoFenTheme always applies it and never switches to a dark palette.
 */
private val VpnProLightColorScheme = lightColorScheme(
    primary            = Teal,
    onPrimary          = Color.White,
    primaryContainer   = TealSoft,
    onPrimaryContainer = TealDeep,
    secondary          = TealDeep,
    onSecondary        = Color.White,
    background         = Canvas,
    onBackground       = Ink,
    surface            = Color.White,
    onSurface          = Ink,
    surfaceVariant     = Surface,
    onSurfaceVariant   = Ink2,
    error              = Danger,
    outline            = Line,
    outlineVariant     = LineSoft,
)

/**
 * Composables called inside content read these colors and text styles through MaterialTheme.
 * Anything composed outside this call gets Material3's default scheme instead.
 */
@Composable
fun BrivoFenTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = VpnProLightColorScheme,
        typography  = VpnProTypography,
        content     = content,
    )
}
