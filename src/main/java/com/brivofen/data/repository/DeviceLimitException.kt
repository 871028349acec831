package com.brivofen.data.repository

import com.brivofen.data.model.DevicesResponse

/**
 * Превышен лимит устройств; [info] несёт сведения об устройствах.
 */
class DeviceLimitException(val info: DevicesResponse) : Exception("device_limit")
