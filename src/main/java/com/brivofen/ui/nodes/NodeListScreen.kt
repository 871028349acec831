/*
 * Shows the screen for picking a server line. The view model's flows become country rows, each
 * holding its lines, its fastest measured line and that line's ping, sorted with recent countries
 * first and then favourites. The body shows the error with a retry button, a spinner, or a two-tab
 * list: countries, or countries grouped by member region. Tapping a country stores its row in
 * sheet, which opens a bottom sheet of that country's lines. Picking a line calls model.select and
 * then onSelect. A locked line closes the sheet and calls onNavigateToMembership instead.
 */
package com.brivofen.ui.nodes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.brivofen.data.model.ServerCountry
import com.brivofen.data.model.ServerIp
import com.brivofen.ui.components.FlagCircle
import com.brivofen.ui.components.PingBadge
import com.brivofen.ui.theme.GlassCard
import com.brivofen.ui.theme.NeonButton
import com.brivofen.ui.theme.Tech
import com.brivofen.ui.theme.TechTitle

/**
 * 选择线路页：国家 / 会员区域两个 Tab，自动选择，国家卡片（星标收藏、最近使用排前），
 * 点开后在底部弹层里选具体线路。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NodeListScreen(
    onSelect: () -> Unit,
    onNavigateToMembership: () -> Unit,
    model: NodeListViewModel = hiltViewModel(),
) {
    // Null until the view model sets it; the spinner shows while it is null. The value "member"
    // selects the region tab and any other value selects the country tab.
    val tab by model.tab.collectAsState()
    val countries by model.countries.collectAsState()
    val regions by model.regions.collectAsState()
    // Ping per line, keyed by ServerIp id. A negative value counts as no reply; a missing id means
    // the line has not been measured. Both pingOf and rowsOf read it.
    val latency by model.latency.collectAsState()
    val viaTunnel by model.viaTunnel.collectAsState()
    val measuring by model.measuring.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val error by model.error.collectAsState()
    val favorites by model.favorites.collectAsState()
    // Country codes in the order they were picked. A code's index here is the first sort key of
    // the rows.
    val recent by model.recent.collectAsState()
    // Null means auto selection, which is why AutoItem glows when this is null.
    val selected by model.selectedIp.collectAsState()
    // A non-null value opens the bottom sheet with that country's lines.
    var sheet by remember { mutableStateOf<CountryRow?>(null) }

    // No entry means "not measured yet": while a round runs that is "…"; afterwards (lines that
    // only appear under a region are never pinged) it shows as unreachable "—".
    val pingOf: (ServerIp) -> Int? = { ip -> latency[ip.id] ?: if (measuring) null else NO_PING }

    // The fastest line is the lowest measured ping; negatives (no reply) never count. Recent
    // countries come first, in the order they were picked, then favourites, then the rest in
    // server order (the sort is stable).
    fun rowsOf(list: List<ServerCountry>): List<CountryRow> = list.map { c ->
        val best = c.ips.filter { (latency[it.id] ?: -1) >= 0 }.minByOrNull { latency.getValue(it.id) }
        // For lines pinged 120, -1 and unmeasured, best is the 120 line and bestMs is 120. If no
        // line has a non-negative ping, bestMs is null during a round and NO_PING after it.
        // getValue cannot throw, because the filter kept only ids that are in the map.
        CountryRow(c, c.ips, best, best?.let { latency[it.id] } ?: if (measuring) null else NO_PING)
    }.sortedWith(
        compareBy<CountryRow> { recent.indexOf(it.country.countryCode).let { i -> if (i < 0) Int.MAX_VALUE else i } }
            .thenBy { it.country.countryCode !in favorites }
    )
    // The keys cover everything rowsOf reads apart from the list itself. If one were left out, a
    // change to pings, favourites or recent picks would keep the old order or the old best line.
    val rows = remember(countries, latency, measuring, favorites, recent) { rowsOf(countries) }
    // Regions keep their server order, and only the countries inside each region are sorted. A
    // country listed under two regions appears under both.
    val regionRows = remember(regions, latency, measuring, favorites, recent) {
        regions.map { it to rowsOf(it.countries) }
    }

    // s is the CountryRow captured when the card was tapped. Pings in the sheet follow the live
    // latency map through pingOf, but the list of lines stays the captured one until the sheet is
    // reopened.
    sheet?.let { s ->
        ModalBottomSheet(
            onDismissRequest = { sheet = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Tech.surface,
            dragHandle = sheetDragHandle,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FlagCircle(flagEmoji(s.country.countryCode))
                Spacer(Modifier.width(10.dp))
                Text(s.country.nameZh, color = Tech.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Counts s.lines, the same list the sheet shows below.
                Text("${s.lines.size} 条线路", color = Tech.textDim, fontSize = 12.sp)
            }
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // While a round runs, a line with no ping yet gets null from pingOf; after the
                // round it gets NO_PING.
                items(s.lines) { ip ->
                    LineItem(
                        ip = ip,
                        pingMs = pingOf(ip),
                        current = ip.id == selected?.id,
                        // A locked line leads to the membership page; a full line cannot be picked.
                        onClick = when {
                            // locked is checked before full, so a line that is both locked and
                            // full still leads to the membership page and is not disabled.
                            ip.locked -> ({ sheet = null; onNavigateToMembership() })
                            // A null onClick also dims the city text inside LineItem.
                            ip.full -> null
                            else -> ({ model.select(ip); sheet = null; onSelect() })
                        },
                    )
                }
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        TechTitle("选择线路", "NODES")
        // The order of the branches matters: an error wins over the loading state, and the tabs
        // only show once neither applies and tab is set.
        when {
            // The error replaces the list; load() clears it and shows the spinner again.
            error != null -> Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("线路加载失败：$error", color = Tech.red, fontSize = 14.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                NeonButton("重试", onClick = { model.load() }, modifier = Modifier.fillMaxWidth())
            }
            isLoading || tab == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Tech.cyan)
            }
            else -> {
                // Compared with the same strings that the Tab clicks pass to setTab below.
                val member = tab == "member"
                TabRow(
                    selectedTabIndex = if (member) 1 else 0,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    containerColor = Color.Transparent,
                    contentColor = Tech.cyan,
                ) {
                    // The first tab sets "free". Any value other than "member" keeps this tab
                    // selected.
                    Tab(
                        selected = !member,
                        onClick = { model.setTab("free") },
                        text = { Text("国家线路") },
                        selectedContentColor = Tech.cyan,
                        unselectedContentColor = Tech.textDim,
                    )
                    Tab(
                        selected = member,
                        onClick = { model.setTab("member") },
                        text = { Text("会员区域") },
                        selectedContentColor = Tech.cyan,
                        unselectedContentColor = Tech.textDim,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "// LATENCY",
                        color = Tech.cyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Disabled while measuring, so a second round cannot be started from here
                    // until the current one ends.
                    TextButton(onClick = { model.measure() }, enabled = !measuring) {
                        Text(if (measuring) "测速中…" else "重新测速", color = if (measuring) Tech.textDim else Tech.cyan, fontSize = 13.sp)
                    }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Added only when viaTunnel is true, and placed above the auto item.
                    if (viaTunnel) item(content = tunnelLatencyNotice)
                    item {
                        // Calls selectAuto and then onSelect, the same order a line pick uses
                        // after model.select.
                        AutoItem(current = selected == null, onClick = { model.selectAuto(); onSelect() })
                    }
                    // Used by both tabs. A country counts as current when any of its lines has the
                    // selected id, so it glows while one of its lines is in use. Tapping the card
                    // stores this row in sheet.
                    val countryItem: @Composable (CountryRow) -> Unit = { row ->
                        CountryItem(
                            row = row,
                            favorite = row.country.countryCode in favorites,
                            current = row.lines.any { it.id == selected?.id },
                            onClick = { sheet = row },
                            onStar = { model.toggleFavorite(row.country.countryCode) },
                        )
                    }
                    if (member) {
                        // 区域标题 + 区域下的国家
                        regionRows.forEach { (r, list) ->
                            item {
                                Text(
                                    "// ${r.name}",
                                    color = Tech.cyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp,
                                    modifier = Modifier.padding(top = 6.dp),
                                )
                            }
                            // Rows are emitted right after their region's header, so every region
                            // header shows even when its country list is empty.
                            items(list) { countryItem(it) }
                        }
                        // all() on an empty list returns true. The empty text therefore shows when
                        // there are no regions at all, and also when every region has no
                        // countries.
                        if (regionRows.all { it.second.isEmpty() }) item { EmptyText() }
                    } else {
                        items(rows) { countryItem(it) }
                        // On the country tab the empty text shows only when the server returned no
                        // countries.
                        if (rows.isEmpty()) item { EmptyText() }
                    }
                }
            }
        }
    }
}

/** 自动选择：不指定线路，由连接时挑选最佳线路。 */
@Composable
private fun AutoItem(current: Boolean, onClick: () -> Unit) {
    // The glow and the check icon both follow current, that is, whether selectedIp is null.
    GlassCard(Modifier.fillMaxWidth(), glow = current, onClick = onClick) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("🌐", fontSize = 28.sp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("自动选择", color = Tech.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("自动选择最佳线路（失败自动切换）", color = Tech.textDim, fontSize = 12.sp)
            }
            if (current) Icon(Icons.Default.Check, contentDescription = "当前选择", tint = Tech.cyan)
        }
    }
}

/** 一个国家：旗帜、名称、线路数与最快线路的延迟、星标收藏。 */
@Composable
private fun CountryItem(
    row: CountryRow,
    favorite: Boolean,
    current: Boolean,
    onClick: () -> Unit,
    onStar: () -> Unit,
) {
    // The whole card opens the sheet, and the star button below has its own click handler for
    // toggling the favourite.
    GlassCard(Modifier.fillMaxWidth(), glow = current, onClick = onClick) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FlagCircle(flagEmoji(row.country.countryCode), size = 36.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(row.country.nameZh, color = Tech.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The city of the fastest line is appended only when some line has a non-negative
                // ping.
                Text(
                    "${row.lines.size} 条线路" + (row.best?.let { " · 最快 ${it.city}" } ?: ""),
                    color = Tech.textDim, fontSize = 12.sp,
                )
            }
            // Receives bestMs: a ping in ms, null during a round, or NO_PING.
            PingBadge(row.bestMs)
            Spacer(Modifier.width(4.dp))
            // The star is amber for a favourite and outline-coloured otherwise. Its description
            // switches between remove and add.
            IconButton(onClick = onStar) {
                Icon(
                    Icons.Default.Star,
                    contentDescription = if (favorite) "取消收藏" else "收藏",
                    tint = if (favorite) Tech.amber else Tech.outline,
                )
            }
            Text("›", color = Tech.cyan, fontSize = 24.sp, modifier = Modifier.padding(end = 8.dp))
        }
    }
}

/** 弹层里的一条线路：城市、类型与 IP、状态（会员/繁忙/已满）和延迟。[onClick] 为 null 时不可选。 */
@Composable
private fun LineItem(ip: ServerIp, pingMs: Int?, current: Boolean, onClick: (() -> Unit)?) {
    GlassCard(Modifier.fillMaxWidth(), glow = current, onClick = onClick) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${ip.city}（${ip.country}）",
                    color = if (onClick == null) Tech.textDim else Tech.text,
                    fontSize = 15.sp,
                )
                // Same labels as Home's node card: anything but dedicated or dynamic is shared.
                val type = when (ip.type) {
                    "dedicated" -> "专属 IP"
                    "dynamic" -> "独享 IP"
                    else -> "共享 IP"
                }
                Text("$type · ${ip.ip}", color = Tech.textDim, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            when {
                // Only the first matching status shows: locked, then busy, then full. A busy line
                // is still selectable, because the click logic only checks locked and full.
                ip.locked -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Lock, contentDescription = null, tint = Tech.amber, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(2.dp))
                    Text("会员", color = Tech.amber, fontSize = 12.sp)
                }
                ip.busy -> Text("繁忙", color = Tech.red, fontSize = 12.sp)
                ip.full -> Text("已满", color = Tech.red, fontSize = 12.sp)
            }
            Spacer(Modifier.width(10.dp))
            // The ping shows for every line, whatever its status.
            PingBadge(pingMs)
            if (current) {
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Default.Check, contentDescription = "当前选择", tint = Tech.cyan, modifier = Modifier.size(18.dp))
            }
        }
    }
}

@Composable
private fun EmptyText() {
    // Fills the width and is centred, so it sits in the middle of the list column.
    Text(
        "暂无可用线路",
        color = Tech.textDim,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
    )
}

/** 国家代码 → 国旗 emoji（两个区域指示符），与首页的节点卡一致。 */
private fun flagEmoji(code: String): String =
    code.uppercase().map { char -> String(Character.toChars(0x1F1E6 - 'A'.code + char.code)) }.joinToString("")
