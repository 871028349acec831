/*
 * Holds an integer quota and a list of DedicatedIp entries, defaulting to zero and an empty list.
 */
package com.brivofen.data.model

data class DedicatedIpsResponse(val quota: Int = 0, val ips: List<DedicatedIp> = emptyList())
