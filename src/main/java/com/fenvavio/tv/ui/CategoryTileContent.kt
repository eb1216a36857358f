/*
 * Draws the inside of a category tile as one row: the label fills the spare width, and the channel
 * count sits at the right edge in smaller, dimmed text.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Category

/**
 * The BoxScope receiver means this can only be called inside a Box's content.
 */
@Composable
internal fun BoxScope.CategoryTileContent(vm: AppViewModel, cat: Category, selected: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The padlock shows only when the category's lock setting is on and a PIN is set. Weight
        // 1f plus a one-line ellipsis keeps a long name from pushing the count out of the row.
        Text(
            text = (if (vm.categoryLockedSetting(cat.id) && vm.pinSet) "🔒 " else "") + categoryLabel(cat.name),
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The count is read from the view model on each composition. Alpha 0.6 dims whatever
        // content colour is current, so it follows the tile's colour changes.
        Text(
            text = vm.channelCount(cat.id).toString(),
            modifier = Modifier.padding(start = 6.dp),
            fontSize = 11.sp,
            color = LocalContentColor.current.copy(alpha = 0.6f)
        )
    }
}
