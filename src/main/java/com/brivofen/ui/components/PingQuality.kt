package com.brivofen.ui.components

import androidx.compose.ui.graphics.Color
import com.brivofen.ui.theme.danger
import com.brivofen.ui.theme.mutedSoft
import com.brivofen.ui.theme.ok
import com.brivofen.ui.theme.warn

/**
 * bars counts lit bars out of the three drawn by SignalBars; Unknown lights none.
 */
enum class PingQuality(val color: Color, val bars: Int) {
    Fast(ok, bars = 3),      // <40ms
    Medium(warn, bars = 2),  // 40–99ms
    Slow(danger, bars = 1),  // ≥100ms
    Unknown(mutedSoft, bars = 0), // negative ping
}
