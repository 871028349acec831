package com.brivofen

import android.os.Bundle
import androidx.activity.compose.setContent
import com.brivofen.data.repository.AuthRepository
import com.brivofen.ui.AppNavGraph
import com.brivofen.ui.theme.BrivoFenTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var authRepo: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BrivoFenTheme { AppNavGraph(authRepo) }
        }
    }
}
