/*
 * Builds the Compose screens for the app's child mode: a setup page where a grown-up ticks the
 * allowed live, film and series categories and picks a bedtime, a daily limit and a Home style; a
 * simplified Home; and a full-screen stop overlay. All lasting state lives in AppViewModel, which
 * these composables read while composing and change only through its methods. The exception is the
 * setup screen's ticks, which stay in local state until the start button passes them to
 * vm.startKids. Each screen asks for initial focus on one element after a short delay, wrapping
 * the request so a requester that never got attached cannot crash the screen. Back is intercepted
 * on every screen: setup returns to Settings, Home calls vm.goHome, and the overlay swallows it.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Category
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.data.WatchEntry
import kotlinx.coroutines.delay

/**
 * Kids mode: choosing the categories a child may see, the simplified Home,
 * and the screen shown when watching has to stop.
 */

/** Advice on locking down the device itself, which Kids mode alone can't do. */
@Composable
fun MakeItStick() {
    // Takes no parameters and reads no state, so it renders identically every time;
    // KidsSetupScreen places it just above its save and cancel buttons.
    Column(
        Modifier.fillMaxWidth().background(Palette.accent.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text("Make it stick", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("Kids mode keeps ShedTV child-friendly, but it can't stop someone uninstalling ShedTV, " +
            "clearing its data or opening other apps. To stop that, use your device's own controls as well:",
            color = Palette.textSoft, fontSize = 13.sp)
        Text("•  Fire TV: Settings → Preferences → Parental Controls. Turn them on and set a PIN.",
            color = Palette.textSoft, fontSize = 13.sp)
        Text("•  Google TV, Chromecast and Google TV Streamer: add a Kids profile for your child and " +
            "allow ShedTV in it. Children can't uninstall apps from a kids profile.",
            color = Palette.textSoft, fontSize = 13.sp)
        Text("•  Shield and other Android TV boxes: Settings → Device Preferences → Security & " +
            "restrictions → Create restricted profile, then allow ShedTV.",
            color = Palette.textSoft, fontSize = 13.sp)
        Text("Menu names may differ slightly on your device. Use a different PIN from your ShedTV one, " +
            "and keep both somewhere safe. More help: tvhelp.example/kids",
            color = Palette.textMuted, fontSize = 12.sp)
    }
}

/** Pick the categories a child may see. */
@Composable
private fun PickList(
    title: String, summary: String, categories: List<Category>,
    selected: Set<String>, onToggle: (String) -> Unit, modifier: Modifier = Modifier,
) {
    Text(title, color = Palette.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
    Text(summary, color = Palette.textMuted, fontSize = 12.sp)
    // An empty list shows only the message, so no chip exists to carry the caller's modifier; any
    // focus requester passed in then stays unattached.
    if (categories.isEmpty()) {
        Text("None found (still loading, or this subscription doesn't have any).",
            color = Palette.textMuted, fontSize = 13.sp)
    } else {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the chip at index 0 receives the caller's modifier, which is how a focus
            // requester reaches the first category of a list and no other.
            categories.forEachIndexed { i, c ->
                val id = c.id
                // Membership is checked by id, so two categories sharing an id tick and untick
                // together.
                val on = id in selected
                Chip(c.name, on,
                    modifier = if (i == 0) modifier else Modifier,
                    onClick = { onToggle(id) })
            }
        }
    }
}

/**
 * Edits are kept in three local sets and only reach the view model when the start or save chip is
 * pressed; leaving by Back or Cancel drops them.
 */
@Composable
fun KidsSetupScreen(vm: AppViewModel) {
    val lib = vm.library
    // Keyed on Unit, so the film and series category loads are triggered once per entry to the
    // screen, not on every recomposition.
    LaunchedEffect(Unit) { lib.loadMovies(); lib.loadSeries() }
    val first = remember { FocusRequester() }
    // The delay lets the first live chip attach its requester; if the live list is empty the chip
    // never exists, requestFocus throws, and runCatching discards the failure.
    LaunchedEffect(Unit) { delay(150); runCatching { first.requestFocus() } }

    // Pre-tick the suggestions; Kids mode itself is only switched on by the button below.
    val live   = remember { mutableStateOf(if (vm.kidsLive.isNotEmpty()) vm.kidsLive else vm.suggestKids("Live")) }
    // Saved film and series ticks are used as they stand, unlike live ticks, which fall back to
    // suggestions at once when none are saved.
    val movies = remember { mutableStateOf(vm.kidsMovies) }
    val series = remember { mutableStateOf(vm.kidsSeries) }
    // True when any film or series ticks were already saved, which blocks the suggestion step
    // below; for example, saved series ticks with no saved film ticks leave films empty rather
    // than suggested.
    var seeded = remember { mutableStateOf(vm.kidsMovies.isNotEmpty() || vm.kidsSeries.isNotEmpty()) }

    // Re-runs whenever either category list changes, so suggestions are filled in once the loads
    // from the first effect arrive; the seeded flag limits this to a single fill.
    LaunchedEffect(lib.movieCategories, lib.seriesCategories) {
        if (!seeded.value && (lib.movieCategories.isNotEmpty() || lib.seriesCategories.isNotEmpty())) {
            movies.value = vm.suggestKids("Movies"); series.value = vm.suggestKids("Series")
            seeded.value = true
        }
    }

    // Navigates away without calling startKids, so unsaved ticks are lost.
    BackHandler { vm.navigate(Screen.Settings) }

    Column(
        Modifier.fillMaxSize().background(Palette.background)
            .verticalScroll(rememberScrollState()).padding(horizontal = 56.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("KIDS MODE", color = Palette.text, fontSize = 30.sp,
            fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
        Text("Only what you tick here will be visible: everything else in Live TV, the guide, " +
            "films, series, search and Home is hidden, including anything your provider adds later. " +
            "ShedTV has ticked the categories whose names look like children's content; check them " +
            "and change anything you like. \"Family\" categories aren't ticked, because they often " +
            "include 12 and 15 films.",
            color = Palette.textSoft, fontSize = 14.sp)

        // The toggle builds a new set with minus or plus instead of changing the old one, so the
        // state holder sees a different value and the summary count and chip ticks recompose.
        PickList("LIVE TV CATEGORIES", "${live.value.size} ticked", vm.allCategories,
            live.value, { id -> live.value = if (id in live.value) live.value - id else live.value + id },
            modifier = Modifier.focusRequester(first))
        Spacer(Modifier.height(4.dp))
        PickList("FILM CATEGORIES", "${movies.value.size} ticked", lib.movieCategories,
            movies.value, { id -> movies.value = if (id in movies.value) movies.value - id else movies.value + id })
        Spacer(Modifier.height(4.dp))
        PickList("SERIES CATEGORIES", "${series.value.size} ticked", lib.seriesCategories,
            series.value, { id -> series.value = if (id in series.value) series.value - id else series.value + id })

        Spacer(Modifier.height(6.dp))
        KidsExtras(vm)

        MakeItStick()

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // The same chip both starts Kids mode and saves changes while it is already on; only
            // its label depends on vm.kidsMode.
            val label = if (vm.kidsMode) "Save changes" else "Start Kids mode"
            Chip(label, selected = true, onClick = {
                if (live.value.isEmpty() && movies.value.isEmpty() && series.value.isEmpty()) {
                    vm.flash = "Tick at least one category."
                } else {
                    vm.startKids(live.value, movies.value, series.value)
                }
            })
            // Behaves exactly like Back, leaving without saving.
            Chip("Cancel", onClick = { vm.navigate(Screen.Settings) })
        }
        Text("Settings, subscriptions and turning Kids mode off will need your PIN.",
            color = Palette.textMuted, fontSize = 12.sp)
    }
}

/** The add-on rules: bedtime, daily limit and the simple Home. */
@Composable
fun KidsExtras(vm: AppViewModel) {
    // Bedtime
    Text("BEDTIME", color = Palette.accent, fontSize = 16.sp,
        fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
    // Each chip calls the view model straight away, so unlike the category ticks these rules take
    // effect without pressing the save chip.
    Text("ShedTV stops playing at this time until 6am. You can always allow another hour with your PIN.",
        color = Palette.textMuted, fontSize = 12.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Values are minutes after midnight, and -1 means no bedtime; for example, 1110 is 18 × 60
        // + 30, matching the 6:30pm label.
        for ((mins, label) in listOf(-1 to "No bedtime", 1110 to "6:30pm", 1140 to "7pm",
                1170 to "7:30pm", 1200 to "8pm", 1230 to "8:30pm", 1260 to "9pm")) {
            // A chip shows as selected only when vm.kidsBedtime equals its minutes exactly, so a
            // stored value outside this list leaves every chip unselected.
            Chip(label, selected = vm.kidsBedtime == mins, onClick = { vm.chooseKidsBedtime(mins) })
        }
    }

    // Daily limit
    Text("DAILY LIMIT", color = Palette.accent, fontSize = 16.sp,
        fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
    // The watched total is read while composing, so it updates only when something else causes
    // this text to recompose.
    Text("Counts time spent watching (not browsing). Watched today: ${vm.kidsWatchedToday()} min.",
        color = Palette.textMuted, fontSize = 12.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Values are minutes per day, with 0 meaning no limit; 90 is the 1½ hours choice.
        for ((mins, label) in listOf(0 to "No limit", 60 to "1 hour", 90 to "1½ hours",
                120 to "2 hours", 180 to "3 hours")) {
            Chip(label, selected = vm.kidsLimit == mins, onClick = { vm.chooseKidsLimit(mins) })
        }
    }

    // Simple Home
    Text("HOME SCREEN", color = Palette.accent, fontSize = 16.sp,
        fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
    Text("A simpler Home with big pictures of their channels and what they've been watching, " +
        "instead of the watchlist.", color = Palette.textMuted, fontSize = 12.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The two chips act as a pair: both write one boolean, and exactly one of them shows as
        // selected at any time.
        Chip("Simple kids' Home", selected = vm.kidsSimpleHome, onClick = { vm.turnKidsSimpleHome(true) })
        Chip("Normal Home", selected = !vm.kidsSimpleHome, onClick = { vm.turnKidsSimpleHome(false) })
    }
}

/**
 * The simplified Home for Kids mode: what they were watching and a grid of
 * their allowed channels.
 */
@Composable
fun KidsHome(vm: AppViewModel) {
    // The current time from rememberNow is used below only to find the programme on air for each
    // channel.
    val now = rememberNow()
    val first = remember { FocusRequester() }
    // Same delayed, guarded focus request as on the setup screen; it fails silently when no tile
    // claimed the requester, for example with nothing to watch and no channels.
    LaunchedEffect(Unit) { delay(120); runCatching { first.requestFocus() } }

    BackHandler { vm.goHome() }

    // Merging runs before the cap, so the limit of 60 counts tiles after merging rather than raw
    // channels.
    val channels = vm.shownChannels.let {
        if (vm.mergeQualities) vm.merge(it) else it
    }.take(60)
    val watching = vm.continueWatching()

    // Only the first tile composed gets the initial focus requester.
    var firstUsed = false
    // firstUsed is a plain local, reset on each composition of KidsHome, so within that pass only
    // the first tile that calls this gets the requester and every later caller gets a bare
    // Modifier.
    fun claimFocus(): Modifier {
        if (firstUsed) return Modifier
        firstUsed = true
        return Modifier.focusRequester(first)
    }

    Row(Modifier.fillMaxSize().background(Palette.background), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        NavRail(vm, Screen.Home)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 22.dp, top = 24.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Text("  WHAT DO YOU WANT TO WATCH?", color = Palette.text, fontSize = 28.sp,
                fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)

            // The keep-watching row and its heading are skipped entirely when the list is empty.
            if (watching.isNotEmpty()) {
                Text("  KEEP WATCHING", color = Palette.textSoft, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
                LazyRow(contentPadding = PaddingValues(start = 6.dp, top = 10.dp, end = 48.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Keys use the item id with a prefix so the row keeps each tile's identity
                    // when the list's order changes.
                    items(watching.size, key = { "k${watching[it].id}" }) { i ->
                        val w = watching[i]
                        // vm.resume opens the details screen of the film or series the entry
                        // belongs to.
                        FocusTile(onClick = {
                            vm.resume(w)
                        }, modifier = claimFocus().width(216.dp), scale = 1.07f) {
                            KidsContinueItem(w, vm)
                        }
                    }
                }
            }

            Text("  CHANNELS", color = Palette.textSoft, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
            // The empty message appears, but the FlowRow below is still composed, with no
            // children.
            if (channels.isEmpty()) {
                Text("  No channels are allowed yet. A grown-up can choose some in Settings → Kids mode.",
                    color = Palette.textMuted, fontSize = 15.sp)
            }
            FlowRow(modifier = Modifier.padding(start = 6.dp, end = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                for (ch in channels) {
                    // The programme on air right now, if the guide has one.
                    val airing = vm.programmesFor(ch).firstOrNull { it.isOn(now) }
                    // Each tile looks up the channel's programmes and passes the first one on air
                    // at now, or null when none is on, to KidsChannelTile.
                    FocusTile(onClick = {
                        vm.play(ch, Screen.Home)
                    }, modifier = claimFocus().width(230.dp), scale = 1.06f, cornerRadius = 18.dp) {
                        KidsChannelTile(ch, vm, airing)
                    }
                }
            }
        }
    }
}

/** Full-screen stop with the given reason; a grown-up can allow another hour. */
@Composable
fun KidsStopOverlay(vm: AppViewModel, reason: String) {
    val first = remember { FocusRequester() }
    // Keyed on reason, so focus is requested again whenever the overlay is shown with a different
    // reason.
    LaunchedEffect(reason) { delay(80); runCatching { first.requestFocus() } }
    // Back is consumed and does nothing, so the overlay cannot be dismissed with it; only the chip
    // below acts.
    BackHandler { /* Back does nothing here */ }

    // The dark full-screen background covers everything beneath, and the content is centred in it.
    Box(Modifier.fillMaxSize().background(Color(0xF207090C)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("🌙", fontSize = 64.sp)
            Text(reason, color = Palette.text, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                fontFamily = displayFamily)
            Text("See you tomorrow!", color = Palette.textSoft, fontSize = 18.sp)
            // The chip holds the only focus target on the overlay and calls vm.kidsOneMoreHour
            // when pressed.
            Chip("Grown-ups: allow another hour",
                modifier = Modifier.focusRequester(first),
                onClick = { vm.kidsOneMoreHour() })
        }
    }
}

/** A keep-watching tile: the picture, how far they got and the title. */
@Composable
private fun KidsContinueItem(w: WatchEntry, vm: AppViewModel) {
    Column {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Palette.cardRaised)) {
            w.image?.let {
                AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize())
            }
        }
        ProgressBar(w.progress, Modifier.fillMaxWidth(), 4.dp)
        Text(w.title, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp))
    }
}

/** A big channel tile: the logo, the channel's name and what is on now. */
@Composable
private fun KidsChannelTile(ch: Channel, vm: AppViewModel, airing: EpgEntry?) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ChannelLogo(ch, 72)
        Text(vm.channelLabel(ch), fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        Text(airing?.title ?: "", fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
