package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.download.DownloadManager
import kotlinx.coroutines.delay

/** The open film: its details, play or resume, play from the start, and download. */
@Composable
fun MovieDetailsScreen(vm: AppViewModel) {
    val lib = vm.library
    val item = lib.openMovie
    val info = lib.movieInfo
    val first = remember { FocusRequester() }
    LaunchedEffect(item) { delay(120); runCatching { first.requestFocus() } }
    BackHandler { vm.navigate(Screen.Movies) }

    Box(Modifier.fillMaxSize().background(Palette.background)) {
        if (item == null) return@Box
        val historyId = lib.historyId(item.subId, item.id)
        val resume = lib.resumePoint("movie", historyId)
        val download = DownloadManager.find(historyId)
        if (info?.backdrop != null) {
            AsyncImage(model = info.backdrop, contentDescription = null, contentScale = ContentScale.Crop, alpha = 0.25f, modifier = Modifier.fillMaxSize())
        }
        Row(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 40.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
            Box(Modifier.width(220.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp)).background(Palette.card)) {
                Text(item.name, color = Palette.textMuted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center).padding(10.dp))
                if (item.poster != null) {
                    AsyncImage(model = item.poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                }
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(item.name, color = Palette.text, fontSize = 38.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily)
                // Year, running time, genre and rating on one line, skipping what the provider left out.
                val meta = listOfNotNull(
                    (info?.year ?: item.year).takeIf { it.isNotBlank() },
                    info?.duration?.takeIf { it.isNotBlank() },
                    info?.genre?.takeIf { it.isNotBlank() },
                    (info?.rating ?: item.rating)?.takeIf { it.isNotBlank() }?.let { "★ $it" },
                ).joinToString("  ·  ")
                if (meta.isNotEmpty()) Text(meta, color = Palette.textSoft, fontSize = 15.sp)
                lib.detailStatus?.let { Text(it, color = Palette.textMuted, fontSize = 14.sp) }
                if (info != null && info.plot.isNotBlank()) {
                    Text(info.plot, color = Palette.text, fontSize = 16.sp, lineHeight = 23.sp)
                }
                if (info != null && info.director.isNotBlank()) Text("Director: " + info.director, color = Palette.textMuted, fontSize = 14.sp)
                if (info != null && info.cast.isNotBlank()) Text("Cast: " + info.cast, color = Palette.textMuted, fontSize = 14.sp)
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (resume != null) {
                        Chip("▶ Resume from " + fmtClock(resume.position), selected = true, modifier = Modifier.focusRequester(first)) {
                            lib.moviePlayable(item, false)?.let(vm::playVod)
                        }
                        Chip("↺ Play from the start") { lib.moviePlayable(item, true)?.let(vm::playVod) }
                    } else {
                        Chip("▶ Play", selected = true, modifier = Modifier.focusRequester(first)) {
                            lib.moviePlayable(item, false)?.let(vm::playVod)
                        }
                    }
                    val downloadLabel = when {
                        download == null -> "⬇ Download"
                        download.status == "done" -> "✓ Downloaded"
                        download.status == "failed" -> "⚠ Download failed"
                        else -> "⬇ " + (download.progress * 100).toInt() + "%"
                    }
                    Chip(downloadLabel) { vm.downloadMovie(item) }
                }
            }
        }
    }
}
