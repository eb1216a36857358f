/*
 * Selects a category whenever its tile gains focus, passing true as selectCategory's second
 * argument.
 */
package com.fenvavio.tv.ui

import androidx.compose.ui.focus.FocusState

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Category

internal class CategoryFocusListener(private val vm: AppViewModel, private val cat: Category) : (FocusState) -> Unit {
    /**
     * Losing focus does nothing here, so moving away leaves the selection as it was.
     */
    override fun invoke(it: FocusState) { if (it.isFocused) vm.selectCategory(cat.id, true) }
}
