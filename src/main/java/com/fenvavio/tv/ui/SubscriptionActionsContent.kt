package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Subscription

/**
 * "+ Add", "from my phone" and "send" chips, plus "Edit" and a two-tap
 * "Remove" chip for the active subscription when there is one.
 */
@Composable
internal fun FlowRowScope.SubscriptionActionsContent(
    vm: AppViewModel,
    active: Subscription?,
    confirmRemove: MutableState<String?>,
) {
    Chip("+  Add subscription", onClick = { vm.startAddSubscription() })
    Chip(
        "📱  Add from my phone / copy from another device",
        onClick = { vm.openReceive() },
    )
    Chip(
        "⇄  Send my setup to another device",
        onClick = { vm.navigate(Screen.SendSetup) },
    )
    if (active != null) {
        Chip(
            "Edit ${active.name}",
            onClick = { vm.startEditSubscription(active) },
        )
        // Armed only while the stored id matches this subscription, so switching the active
        // subscription drops a pending confirmation.
        val armed = confirmRemove.value == active.id
        Chip(
            if (armed) "Press again to remove" else "Remove ${active.name}",
            danger = armed,
            onClick = { removeOrConfirm(active, vm, confirmRemove) },
        )
    }
}

/** First press arms a "press again" state, the second removes. */
private fun removeOrConfirm(
    active: Subscription,
    vm: AppViewModel,
    confirmRemove: MutableState<String?>,
) {
    if (confirmRemove.value == active.id) {
        // Clearing before removing leaves no armed id behind for the removed subscription.
        confirmRemove.value = null
        vm.removeSubscription(active)
    } else {
        // First press only stores the id; the chip then relabels and shows as danger.
        confirmRemove.value = active.id
    }
}
