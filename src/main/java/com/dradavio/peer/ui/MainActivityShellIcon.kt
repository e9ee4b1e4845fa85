package com.dradavio.peer.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradavio.peer.R

/** The FlowCoin image on the shell's middle button. */
internal object MainActivityShellIcon : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Image(
            painterResource(R.drawable.ic_flowcoin),
            contentDescription = stringResource(R.string.shell_flowcoin),
            modifier = Modifier.size(40.dp),
        )
    }
}
