/*
 * Edit the watchlist: the items followed now (moved up or down, or removed), words to add, and
 * the teams of each league as chips ticked on and off. Every change is saved by the watchlist and
 * followed by a fresh scan of the guide, so Home shows it at once. Reached from Settings.
 */
package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.TeamsCatalog
import kotlinx.coroutines.delay

/**
 * Every edit calls the watchlist first and then vm.refreshWatchlist, so the fresh scan always sees
 * the changed list. The list, the text field and the league rows are all laid out in one scrolling
 * column.
 */
@Composable
fun WatchlistScreen(vm: AppViewModel) {
    val wl = vm.watchlist
    // The text in the field. remember keeps it across recompositions, and it is cleared only after
    // a successful add.
    var words by remember { mutableStateOf("") }
    // One remembered requester is attached to the first LazyRow and asked by the effect below.
    // requestFocus throws if nothing is attached yet, which runCatching absorbs.
    val first = remember { FocusRequester() }
    // The first league's row takes the focus, which goes on to its first team.
    LaunchedEffect(Unit) { delay(120); runCatching { first.requestFocus() } }

    // Settings is the only way in, so Back returns there.
    BackHandler { vm.navigate(Screen.Settings) }

    // Adds the typed words; they stay in the field when they are too short or already listed.
    fun addWords() {
        // addWords reports whether anything was added. Only on true is the field cleared and the
        // guide scanned again; on false the typed text is kept so it can be fixed.
        if (wl.addWords(words)) { words = ""; vm.refreshWatchlist() }
        else vm.flash = "Type at least two letters that aren't on the list yet."
    }

    // The background comes before the scroll and the padding after it, so the colour fills the
    // screen while the padded content scrolls.
    Column(Modifier.fillMaxSize().background(Palette.background).verticalScroll(rememberScrollState())
        .padding(start = 48.dp, top = 28.dp, end = 36.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("WATCHLIST", color = Palette.text, fontSize = 28.sp,
            fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
        Text("Home shows what's on from this list now and in the next 24 hours, with a reminder just before it starts.",
            color = Palette.textMuted, fontSize = 14.sp)

        SectionTitle("YOUR LIST")
        // An empty list shows this hint in place of rows, and the sections below stay in place.
        if (wl.items.isEmpty()) {
            Text("Nothing yet. Tick your teams below, or add words for a show or an event.",
                color = Palette.textMuted, fontSize = 15.sp)
        }
        // Each row acts by item.id, not by position. ▲ passes -1 and ▼ passes +1 to wl.move, and
        // each chip scans the guide again after it.
        wl.items.forEach { item ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                WatchMark(item, 26.dp)
                // The fixed 320 dp width with a single ellipsized line keeps the chips of every
                // row lined up in one column.
                Text(item.label, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(320.dp))
                Chip("▲") { wl.move(item.id, -1); vm.refreshWatchlist() }
                Chip("▼") { wl.move(item.id, 1); vm.refreshWatchlist() }
                Chip("Remove", danger = true) { wl.remove(item.id); vm.refreshWatchlist() }
            }
        }

        SectionTitle("WORDS")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The Done key and the Add chip both call addWords, so either one adds the words.
            // singleLine keeps Enter from adding a line break, and autocorrect is off so names
            // stay as typed.
            OutlinedTextField(
                value = words,
                onValueChange = { words = it },
                modifier = Modifier.width(420.dp),
                label = { Text("A show, an event or a name") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done, autoCorrectEnabled = false),
                keyboardActions = KeyboardActions(onDone = { addWords() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Palette.text,
                    unfocusedTextColor = Palette.text,
                    focusedContainerColor = Palette.card,
                    unfocusedContainerColor = Palette.card,
                    focusedBorderColor = Palette.accent,
                    unfocusedBorderColor = Palette.textMuted,
                    cursorColor = Palette.accent,
                    focusedLabelColor = Palette.accent,
                    unfocusedLabelColor = Palette.textMuted,
                ),
            )
            Chip("Add") { addWords() }
        }

        SectionTitle("TEAMS")
        // Only the row at index 0 gets the focus requester; every other league's row takes a plain
        // Modifier.
        TeamsCatalog.leagues.forEachIndexed { index, league ->
            Text(league.name, color = Palette.textSoft, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            LazyRow(Modifier.then(if (index == 0) Modifier.focusRequester(first) else Modifier),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The row asks for league.teams.size entries, so a league with no teams gives an
                // empty row. Each entry's content comes from watchlistItemContent, given the team
                // list, the watchlist and the view model.
                items(league.teams.size, itemContent = watchlistItemContent(league.teams, wl, vm))
            }
        }
    }
}

/**
 * The shared heading style of the three sections on this screen.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(title, color = Palette.accent, fontSize = 16.sp,
        fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
}
