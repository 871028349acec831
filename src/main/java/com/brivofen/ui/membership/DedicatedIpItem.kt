/*
 * Lazy-list item that renders the dedicated-IP card and records the IP the user asks to release in
 * shared state.
 */
package com.brivofen.ui.membership

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brivofen.data.model.DedicatedIp
import com.brivofen.data.model.DedicatedIpsResponse

class DedicatedIpItem(
    private val response: DedicatedIpsResponse,
    private val releaseTarget: MutableState<DedicatedIp?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // Remembered without keys, so the same callback instance survives recompositions and
        // DedicatedCard gets a stable lambda.
        val onRelease = remember {
            { it: DedicatedIp -> releaseTarget.value = it }
        }
        DedicatedCard(response, onRelease)
    }
}
