/*
 * Supplies a device identifier and a display name, each worked out on first read and then kept by
 * the singleton.
 */
package com.brivofen.data.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DeviceIdProvider @Inject constructor(@ApplicationContext private val context: Context) {
    /**
     * A null or blank ANDROID_ID falls back to "unknown-" plus the hash of the build fingerprint.
     */
    val deviceId: String by lazy {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: ("unknown-" + Build.FINGERPRINT.hashCode())
    }
    val deviceName: String by lazy {
        val mfr = Build.MANUFACTURER?.replaceFirstChar { it.uppercase() } ?: ""
        val model = Build.MODEL ?: ""
        // Uses the model alone when it already begins with the manufacturer, so the name is not
        // repeated.
        if (model.startsWith(mfr, ignoreCase = true)) model else "$mfr $model".trim()
    }
}
