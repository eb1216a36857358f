/*
 * Navigates to the categories screen each time it is invoked.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen

internal class OpenCategoriesAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() { vm.navigate(Screen.Categories) }
}
