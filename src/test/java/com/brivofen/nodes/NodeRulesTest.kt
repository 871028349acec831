/*
 * Pins small rules of the node screens, one case per assertion. These are the Chinese country-name
 * fallback, when a line counts as full, case-insensitive flag colours with a default, and the ping
 * quality tiers.
 */
package com.brivofen.nodes

import com.brivofen.data.model.ServerCountry
import com.brivofen.data.model.ServerIp
import com.brivofen.ui.components.PingQuality
import com.brivofen.ui.components.pingQualityFor
import com.brivofen.ui.theme.DefaultFlagColors
import com.brivofen.ui.theme.flagColorsFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeRulesTest {
    @Test fun countryNameZhFallsBackToCountryWhenMissingOrEmpty() {
        assertEquals("日本", ServerCountry("Japan", "JP", nameZhRaw = "日本").nameZh)
        assertEquals("Japan", ServerCountry("Japan", "JP", nameZhRaw = "").nameZh)
        assertEquals("Japan", ServerCountry("Japan", "JP").nameZh)
    }

    @Test fun lineIsFullWhenBusyOrBlackButNotWhenLocked() {
        fun ip(busy: Boolean = false, level: String? = null, locked: Boolean = false) =
            ServerIp("i", "127.0.0.1", "n", "Japan", "JP", "Tokyo", "shared", busy = busy, level = level, locked = locked)
        // A line is full when it is busy or its level is black. A locked line or a red one is not
        // full, so being locked and the load level are kept apart from fullness.
        assertEquals(listOf(true, true, false, false), listOf(ip(busy = true), ip(level = "black"), ip(locked = true), ip(level = "red")).map { it.full })
    }

    @Test fun flagColorsIgnoreCaseAndFallBackToTeal() {
        assertEquals(flagColorsFor("DE"), flagColorsFor("de"))
        assertNotEquals(DefaultFlagColors, flagColorsFor("de"))
        assertEquals(DefaultFlagColors, flagColorsFor(null))
        assertEquals(DefaultFlagColors, flagColorsFor("XX"))
    }

    @Test fun pingQualityTiers() {
        // -1 gives Unknown. The pairs 39 and 40, and 99 and 100, pin each edge: Fast is below 40,
        // Medium is below 100, and Slow starts at 100.
        assertEquals(
            listOf(PingQuality.Unknown, PingQuality.Fast, PingQuality.Fast, PingQuality.Medium, PingQuality.Medium, PingQuality.Slow),
            listOf(-1, 0, 39, 40, 99, 100).map(::pingQualityFor),
        )
    }
}
