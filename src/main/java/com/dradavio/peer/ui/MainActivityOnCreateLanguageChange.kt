package com.dradavio.peer.ui

/** Language picked on the sign-in screen: stored, and the screen follows. */
internal class MainActivityOnCreateLanguageChange(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(v: String) = activity.applyLanguage(v)
}
