/*
 * Renders a compact ping readout. PingBadge shows a placeholder for a missing or negative value.
 * For any other value it asks pingQualityFor for a PingQuality tier. That tier's color tints the
 * millisecond text, and its bar count drives SignalBars.
 */
package com.brivofen.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.theme.jetBrainsMonoFamily
import com.brivofen.ui.theme.Muted
import com.brivofen.ui.theme.MutedSoft

/**
 * Monospace ping value in `ms` plus a 3-bar signal icon.
 * When [pingMs] is null shows `…`; when [pingMs] < 0 shows `—`.
 */
@Composable
fun PingBadge(
    pingMs: Int?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            pingMs == null -> {
                Text(
                    text = "…",
                    color = Muted,
                    fontSize = 12.sp,
                    fontFamily = jetBrainsMonoFamily,
                )
            }
            // This check runs before the quality lookup, so the value branch only receives
            // non-negative pings and never gets the Unknown tier.
            pingMs < 0 -> {
                Text(
                    text = "—",
                    color = Muted,
                    fontSize = 12.sp,
                    fontFamily = jetBrainsMonoFamily,
                )
            }
            else -> {
                // For example, 75 fails the under-40 check and passes the under-100 check. It
                // gives Medium, tinted with Warn, with two bars lit.
                val quality = pingQualityFor(pingMs)
                Text(
                    text = "${pingMs}ms",
                    color = quality.color,
                    fontSize = 12.sp,
                    fontFamily = jetBrainsMonoFamily,
                )
                // The gap and bars appear only beside a real value; the placeholders stand alone.
                Spacer(Modifier.width(6.dp))
                SignalBars(quality)
            }
        }
    }
}

/** Maps a ping in ms to a quality tier: <0 unknown, <40 fast, 40–99 medium, ≥100 slow. */
fun pingQualityFor(pingMs: Int): PingQuality = when {
    // Checks run in order and the first match wins, so 40 falls through to Medium.
    pingMs < 0 -> PingQuality.Unknown
    pingMs < 40 -> PingQuality.Fast
    pingMs < 100 -> PingQuality.Medium
    else -> PingQuality.Slow
}

@Composable
private fun SignalBars(quality: PingQuality) {
    // Bottom alignment makes the three heights rise from a shared baseline like a signal meter.
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        val activeBars = quality.bars
        val barHeights = listOf(5.dp, 8.dp, 11.dp)
        // Bar index i is lit when i + 1 ≤ bars. With Medium (2 bars), indexes 0 and 1 take the
        // tier color and index 2 stays MutedSoft.
        barHeights.forEachIndexed { index, height ->
            val active = index + 1 <= activeBars
            Spacer(
                Modifier
                    .width(3.dp)
                    .height(height)
                    .clip(RoundedCornerShape(1.dp))
                    .background(if (active) quality.color else MutedSoft),
            )
        }
    }
}
