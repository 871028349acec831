/*
 * Each ping tier pairs a theme color with how many of the three signal bars SignalBars fills.
 */
package com.brivofen.ui.components

import androidx.compose.ui.graphics.Color
import com.brivofen.ui.theme.Danger
import com.brivofen.ui.theme.MutedSoft
import com.brivofen.ui.theme.Ok
import com.brivofen.ui.theme.Warn

enum class PingQuality(val color: Color, val bars: Int) {
    Fast(Ok, bars = 3),      // <40ms
    Medium(Warn, bars = 2),  // 40–99ms
    Slow(Danger, bars = 1),  // ≥100ms
    Unknown(MutedSoft, bars = 0), // negative ping
}
