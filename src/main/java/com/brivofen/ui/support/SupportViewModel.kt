/*
 * Holds the state of a support screen that switches between a ticket list, a new-ticket form and
 * one ticket's conversation, each exposed as a read-only StateFlow. The list loads on
 * construction. Opening a ticket starts a coroutine that polls its detail, and returning to the
 * list cancels it and clears the detail. Create, reply and close call the repository, then open or
 * reload the affected ticket. Any failure's message goes to error.
 */
package com.brivofen.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.data.model.SupportMessage
import com.brivofen.data.model.SupportTicket
import com.brivofen.data.repository.SupportRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class SupportViewModel @Inject constructor(private val repo: SupportRepository) : ViewModel() {
    /**
     * Polling coroutine for the open ticket, replaced by open and cancelled by showList.
     */
    private var pollJob: Job? = null
    private val _view = MutableStateFlow<SupportView>(SupportView.List)
    val view: StateFlow<SupportView> = _view.asStateFlow()
    private val _tickets = MutableStateFlow<List<SupportTicket>>(emptyList())
    val tickets: StateFlow<List<SupportTicket>> = _tickets.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _ticket = MutableStateFlow<SupportTicket?>(null)
    val ticket: StateFlow<SupportTicket?> = _ticket.asStateFlow()
    private val _messages = MutableStateFlow<List<SupportMessage>>(emptyList())
    val messages: StateFlow<List<SupportMessage>> = _messages.asStateFlow()
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init { loadList() }

    fun loadList() {
        viewModelScope.launch {
            // Cleared after both success and failure, so the flag does not stay set after an
            // error.
            _loading.value = true
            repo.list().onSuccess { _tickets.value = it.data }.onFailure { _error.value = it.message }
            _loading.value = false
        }
    }

    /**
     * Clearing ticket and messages means the next ticket opened does not first show this one's
     * conversation.
     */
    fun showList() { pollJob?.cancel(); _view.value = SupportView.List; _ticket.value = null; _messages.value = emptyList(); loadList() }
    fun showNew() { _view.value = SupportView.New }
    fun open(id: String) {
        // Cancelling the old job before launching stops the previous ticket from refreshing after
        // a switch.
        _view.value = SupportView.Detail(id); pollJob?.cancel()
        // Refresh the open ticket every 15 seconds until the job is cancelled
        pollJob = viewModelScope.launch { while (isActive) { loadDetail(id); delay(15_000) } }
    }

    private suspend fun loadDetail(id: String) {
        // On failure the previous ticket and messages stay shown; only the error changes. A detail
        // that arrives after the user has left this ticket is dropped.
        repo.detail(id).onSuccess { if (_view.value == SupportView.Detail(id)) { _ticket.value = it.ticket; _messages.value = it.messages } }.onFailure { _error.value = it.message }
    }

    fun create(category: String, subject: String, content: String) {
        // Checked before launching, so a call while a send is in flight is ignored.
        if (_sending.value) return
        viewModelScope.launch {
            _sending.value = true
            // Subject and content are trimmed, category is passed unchanged. On success, open
            // switches to the new ticket and starts polling it.
            repo.create(category, subject.trim(), content.trim()).onSuccess { open(it.id) }.onFailure { _error.value = it.message }
            _sending.value = false
        }
    }

    fun reply(content: String, onSent: () -> Unit) {
        // Only works from the detail view; elsewhere the call returns without doing anything.
        val id = (_view.value as? SupportView.Detail)?.id ?: return
        if (_sending.value || content.isBlank()) return
        viewModelScope.launch {
            _sending.value = true
            // onSent runs first, then loadDetail fetches the new message at once instead of
            // waiting up to 15 seconds for the next poll.
            repo.reply(id, content.trim()).onSuccess { onSent(); loadDetail(id) }.onFailure { _error.value = it.message }
            _sending.value = false
        }
    }

    fun close() {
        val id = (_view.value as? SupportView.Detail)?.id ?: return
        viewModelScope.launch {
            // Reloading on success shows the ticket's new state without waiting for the poll.
            repo.close(id).onSuccess { loadDetail(id) }.onFailure { _error.value = it.message }
        }
    }

    /**
     * An error stays set until this runs; a later failure overwrites it.
     */
    fun clearError() { _error.value = null }
}
