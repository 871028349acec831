/*
 * Lists four connection states, including the transitional connecting and disconnecting phases.
 */
package com.brivofen.ui.home

enum class VpnState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }
