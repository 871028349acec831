/*
 * Renders the support screen and shows one of three views: a ticket list, a new-ticket form or a
 * single ticket's thread, picked from the view model's view flow. Each sub-screen collects only
 * the flows it needs and sends taps back as view-model calls such as showNew, open, create, reply,
 * close and showList. Those calls change view, and that swaps the sub-screen below the fixed
 * title. Errors from any view are kept in one error flow and shown as a dialog above whichever
 * view is active. Category and status codes from the server go through two lookup helpers that
 * fall back to the raw code.
 */
package com.brivofen.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.brivofen.data.model.SupportMessage
import com.brivofen.data.model.SupportTicket
import com.brivofen.ui.theme.GlassCard
import com.brivofen.ui.theme.NeonButton
import com.brivofen.ui.theme.Tech
import com.brivofen.ui.theme.TechTextField
import com.brivofen.ui.theme.TechTitle

/** 工单分类：提交给服务端的值 to 显示名称（"other" 与 SupportTicket 的默认值一致） */
private val CATEGORIES = listOf(
    "connection" to "连接问题",
    "account" to "账号设备",
    "payment" to "会员支付",
    "other" to "其他",
)

/**
 * Looks up the display name for a server category code. A code with no pair, e.g. "billing", is
 * returned unchanged as "billing", so an unrecognised code still shows as text instead of
 * vanishing.
 */
private fun categoryLabel(category: String): String =
    CATEGORIES.firstOrNull { it.first == category }?.second ?: category

/**
 * Only "closed" counts as closed; any other status is still being handled, and an unknown value is
 * shown as sent.
 */
private fun statusLabel(status: String): String = when (status) {
    "open" -> "处理中"
    "closed" -> "已关闭"
    else -> status
}

/** 在线客服页：工单列表、新建工单与工单对话三个视图。 */
@Composable
fun SupportScreen(model: SupportViewModel = hiltViewModel()) {
    // Collecting as state recomposes the screen each time the view model emits a new view or a new
    // error, so navigation is driven entirely by the view model.
    val view by model.view.collectAsState()
    val error by model.error.collectAsState()

    // The error stays in the view model until clearError, so the dialog survives a view change.
    error?.let { msg ->
        AlertDialog(
            onDismissRequest = { model.clearError() },
            confirmButton = { TextButton(onClick = { model.clearError() }, content = ComposableSingletonsSupportScreen.okText) },
            text = { Text(msg) }
        )
    }

    // The title stays above all three views and only the body below it swaps. List and New are
    // matched by equality and Detail by type, so any Detail value selects the thread view.
    Column(Modifier.fillMaxSize()) {
        TechTitle("在线客服", "SUPPORT")
        when (view) {
            SupportView.List -> TicketList(model)
            SupportView.New -> NewTicket(model)
            is SupportView.Detail -> TicketDetail(model)
        }
    }
}

@Composable
private fun TicketList(model: SupportViewModel) {
    // Tickets and loading are separate flows, so a reload can show the small spinner next to the
    // previous list instead of clearing it.
    val tickets by model.tickets.collectAsState()
    val loading by model.loading.collectAsState()

    // The button, the heading and the ticket rows share one lazy list, so the button and heading
    // scroll away with the tickets.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            NeonButton("提交新工单", onClick = { model.showNew() }, modifier = Modifier.fillMaxWidth())
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("// MY TICKETS", color = Tech.cyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                // The spinner sits inside the heading row, so loading never shifts the rows below
                // it.
                if (loading) CircularProgressIndicator(Modifier.size(14.dp), color = Tech.cyan, strokeWidth = 2.dp)
            }
        }
        // The empty hint waits for the load to finish, so it does not flash before the list arrives.
        if (tickets.isEmpty() && !loading) {
            item {
                Text("暂无工单，遇到问题可随时提交", color = Tech.textDim, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
            }
        }
        // Rows are keyed by ticket id so each row keeps its position and state across reloads. Ids
        // must be unique, because a lazy list throws on duplicate keys.
        items(tickets, key = { it.id }) { t ->
            TicketRow(t, onClick = { model.open(t.id) })
        }
        // The trailing spacer leaves a small gap below the last ticket.
        item { Spacer(Modifier.height(8.dp)) }
    }
}

/**
 * Draws one ticket as a clickable card with the subject and the category plus date on the left and
 * the status on the right.
 */
@Composable
private fun TicketRow(t: SupportTicket, onClick: () -> Unit) {
    // A ticket with an unread staff reply glows and carries the red dot.
    GlassCard(Modifier.fillMaxWidth(), glow = t.userUnread, onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column whatever width the status column leaves, so a long
            // subject is cut with an ellipsis instead of pushing the status tag off the card.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (t.userUnread) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(Tech.red))
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(t.subject, color = Tech.text, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(4.dp))
                // take(10) keeps the yyyy-MM-dd part of the timestamp.
                val time = t.lastMessageAt.ifEmpty { t.createdAt }.take(10)
                // With neither timestamp only the category shows. Otherwise, for category
                // "payment" and a ten-character date, the line reads "会员支付 · " followed by that
                // date.
                Text(if (time.isEmpty()) categoryLabel(t.category) else "${categoryLabel(t.category)} · $time", color = Tech.textDim, fontSize = 11.sp)
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                StatusTag(t.status)
                // The red label under the status repeats the unread dot, so an unread reply shows
                // on both sides of the row.
                if (t.userUnread) Text("新回复", color = Tech.red, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Closed tickets are dimmed, and every other status, unknown ones included, is green. This matches
 * statusLabel's rule that only "closed" counts as closed.
 */
@Composable
private fun StatusTag(status: String) {
    Text(statusLabel(status), color = if (status == "closed") Tech.textDim else Tech.green, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}

/**
 * The form starts on category "other", the same default noted on CATEGORIES, so a user who never
 * picks a category still sends a valid code.
 */
@Composable
private fun NewTicket(model: SupportViewModel) {
    val sending by model.sending.collectAsState()
    // Plain remember: leaving the form for the list drops what was typed.
    var category by remember { mutableStateOf("other") }
    var subject by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        GlassCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("// NEW TICKET", color = Tech.cyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                Text("问题分类", color = Tech.textDim, fontSize = 13.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each of the four choices takes an equal share of the row through weight(1f).
                    // Tapping one stores its server code, and because all of them compare against
                    // the single category state, exactly one is highlighted.
                    CATEGORIES.forEach { (value, label) ->
                        val selected = category == value
                        GlassCard(Modifier.weight(1f), glow = selected, onClick = { category = value }) {
                            Text(label, color = if (selected) Tech.cyan else Tech.textDim, fontSize = 13.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 10.dp))
                        }
                    }
                }
                // The subject is a single-line field, and its text together with the description
                // decides whether the submit button is enabled.
                TechTextField(
                    value = subject,
                    onValueChange = { subject = it },
                    label = "标题（简要说明问题）",
                    modifier = Modifier.fillMaxWidth()
                )
                // TechTextField is single-line without a placeholder, so the description uses
                // the Material field with the same colours.
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletonsSupportScreen.descriptionLabel,
                    placeholder = ComposableSingletonsSupportScreen.descriptionPlaceholder,
                    minLines = 5,
                    shape = RoundedCornerShape(12.dp),
                    colors = techFieldColors()
                )
            }
        }
        // Blank fields are refused here; the view model itself ignores a second submit while one
        // is in flight.
        NeonButton(
            text = "提交工单",
            onClick = { model.create(category, subject, content) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending && subject.isNotBlank() && content.isNotBlank(),
            loading = sending
        )
        // showList only switches the view. The form leaves composition, so its remembered fields
        // are discarded.
        TextButton(onClick = { model.showList() }, modifier = Modifier.align(Alignment.CenterHorizontally),
            content = ComposableSingletonsSupportScreen.backToListText)
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Shows one ticket: a header card, the message thread and a reply box. The ticket stays null until
 * its first load finishes.
 */
@Composable
private fun TicketDetail(model: SupportViewModel) {
    val ticket by model.ticket.collectAsState()
    val messages by model.messages.collectAsState()
    val sending by model.sending.collectAsState()
    // The draft reply and the close-confirmation flag live only in this composition, so going back
    // to the list discards an unsent draft.
    var reply by remember { mutableStateOf("") }
    var confirmClose by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // 关闭工单确认
    if (confirmClose) {
        // The flag is cleared before model.close() runs, so the dialog disappears at once however
        // long the close request takes.
        AlertDialog(
            onDismissRequest = { confirmClose = false },
            title = ComposableSingletonsSupportScreen.closeTicketTitle,
            text = ComposableSingletonsSupportScreen.closeTicketMessage,
            confirmButton = { TextButton(onClick = { confirmClose = false; model.close() }, content = ComposableSingletonsSupportScreen.closeTicketText) },
            dismissButton = { TextButton(onClick = { confirmClose = false }, content = ComposableSingletonsSupportScreen.cancelText) }
        )
    }

    // Each new message scrolls the thread to its end, so a sent reply or a staff answer is in view.
    LaunchedEffect(messages.size) {
        // scrollToItem jumps without animation. lastIndex is the last message because the lazy
        // list holds nothing but messages. Since the effect is keyed on the count, a change that
        // keeps the count does not scroll.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { model.showList() }, content = ComposableSingletonsSupportScreen.backText)
            // A closed ticket has nothing left to resolve; a reply reopens it on the server.
            if (ticket != null && ticket?.status != "closed") {
                TextButton(onClick = { confirmClose = true }, content = ComposableSingletonsSupportScreen.resolvedText)
            }
        }
        // Copying the delegated state into a local val lets Kotlin smart-cast it to non-null in
        // the else branch, which a by-delegated property does not allow.
        val t = ticket
        if (t == null) {
            // The first load of the ticket is still running.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Tech.cyan)
            }
        } else {
            // The header card glows while the ticket is open, just as a list row glows for an
            // unread reply.
            GlassCard(Modifier.fillMaxWidth(), glow = t.status != "closed") {
                Column(Modifier.padding(16.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("// ${categoryLabel(t.category)}", color = Tech.cyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                        StatusTag(t.status)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(t.subject, color = Tech.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
            // weight(1f) makes the thread fill the space between the header and the reply row, so
            // the input stays pinned to the bottom as messages grow.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                state = listState,
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by message id keeps existing bubbles in place when new messages are
                // appended.
                items(messages, key = { it.id }) { m -> MessageBubble(m) }
            }
        }
        // The reply row sits outside the null check, so it stays at the bottom in both the loading
        // layout and the loaded one.
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = reply,
                onValueChange = { reply = it },
                modifier = Modifier.weight(1f),
                placeholder = ComposableSingletonsSupportScreen.replyPlaceholder,
                maxLines = 4,
                shape = RoundedCornerShape(12.dp),
                colors = techFieldColors()
            )
            Spacer(Modifier.width(8.dp))
            // The box is cleared only once the server has taken the reply.
            NeonButton(
                text = "发送",
                onClick = { model.reply(reply) { reply = "" } },
                modifier = Modifier.width(88.dp),
                enabled = !sending && reply.isNotBlank(),
                loading = sending
            )
        }
    }
}

/**
 * Messages from "user" are the customer's own and sit on the right; every other sender is staff.
 */
@Composable
private fun MessageBubble(m: SupportMessage) {
    // This one flag decides the bubble's side, its sender label and its fill and border colours.
    val mine = m.sender == "user"
    val shape = RoundedCornerShape(12.dp)
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Text(if (mine) "我" else "客服", color = if (mine) Tech.cyan else Tech.violet, fontSize = 11.sp)
        Spacer(Modifier.height(2.dp))
        // widthIn caps a bubble at 280dp so long messages wrap. Clipping comes before the
        // background so the fill follows the rounded corners, and the border uses the same shape.
        Box(
            Modifier
                .widthIn(max = 280.dp)
                .clip(shape)
                .background(if (mine) Tech.cyan.copy(alpha = 0.12f) else Tech.card)
                .border(1.dp, if (mine) Tech.cyan.copy(alpha = 0.4f) else Tech.outline, shape)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(m.content, color = Tech.text, style = MaterialTheme.typography.bodyMedium)
        }
        // take(16) keeps date and minutes of a yyyy-MM-ddTHH:mm timestamp.
        if (m.createdAt.isNotEmpty()) {
            // Replacing 'T' with a space turns "yyyy-MM-ddTHH:mm" into "yyyy-MM-dd HH:mm". A value
            // shorter than 16 characters is kept whole by take.
            Text(m.createdAt.take(16).replace('T', ' '), color = Tech.textDim, fontSize = 10.sp)
        }
    }
}

/**
 * This private function shadows the theme's function of the same name. The fully qualified call
 * reaches the theme version; an unqualified call would call this function again. It adds the
 * surface fill in both the focused and unfocused state.
 */
@Composable
private fun techFieldColors(): TextFieldColors =
    com.brivofen.ui.theme.techFieldColors().copy(focusedContainerColor = Tech.surface, unfocusedContainerColor = Tech.surface)
