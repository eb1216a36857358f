package com.fenvavio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel

@Composable
private fun AboutSettings(model: AppViewModel) {
    val u = model.updater
    // A non-null status replaces the version line, so progress or error text shows in its place.
    Setting("App update",
        (u.status ?: "You have ShedTV ${u.versionName} (build ${u.currentBuild}).") +
            " ShedTV checks for new versions when it opens; you can also check now. Updates keep all your settings, subscriptions and favourites.",
        if (!u.canInstall) "The first time, your device needs to allow ShedTV to install apps. Install opens that switch for you." else null) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Chip(if (u.checking) "Checking…" else "Check now") {
                model.checkForUpdateNow()
            }
            // With an update available, the chip installs it only once installing is allowed;
            // otherwise it opens the install-permission switch, as the hint above says.
            if (u.update != null && u.canInstall)
                Chip("Install ${u.update!!.versionName}") { model.installUpdate() }
            else if (u.update != null)
                Chip("Install") { u.openInstallPermission() }
        }
    }
    Setting("About ShedTV", "ShedTV is a free player. It doesn't provide any channels or content: you sign in with a TV service you're entitled to use. Install guides and news: tvplayer.example") {}
}

// ─── Shared bits ─────────────────────────────────────────────────────────────

@Composable
private fun Heading(title: String, subtitle: String) {
    Column(Modifier.padding(top = 6.dp)) {
        Text(title, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = Palette.textMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun Chip(label: String, selected: Boolean = false, danger: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The 10.dp shape matches the background's corner radius below.
    FocusTile(onClick = onClick, modifier = modifier, selected = selected, shape = 10.dp, focusScale = 1.05f) {
        // Unselected chips get a faint white fill (ARGB 0x1A alpha, about 10% opacity); selected
        // ones stay transparent so FocusTile's selected look shows. Danger chips use the live
        // colour instead of the inherited one.
        Text(label,
            color = if (danger) Palette.live else LocalContentColor.current,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            modifier = Modifier
                .background(if (selected) Color.Transparent else Color(0x1AFFFFFF), RoundedCornerShape(10.dp))
                .padding(horizontal = 16.dp, vertical = 9.dp))
    }
}
