/*
 * Builds the TV app's left navigation rail and a placeholder screen that uses it. The rail takes
 * the view model's ordered menu ids, filters them against hidden entries, subscription, recording
 * and kids-mode flags, and maps the survivors to icon tiles. It then always appends Settings. Each
 * icon is a stroke path on a 24-unit grid, scaled to the requested size. Clicking a tile calls
 * vm.navigate, and the tile whose screen equals current is drawn selected.
 */
package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen

// Stroke icon paths (24x24 viewBox), parsed + scaled to the requested size
internal data class RailItem(
    val label: String,
    val icon: String,
    val screen: Screen,
)

/**
 * Keys are the ids returned by vm.orderedMenu(). Any id missing from this map is silently dropped
 * by mapNotNull in NavRail, so a new menu entry needs a key here to appear.
 */
private val railById: Map<String, RailItem> =
    mapOf(
        "home" to RailItem("Home", "M4 11l8-7 8 7v9h-5v-6h-6v6H4z", Screen.Home),
        "live" to RailItem("Live TV", "M3 7h18v12H3zM8 3l4 4 4-4", Screen.Live),
        "guide" to RailItem("Guide", "M3 5h18M3 12h18M3 19h18M8 5v14", Screen.Guide),
        "movies" to RailItem("Movies", "M4 4h16v16H4zM4 9h16M9 4v5M15 4v5", Screen.Movies),
        "series" to RailItem("Series", "M3 6h18v12H3zM7 21h10", Screen.Series),
        "search" to RailItem("Search", "M11 4a7 7 0 1 0 0 14a7 7 0 1 0 0-14zM20 20l-4-4", Screen.Search),
        "downloads" to RailItem("Downloads", "M11 4h2v9l3.5-3.5 1.4 1.4L12 16.8l-5.9-5.9 1.4-1.4L11 13zM5 18h14v2H5z", Screen.Downloads),
        "recordings" to RailItem("Recordings", "M12 4a8 8 0 1 0 0 16a8 8 0 1 0 0-16zM12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z", Screen.Recordings),
    )

/**
 * Kept out of railById so the id filter never sees it. NavRail appends it after the filtered
 * items, so Settings is the last tile even when every other entry is hidden.
 */
private val settingsItem =
    RailItem("Settings", "M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6zM12 2v3M12 19v3M2 12h3M19 12h3M5 5l2 2M17 17l2 2M5 19l2-2M17 7l2-2", Screen.Settings)

@Composable
internal fun StrokeIcon(
    path: String,
    size: Dp = 24.dp,
    color: Color = LocalContentColor.current,
) {
    /**
     * Keyed on the path string, so the parse runs once per distinct path rather than on every
     * recomposition.
     */
    val vec = remember(path) { PathParser().parsePathString(path).toPath() }
    Canvas(Modifier.size(size)) {
        // Maps the 24-unit path grid onto the canvas. For example, a 40px canvas gives s = 40/24 ≈
        // 1.67, so the path point 24 lands on the edge. The stroke width is inside the scale, so
        // 1.8 units draws about 3px.
        val s = this.size.minDimension / 24f
        scale(s, Offset.Zero) {
            drawPath(vec, color = color, style = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/**
 * Falls back to the raw id when the id has no rail entry, so "foo" returns "foo" instead of
 * failing.
 */
fun menuLabel(id: String): String = railById[id]?.label ?: id

@Composable
fun NavRail(
    vm: AppViewModel,
    current: Screen,
) {
    Column(
        Modifier
            .width(76.dp)
            .fillMaxHeight()
            .background(Color(0x99000000))
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ShedMark(38.dp)
        if (vm.kidsMode) {
            Text("KIDS", color = Palette.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        }
        Spacer(Modifier.height(6.dp))

        // This is false when there is no active subscription, as well as when its playlist flag is
        // off.
        val hasPlaylist = vm.activeSubscription?.playlist == true
        val items =
            vm.orderedMenu()
                .filter {
                    // An id survives only if it passes every check below. The checks overlap: in
                    // kids mode "recordings" is dropped even when recording is enabled. With a
                    // playlist subscription, "movies" and "series" are dropped.
                    if (it in vm.menuHidden) return@filter false
                    if (hasPlaylist && (it == "movies" || it == "series")) return@filter false
                    if (it == "recordings" && !vm.recordingEnabled) return@filter false
                    if (vm.kidsMode && (it == "recordings" || it == "downloads")) return@filter false
                    true
                }
                .mapNotNull { railById[it] }

        (items + settingsItem).forEach { item ->
            val active = item.screen == current
            // Selection follows the current argument rather than focus. So exactly the tile
            // matching the shown screen is highlighted, or none if current is not in the list.
            FocusTile(
                onClick = { vm.navigate(item.screen) },
                modifier = Modifier.width(62.dp),
                cornerRadius = 12.dp,
                selected = active,
                scale = 1.06f,
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    StrokeIcon(item.icon, size = 20.dp)
                    Text(item.label, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
fun ComingSoonScreen(
    vm: AppViewModel,
    current: Screen,
    title: String,
    body: String,
) {
    // Back goes to home from here instead of the default back behaviour.
    BackHandler { vm.goHome() }
    Row(Modifier.fillMaxSize().background(Palette.background)) {
        // The rail receives the same current screen, so the matching tile shows as selected beside
        // the placeholder text.
        NavRail(vm, current)
        Column(
            Modifier.fillMaxSize().padding(48.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(title.uppercase(), color = Palette.text, fontSize = 38.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
            Spacer(Modifier.height(10.dp))
            Text(body, color = Palette.textMuted, fontSize = 17.sp)
        }
    }
}
