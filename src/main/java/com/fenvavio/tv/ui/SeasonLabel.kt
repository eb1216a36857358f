/*
 * Draws a padded, semibold label that names a season number inside a box.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal class SeasonLabel(private val s: Int) {
  @Composable
  fun invoke(scope: BoxScope) {
    // For s = 2 the text reads "Season 2", with 14 dp of padding left and right and 8 dp above and
    // below.
    Text("Season $s", modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
  }
}
