/*
 * Lists the three phases a VPN connection can be in.
 */
package com.brivofen.viewmodel

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
