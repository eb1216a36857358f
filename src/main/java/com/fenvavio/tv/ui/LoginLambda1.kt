package com.fenvavio.tv.ui

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class LoginLambda1(
    private val action: Function2<*, *, *>,
    private val url: MutableState<String>,
    private val user: MutableState<String>,
    private val pass: MutableState<String>,
    private val name: MutableState<String>,
    private val epg: MutableState<String>,
    private val xmltvUrl: MutableState<String>
) : () -> Unit {
    /**
     * The states themselves are passed, not their values, so the action sees the field contents at
     * call time.
     */
    override fun invoke() = loginAction1(action, url, user, pass, name, epg, xmltvUrl)
}
