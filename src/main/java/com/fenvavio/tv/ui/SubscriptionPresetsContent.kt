package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Subscription
import com.fenvavio.tv.data.UserAgents

/**
 * User-agent preset chips plus the always-shown "Custom…" chip, which
 * opens the custom user-agent editor.
 */
@Composable
internal fun FlowRowScope.SubscriptionPresetsContent(
    vm: AppViewModel,
    active: Subscription,
    customUa: MutableState<String?>,
    editingUa: MutableState<Boolean>,
) {
    for (preset in UserAgents.presets) {
        // Picking a preset also syncs customUa and closes the editor.
        Chip(
            preset.label,
            selected = active.userAgent == preset.value,
            onClick = {
                vm.updateActive(userAgent = preset.value)
                customUa.value = preset.value
                editingUa.value = false
            },
        )
    }
    // Highlight comes from labelFor on the active user agent, not from whether the editor is open.
    Chip(
        "Custom…",
        selected = UserAgents.labelFor(active.userAgent) == "Custom",
        onClick = { editingUa.value = true },
    )
}
