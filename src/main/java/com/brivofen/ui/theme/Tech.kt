package com.brivofen.ui.theme

import androidx.compose.ui.graphics.Color

/** 暗黑科技配色 */
object Tech {
    val Bg = Color(0xFF060A14)        // 背景
    val BgTop = Color(0xFF0B1426)
    val Surface = Color(0xFF0E1627)
    /**
     * Alpha byte 0x99 is 153/255, about 60% opaque, so the background shows through cards.
     */
    val Card = Color(0x99121C33)      // 半透明卡片
    val Outline = Color(0xFF22345A)   // 描边
    val Cyan = Color(0xFF00E5FF)
    val Violet = Color(0xFF7C4DFF)
    val Green = Color(0xFF00FFA3)
    val Amber = Color(0xFFFFB300)
    val Red = Color(0xFFFF5370)
    val Text = Color(0xFFE6F1FF)
    val TextDim = Color(0xFF8FA3C7)
}
