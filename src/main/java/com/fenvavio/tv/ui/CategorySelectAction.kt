/*
 * Selects a category when invoked, calling selectCategory with only the id, unlike the focus
 * listener.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Category

internal class CategorySelectAction(private val vm: AppViewModel, private val cat: Category) : () -> Unit {
    override fun invoke() { vm.selectCategory(cat.id) }
}
