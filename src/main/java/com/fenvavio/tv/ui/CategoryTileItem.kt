/*
 * Draws one category row of a lazy list as a focusable tile that shows the name and, when known, a
 * count. Both a click and gaining focus call onCategory with the tile's id, so moving focus alone
 * changes the selection. The selected id sets the highlight, the bolder font weight and which tile
 * carries the shared FocusRequester.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.fenvavio.tv.data.Category

class CategoryTileItem(
    private val items: List<Category>,
    private val selected: String,
    private val categories: List<Category>,
    private val firstCategory: FocusRequester,
    private val onCategory: (String) -> Unit,
    private val count: (String) -> Int?,
) : @Composable (LazyItemScope,
    Int
) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside items.
        val category = items[index]

        // The requester's index comes from categories, not items, so both lists need the same
        // order for the right tile to get it; a selected id not found gives -1, which is raised to
        // 0, so the first tile gets it.
        FocusTile(
            onClick = { onCategory(category.id) },
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    // The tile of the selected category (or the first one) takes the initial focus.
                    if (index == (categories.indexOfFirst { it.id == selected }.coerceAtLeast(0)))
                        Modifier.focusRequester(firstCategory)
                    else Modifier
                )
                .onFocusChanged { if (it.isFocused) onCategory(category.id) },
            selected = category.id == selected,
            cornerRadius = 10.dp,
        ) {
            // The horizontal and vertical padding sits inside the tile, so the whole padded area
            // stays clickable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the name fill the width left over, which keeps the count at the
                // end of the row; a long name is cut to one line with an ellipsis.
                Text(
                    text = category.name,
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp,
                    fontWeight = if (category.id == selected) FontWeight.SemiBold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A null count shows no number at all, while 0 is still shown as "0".
                count(category.id).let { n ->
                    if (n != null) {
                        // The count uses the current content colour at 60% alpha, so it follows
                        // the tile's own colouring.
                        Text("$n", color = LocalContentColor.current.copy(alpha = 0.6f), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
