/*
 * Packages the player action's inputs as a no-argument function object: the view model, the
 * menu-open and playing flags, the focus target, the up-next countdown and the current item.
 */
package com.fenvavio.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Playable

internal class VodPlayerAction(private val model: AppViewModel, private val menuOpen: MutableState<Boolean>, private val focus: FocusRequester, private val upNextIn: MutableIntState, private val item: MutableState<Playable?>, private val playing: MutableState<Boolean>) : () -> Any {
    /**
     * Each call passes all stored state to vodPlayerAction and returns its result.
     */
    override operator fun invoke(): Any = vodPlayerAction(model, menuOpen, focus, upNextIn, item, playing)
}
