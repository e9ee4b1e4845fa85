package com.dradavio.peer.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelLazy
import com.dradavio.peer.PeerApp
import com.dradavio.peer.data.AppLocale
import com.dradavio.peer.ui.theme.FlowCoinTheme

class MainActivity : ComponentActivity() {
    val vm: PeerViewModel by ViewModelLazy(
        PeerViewModel::class,
        MainActivityViewModelStore(this),
        MainActivityViewModelFactory(this),
        MainActivityViewModelExtras(null, this),
    )
    var refreshEpoch by mutableIntStateOf(0)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called directly, not passed as the lambda: the Compose compiler gives a class with a
        // composable function type as supertype no erased invoke bridge (AbstractMethodError).
        setContent { FlowCoinTheme { MainActivityOnCreateContent(this).invoke() } }
    }

    /** Stores [tag] as the app language and recreates, so attachBaseContext applies it. */
    fun applyLanguage(tag: String) {
        PeerApp.instance.settings.appLanguage = tag
        recreate()
    }

    /** A runtime permission asked for by a Fix button: the permissions are read again. */
    @Deprecated("Deprecated in ComponentActivity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refreshEpoch++
    }
}
