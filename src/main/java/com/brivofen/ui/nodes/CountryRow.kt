package com.brivofen.ui.nodes

import com.brivofen.data.model.ServerCountry
import com.brivofen.data.model.ServerIp

/** 单国下挂的若干节点 IP，及其中最快的一条。 */
internal class CountryRow(
    val country: ServerCountry,
    val lines: List<ServerIp>,
    val best: ServerIp?,
    val bestMs: Int?,
)
