/*
 * Builds the app's Material typography: each of Material's fifteen default text styles is copied
 * with only its font family changed to Inter, which is loaded from four bundled weights. A
 * separate JetBrains Mono family with two weights is exposed for monospaced figures and is not
 * part of the typography.
 */
package com.brivofen.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.brivofen.R

/**
 * Each Font ties one weight to a bundled resource. A style asking for a weight not listed here
 * gets the closest of these four.
 */
private val interFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/** 等宽数字字体（延迟、IP 等） */
val jetBrainsMonoFamily = FontFamily(
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    Font(R.font.jetbrains_mono_semibold, FontWeight.SemiBold),
)

/**
 * base holds Material's default styles, and every entry below is derived from it.
 */
private val base = Typography()

/**
 * copy keeps the size, weight, line height and letter spacing, so only the typeface differs from
 * Material's default.
 */
private fun TextStyle.inter() = copy(fontFamily = interFamily)

/**
 * Material's default sizes and weights, every style set in Inter.
 */
val VpnProTypography = Typography(
    displayLarge = base.displayLarge.inter(),
    displayMedium = base.displayMedium.inter(),
    displaySmall = base.displaySmall.inter(),
    headlineLarge = base.headlineLarge.inter(),
    headlineMedium = base.headlineMedium.inter(),
    headlineSmall = base.headlineSmall.inter(),
    titleLarge = base.titleLarge.inter(),
    titleMedium = base.titleMedium.inter(),
    titleSmall = base.titleSmall.inter(),
    bodyLarge = base.bodyLarge.inter(),
    bodyMedium = base.bodyMedium.inter(),
    bodySmall = base.bodySmall.inter(),
    labelLarge = base.labelLarge.inter(),
    labelMedium = base.labelMedium.inter(),
    labelSmall = base.labelSmall.inter(),
)
