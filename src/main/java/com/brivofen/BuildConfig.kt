package com.brivofen

/**
 * Build constants. API_BASE_URL is read on each use, so the JVM system property
 * `brivofen.apiBaseUrl` can point the app at another server (the stand-in on this machine).
 */
object BuildConfig {
    const val VERSION_CODE = 150
    const val VERSION_NAME = "1.5.0"
    val API_BASE_URL: String
        get() = System.getProperty("brivofen.apiBaseUrl", "https://app.example/")
}
