/*
 * Keeps reusable Compose lambdas for the node list: one list item warning in amber 12 sp text that
 * latency measured while the VPN is connected passes through the tunnel, and one small rounded
 * bar.
 */
package com.brivofen.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivofen.ui.theme.Tech

/** VPN 已连接时的测速提示。 */
internal val tunnelLatencyNotice: @Composable LazyItemScope.() -> Unit = {
    Text(
        "VPN 已连接，延迟经过隧道，仅供参考；断开后重新测速更准",
        color = Tech.amber,
        fontSize = 12.sp,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/**
 * Draws a 40×4 dp bar 8 dp below the top, and clips before the background so the outline-colored
 * fill gets the 2 dp rounded corners.
 */
internal val sheetDragHandle: @Composable () -> Unit = {
    // drag handle
    Box(
        Modifier
            .padding(top = 8.dp)
            .size(width = 40.dp, height = 4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(Tech.outline)
    )
}
