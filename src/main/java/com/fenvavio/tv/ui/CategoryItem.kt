/*
 * Draws the category tile at a given list index as a FocusTile. The tile counts as selected when
 * its category id equals vm.selectedCategoryId, and it gets a remembered select action, a
 * focus-change listener, an open-categories action and content from CategoryTileContent. Index 0
 * is bound to firstCategory and the selected tile to selectedCat, so the screen can request focus
 * on either one.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Category

@Suppress("FunctionName")
internal class CategoryItem(private val items: List<Category>, private val vm: AppViewModel, private val firstCategory: FocusRequester, private val selectedCat: FocusRequester) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val category = items[i]
        val selected = category.id == vm.selectedCategoryId
        val isFirst = i == 0
        FocusTile(
            remember(vm, category) { CategorySelectAction(vm, category) }, Modifier
                .fillMaxWidth()
                .then(if (isFirst) Modifier.focusRequester(firstCategory) else Modifier)
                .then(if (selected) Modifier.focusRequester(selectedCat) else Modifier).onFocusChanged(
                    remember(vm, category) {
                        CategoryFocusListener(
                            vm,
                            category
                        )
                    }
                ), remember(vm) { OpenCategoriesAction(vm) }, selected, 10.dp
        ) { CategoryTileContent(vm, category, selected) }
    }
}
