package com.dradavio.peer.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelLazy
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
        setContent { FlowCoinTheme(MainActivityOnCreateContent(this)) }
    }
}
