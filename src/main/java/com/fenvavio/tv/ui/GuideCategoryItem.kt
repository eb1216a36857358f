/*
 * Renders one focusable tile in the Guide's category list for the category at a given index.
 * Focusing a tile selects its category through the view model, while a click or D-pad right moves
 * focus to the channel grid via gridFocus. Only the selected tile attaches catFocus, so that
 * requester always targets the current category. A long press opens the Categories screen.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen

/** One row in the Guide's category list. */
internal class GuideCategoryItem(
    private val items: List<com.fenvavio.tv.data.Category>,
    private val vm: AppViewModel,
    private val catFocus: FocusRequester,
    private val gridFocus: FocusRequester
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val category = items[index]
        // isSelected drives the catFocus attachment, the tile's selected look and the bold label.
        val isSelected = category.id == vm.selectedCategoryId
        FocusTile(
            onClick = {
                vm.selectCategory(category.id)
                runCatching { gridFocus.requestFocus() }
            },
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isSelected) Modifier.focusRequester(catFocus) else Modifier)
                .onFocusChanged {
                    // Focus alone selects the category, passing true, unlike the click path, which
                    // omits that flag.
                    if (it.isFocused) vm.selectCategory(category.id, true)
                }
                .onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && e.key.nativeKeyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // runCatching ignores a failed focus request, such as when gridFocus is
                        // not attached to any node yet.
                        runCatching { gridFocus.requestFocus() }
                        // Returning true consumes the key press, so default focus search does not
                        // also move focus.
                        true
                    } else false
                },
            onLongClick = { vm.navigate(Screen.Categories) },
            selected = isSelected,
            cornerRadius = 8.dp,
            scale = 1.03f
        ) {
            // The lock prefix appears only when this category is locked and a PIN exists.
            Text(
                text = (if (vm.categoryLockedSetting(category.id) && vm.pinSet) "🔒 " else "") + categoryLabel(category.name),
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
    }
}
