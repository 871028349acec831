package com.brivofen

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class BrivoFen : Hilt_BrivoFen()
