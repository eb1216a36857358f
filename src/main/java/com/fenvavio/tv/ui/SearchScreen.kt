/*
 * Builds the TV search section: a query field whose text lives in the view model, and one
 * horizontally scrolling row for each kind of result that has hits. On first open it asks the
 * library to load movies and series, and focuses the field only when no query is held yet. Results
 * sit in local state and are replaced 250 ms after the last change to the query, the movie or
 * series lists, or the guide. When nothing is found, the message depends on the library status
 * fields. The file also holds a poster tile and a shared day-and-time formatter.
 */
package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.SearchResults
import com.fenvavio.tv.search
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun SearchScreen(vm: AppViewModel) {
    val library = vm.library
    val now = rememberNow()
    // The empty default doubles as the "no hits" marker: further down, results is compared by
    // equality with a freshly built SearchResults().
    var results by remember { mutableStateOf(SearchResults()) }
    val searchFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Kick off the lazy catalogue loads when the
    // section is first opened.
    LaunchedEffect(Unit) {
        library.loadMovies()
        library.loadSeries()
        // With a query already in the view model, such as on returning to this section, the field
        // is not focused automatically.
        if (vm.searchQuery.isBlank()) {
            // The short wait gives the text field time to be composed and attach its requester;
            // runCatching absorbs the exception requestFocus throws if it still has not attached.
            delay(120)
            runCatching { searchFocus.requestFocus() }
        }
    }

    // Debounced recompute, runs as the user types or as the catalogue
    // / guide fill in.
    LaunchedEffect(vm.searchQuery, library.movies, library.series, vm.guide) {
        // Any key change cancels the running effect and starts a new one, so this delay works as a
        // debounce: typing "abc" quickly runs the search once, 250 ms after the "c".
        delay(250)
        // The untrimmed query is passed on; only the length check below trims.
        results = vm.search(vm.searchQuery)
    }

    BackHandler { vm.goHome() }

    Row(modifier = Modifier.fillMaxSize().background(Palette.background)) {
        NavRail(vm, Screen.Search)

        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 36.dp, top = 24.dp, bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                Text("SEARCH", color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
                OutlinedTextField(
                    value = vm.searchQuery,
                    onValueChange = { vm.searchQuery = it },
                    modifier = Modifier.width(520.dp).focusRequester(searchFocus),
                    label = { Text("Search") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Search,
                        autoCorrectEnabled = false,
                    ),
                    keyboardActions = KeyboardActions(onSearch = {
                        focusManager.moveFocus(FocusDirection.Down)
                    }),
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
            }

            // The short-query hint does not hide the rows below, which render from whatever
            // results currently holds.
            val q = vm.searchQuery.trim()
            if (q.length < 2) {
                Text("Type at least two letters.", color = Palette.textMuted, fontSize = 15.sp)
            } else if (results == SearchResults()) {
                // Both status fields being null is read as loading being finished, so the empty
                // result is reported as a real miss; otherwise the text says loading is still
                // under way.
                Text(
                    if (library.moviesStatus == null && library.seriesStatus == null)
                        "Nothing found for \"$q\"."
                    else "Nothing yet. Movies and series are still loading…",
                    color = Palette.textMuted, fontSize = 15.sp,
                )
            }

            if (results.channels.isNotEmpty()) {
                SearchSection("Channels", results.channels.size) {
                    // The item helpers return a function of the item scope and index, called here
                    // at once; the item itself is ignored and looked up again by index.
                    itemsIndexed(results.channels, key = { _, it -> it.uid }) { i, _ ->
                        ChannelItemContent(results.channels, vm, now)(this, i)
                    }
                }
            }
            if (results.programmes.isNotEmpty()) {
                SearchSection("On TV", results.programmes.size) {
                    // The key combines the first element's streamId with the second's start;
                    // LazyRow keys must be unique within the row.
                    itemsIndexed(results.programmes, key = { _, it -> it.first.streamId + it.second.start }) { i, _ ->
                        PairItemContent(results.programmes, now, vm)(this, i)
                    }
                }
            }
            if (results.vod.isNotEmpty()) {
                SearchSection("Movies", results.vod.size) {
                    // Prefixing subId, or nothing when it is null, keeps items with the same id
                    // apart when their subId differs.
                    itemsIndexed(results.vod, key = { _, it -> (it.subId ?: "") + it.id }) { i, _ ->
                        VodItemContent(results.vod, library, vm)(this, i)
                    }
                }
            }
            if (results.series.isNotEmpty()) {
                SearchSection("Series", results.series.size) {
                    // Series hits use SearchPosterItem rather than VodItemContent, sharing the
                    // same key scheme as movies.
                    itemsIndexed(results.series, key = { _, it -> (it.subId ?: "") + it.id }) { i, _ ->
                        SearchPosterItem(results.series, library, vm)(this, i)
                    }
                }
            }
        }
    }                }

/**
 * Shared row wrapper: a header of title and hit count, such as "Movies  ·  12", above a lazy row
 * that fades at its right edge.
 */
@Composable
private fun SearchSection(
    title: String,
    count: Int,
    content: LazyListScope.() -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("$title  ·  $count", color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        LazyRow(
            modifier = Modifier.fadeRightEdge(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** Compact poster tile for movie / series search hits. */
@Composable
internal fun SearchPoster(
    title: String,
    image: String?,
    subtitle: String?,
    onClick: () -> Unit,
) {
    Column(modifier = Modifier.width(112.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FocusTile(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
            cornerRadius = 10.dp,
            scale = 1.06f,
        ) {
            // The title is drawn first and centred, so it shows while the image loads or when
            // there is none; a loaded image, cropped to fill, is drawn over it.
            Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(Palette.card)) {
                Text(title, color = Palette.textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 4, modifier = Modifier.align(Alignment.Center).padding(8.dp))
                if (image != null) {
                    AsyncImage(model = image, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                }
            }
        }
        // A one-line copy of the title sits under the tile and ends with an ellipsis when it is
        // too long.
        Text(title, color = Palette.text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // When subtitle is null, the column ends right after the title.
        if (subtitle != null) Text(subtitle, color = Palette.accent, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Shared format that gives a short weekday plus 24-hour time, such as "Mon 21:30"; the fixed UK
 * locale keeps the day names in English whatever the device language.
 */
internal val searchDay = SimpleDateFormat("EEE HH:mm", Locale.UK)
