/*
 * Defines the dark palette as constant colors in 0xAARRGGBB form, which other theme code such as
 * the menu icon tint reads directly; every entry except card is fully opaque.
 */
package com.brivofen.ui.theme

import androidx.compose.ui.graphics.Color

/** 暗黑科技配色 */
object Tech {
    val bg = Color(0xFF060A14)        // 背景
    val bgTop = Color(0xFF0B1426)
    val surface = Color(0xFF0E1627)
    val card = Color(0x99121C33)      // 半透明卡片
    val outline = Color(0xFF22345A)   // 描边
    val cyan = Color(0xFF00E5FF)
    val violet = Color(0xFF7C4DFF)
    val green = Color(0xFF00FFA3)
    val amber = Color(0xFFFFB300)
    val red = Color(0xFFFF5370)
    val text = Color(0xFFE6F1FF)
    val textDim = Color(0xFF8FA3C7)
}
