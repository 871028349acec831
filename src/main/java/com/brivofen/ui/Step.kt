package com.brivofen.ui

import java.io.File

private sealed interface Step {
    data object Idle : Step
    /**
     * Progress is nullable, so anything showing this step must handle a download with no known
     * fraction.
     */
    data class Downloading(val progress: Float?) : Step
    data class Ready(val apk: File) : Step
    data class Failed(val msg: String) : Step
}
