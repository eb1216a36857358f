package com.fenvavio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel

private fun readFlag(state: MutableState<Boolean>): Boolean {
    val value = state.value
    return value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// While the flag is set, back moves focus to the requester instead of leaving the screen.
private fun onBackPressed(model: AppViewModel, state: MutableState<Boolean>, requester: FocusRequester) {
    if (readFlag(state)) {
        // requestFocus throws if the requester is not attached to a focusable node, so a failure
        // is swallowed and back then leaves focus where it is.
        runCatching { requester.requestFocus() }
    } else {
        model.goHome()
    }
}

private fun selectTab(model: AppViewModel, tab: SettingsTab) {
    // The tab is passed by ordinal, so reordering SettingsTab entries changes the index each tab
    // sends.
    model.setSettingsTab(tab.ordinal)
}

private fun selectTabOnFocus(model: AppViewModel, tab: SettingsTab, it: FocusState) {
    // Only gaining focus selects a tab, so moving across tabs with the D-pad switches them without
    // a click, and losing focus keeps the selection.
    if (it.isFocused) model.setSettingsTab(tab.ordinal)
}

@Composable
private fun Setting(
    label: String,
    description: String,
    hint: String? = null,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.card.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(text = label, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(text = description, color = Palette.textSoft, fontSize = 13.sp)
        // Only null hides the hint line; an empty hint still shows the icon.
        if (hint != null) {
            Text(text = "ⓘ  $hint", color = Palette.textMuted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(2.dp))
        content()
    }
}

@Composable
private fun OnOff(on: Boolean, onText: String = "On", offText: String = "Off", set: (Boolean) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The two chips take opposite selected states, so exactly one is selected.
        Chip(onText, selected = on, onClick = { set(true) })
        Chip(offText, selected = !on, onClick = { set(false) })
    }
}
