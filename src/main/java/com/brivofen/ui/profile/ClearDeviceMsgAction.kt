/*
 * Wraps the view model's clearDeviceMsg call as a no-argument function value.
 */
package com.brivofen.ui.profile

internal class ClearDeviceMsgAction(
    private val receiver: ProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.clearDeviceMsg()
    }
}
