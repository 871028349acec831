package com.brivofen.data.update

import com.google.gson.annotations.SerializedName

/**
 * Answer of `api/app/version`. Every field has a default, so a key the server leaves out keeps it
 * instead of becoming null.
 */
data class UpdateInfo(
    /** Numeric build code; compared with BuildConfig.VERSION_CODE. */
    val versionCode: Int = 0,
    /** Version text shown in the dialog ("1.6.0"). */
    @SerializedName("versionName") val version: String = "",
    val notes: String = "",
    /** Absolute APK address, also opened by the "浏览器下载" fallback. */
    val url: String = "",
    /** true: the dialog cannot be dismissed until the update is installed. */
    val force: Boolean = false,
)
