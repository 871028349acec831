/*
 * Declares the app's fixed palette as Compose Color constants, plus a table that maps uppercase
 * country-code keys to three-color triples. flagColorsFor resolves a code that may be null or
 * lowercase to its triple, or to a teal default when no entry matches. Theme.kt maps several of
 * these constants into its single light Material color scheme, so changing a value here recolors
 * every role it fills there.
 */
package com.brivofen.ui.theme

import androidx.compose.ui.graphics.Color

// Teal
val Teal    = Color(0xFF3BA9B5)
/**
 * Darker teal. The scheme uses it as secondary and onPrimaryContainer, and it is the third color
 * of DefaultFlagColors.
 */
val TealDeep = Color(0xFF1D8796)
/**
 * Used as primaryContainer in the light scheme.
 */
val TealSoft = Color(0xFFDAF0F1)
val TealFaint = Color(0xFFEFF8F8)

// Ink
val Ink    = Color(0xFF27292F)
/**
 * Used as onSurfaceVariant in the scheme.
 */
val Ink2   = Color(0xFF55575E)
val Muted  = Color(0xFF87898F)
val MutedSoft = Color(0xFFC3C4C7)

// Lines / surfaces
val Line   = Color(0xFFE5E5E8)
/**
 * Used as outlineVariant in the scheme.
 */
val LineSoft = Color(0xFFF1F2F3)
/**
 * Used as the scheme's background color.
 */
val Canvas = Color(0xFFF9F8F4)
/**
 * The scheme gives this to surfaceVariant, not surface, which is set to plain Color.White.
 */
val Surface = Color(0xFFFDFDFB)

// Danger / status
val Danger = Color(0xFFD8504C)
val Warn   = Color(0xFFD3A53A)
val Ok     = Color(0xFF47C393)

// Per country code colors (fallback = teal)

val FlagColors: Map<String, Triple<Color, Color, Color>> = mapOf(
    "US" to Triple(Color(0xFFB31942), Color.White,    Color(0xFF0A3161)),
    "DE" to Triple(Color(0xFF000000), Color(0xFFDD0000), Color(0xFFFFCE00)),
    "NL" to Triple(Color(0xFFAE1C28), Color.White,    Color(0xFF21468B)),
    "GB" to Triple(Color(0xFF012169), Color.White,    Color(0xFFC8102E)),
    "JP" to Triple(Color.White,       Color(0xFFBC002D), Color(0xFFBC002D)),
    "SG" to Triple(Color(0xFFEF3340), Color.White,    Color(0xFFEF3340)),
    "CH" to Triple(Color(0xFFDA291C), Color.White,    Color(0xFFDA291C)),
    "CA" to Triple(Color(0xFFD52B1E), Color.White,    Color(0xFFD52B1E)),
    "FR" to Triple(Color(0xFF0055A4), Color.White,    Color(0xFFEF4135)),
    "SE" to Triple(Color(0xFF006AA7), Color(0xFFFECC00), Color(0xFFFECC00)),
    "AU" to Triple(Color(0xFF012169), Color.White,    Color(0xFFE4002B)),
    "CZ" to Triple(Color(0xFF11457E), Color.White,    Color(0xFFD7141A)),
    "BR" to Triple(Color(0xFF009C3B), Color(0xFFFFDF00), Color(0xFF002776)),
    "IN" to Triple(Color(0xFFFF9933), Color.White,    Color(0xFF138808)),
    "ES" to Triple(Color(0xFFAA151B), Color(0xFFF1BF00), Color(0xFFAA151B)),
    "IT" to Triple(Color(0xFF008C45), Color.White,    Color(0xFFCD212A)),
    "KR" to Triple(Color.White,       Color(0xFFCD2E3A), Color(0xFF0047A0)),
    "MX" to Triple(Color(0xFF006847), Color.White,    Color(0xFFCE1126)),
    "NO" to Triple(Color(0xFFBA0C2F), Color.White,    Color(0xFF00205B)),
    "DK" to Triple(Color(0xFFC60C30), Color.White,    Color.White),
    "PL" to Triple(Color.White,       Color(0xFFDC143C), Color(0xFFDC143C)),
    "AT" to Triple(Color(0xFFED2939), Color.White,    Color(0xFFED2939)),
    "IE" to Triple(Color(0xFF169B62), Color.White,    Color(0xFFFF883E)),
    "FI" to Triple(Color.White,       Color(0xFF003580), Color(0xFF003580)),
    "ZA" to Triple(Color(0xFF007749), Color(0xFFFFB81C), Color(0xFF001489)),
    "AE" to Triple(Color(0xFF00732F), Color.White,    Color(0xFFFF0000)),
    "HK" to Triple(Color(0xFFDE2910), Color.White,    Color.White),
    "NZ" to Triple(Color(0xFF012169), Color.White,    Color(0xFFC8102E)),
)

// Fallback teal flag for unknown countries

val DefaultFlagColors = Triple(Teal, Color.White, TealDeep)

/**
 * Uppercases the code with Kotlin's locale-independent uppercase() before the lookup, so "de" and
 * "DE" both find the DE entry. Whitespace is not trimmed, so " de" misses. A null code, or a code
 * absent from FlagColors such as "XX", returns DefaultFlagColors: Teal, White, TealDeep.
 */
fun flagColorsFor(countryCode: String?): Triple<Color, Color, Color> =
    if (countryCode == null) DefaultFlagColors
    else FlagColors[countryCode.uppercase()] ?: DefaultFlagColors
