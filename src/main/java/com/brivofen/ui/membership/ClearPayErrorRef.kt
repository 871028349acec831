/*
 * Wraps the view model's clearPayError call as a plain no-argument callback.
 */
package com.brivofen.ui.membership

class ClearPayErrorRef(
    private val receiver: MembershipViewModel,
) : () -> Unit {
    override operator fun invoke() = receiver.clearPayError()
}
