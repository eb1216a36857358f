/*
 * Builds the film and series sections. MoviesScreen and SeriesScreen read the library's current
 * category, sort, items and counts on each composition and pass them, with callbacks that write
 * the choices back to the library, to LibraryScreenContent. Each then invokes the value that call
 * returns. LibraryScreen lays out the rail, a category column and a poster grid, and puts focus
 * back on the remembered poster. The sort chip steps through sortLabels in its key order, and
 * PosterTile draws one cell.
 */
package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.CAT_CONTINUE
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Category
import kotlinx.coroutines.delay

// Sort ids of Library.sortMovies/sortSeries in the order the sort chip steps through them.
private val sortLabels = linkedMapOf(
    "default" to "Provider's order",
    "az" to "A–Z",
    "za" to "Z–A",
    "year" to "Year",
    "added" to "Recently added",
    "rating" to "Rating",
)

/**
 * Recomputes everything except the remembered values on every composition, so a change to the
 * category or the sort in the library shows up at once.
 */
@Composable
fun MoviesScreen(vm: AppViewModel) {
    val lib = vm.library
    // Keyed on Unit, so loadMovies runs each time this screen enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) { lib.loadMovies() }
    // Back from a film's page lands on the film that was open.
    var selected by remember { mutableStateOf(lib.openMovie?.id) }
    val category = lib.movieCategory
    // Continue watching keeps its history order; every other list follows the chosen sort.
    val items = lib.moviesIn(category).let { if (category == CAT_CONTINUE) it else lib.sortMovies(it, lib.movieSort) }
    // Recomputed only when the shownMovies reference changes; for example, three films with
    // categoryId "7" give counts["7"] = 3. The count lambda returns null for ids starting "__" and
    // 0 for a category with no films.
    val counts = remember(lib.shownMovies) { lib.shownMovies.groupingBy { it.categoryId }.eachCount() }
    // Keyed on historyVersion, so progress refreshes only after the history changes. Only "movie"
    // entries are kept, looked up through lib.historyId(m.subId, m.id). A film with no history
    // gets a null progress, and its poster then draws no bar.
    val watched = remember(lib.historyVersion) { lib.history().filter { it.kind == "movie" }.associateBy { it.id } }
    LibraryScreenContent(
        model = vm,
        screen = Screen.Movies,
        selectedCategoryId = category,
        title = "Movies",
        categories = lib.movieCategoryList(),
        emptyMessage = lib.moviesStatus ?: "Nothing in this category yet.",
        onCategory = { lib.movieCategory = it },
        count = { id -> if (id.startsWith("__")) null else counts[id] ?: 0 },
        posters = items.map { m -> PosterData(m.id, m.name, m.poster, m.year, watched[lib.historyId(m.subId, m.id)]?.progress) },
        onOpen = { id -> items.firstOrNull { it.id == id }?.let { OpenMovie(lib, it, vm) } },
        selectedPosterId = selected,
        onSelect = { selected = it.id },
        isLoading = lib.movies.isEmpty() && lib.moviesStatus == null,
        columns = 6,
        spacing = 18,
        padding = 8,
    )()
}

/**
 * Follows MoviesScreen, but with no history lookup: every series poster has a null progress.
 */
@Composable
fun SeriesScreen(vm: AppViewModel) {
    val lib = vm.library
    LaunchedEffect(Unit) { lib.loadSeries() }
    // Back from a series page lands on the series that was open.
    var selected by remember { mutableStateOf(lib.openSeries?.id) }
    val category = lib.seriesCategory
    // Continue watching keeps its own order here too.
    val items = lib.seriesIn(category).let { if (category == CAT_CONTINUE) it else lib.sortSeries(it, lib.seriesSort) }
    val counts = remember(lib.shownSeries) { lib.shownSeries.groupingBy { it.categoryId }.eachCount() }
    LibraryScreenContent(
        model = vm,
        screen = Screen.Series,
        selectedCategoryId = category,
        title = "Series",
        categories = lib.seriesCategoryList(),
        emptyMessage = lib.seriesStatus ?: "Nothing in this category yet.",
        onCategory = { lib.seriesCategory = it },
        count = { id -> if (id.startsWith("__")) null else counts[id] ?: 0 },
        posters = items.map { s -> PosterData(s.id, s.name, s.cover, s.year, null) },
        onOpen = { id -> items.firstOrNull { it.id == id }?.let { OpenSeriesAction(lib, it, vm)() } },
        selectedPosterId = selected,
        onSelect = { selected = it.id },
        isLoading = lib.series.isEmpty() && lib.seriesStatus == null,
        columns = 6,
        spacing = 18,
        padding = 8,
    )()
}

/**
 * A film or series section: the rail, the category column (focus picks a category) and the poster
 * grid. Focus starts on the poster [selectedPosterId] names when it is in the grid, else on the
 * selected category.
 */
@Composable
internal fun LibraryScreen(
    model: AppViewModel,
    screen: Screen,
    selectedCategoryId: String,
    title: String,
    categories: List<Category>,
    emptyMessage: String,
    onCategory: (String) -> Unit,
    count: (String) -> Int?,
    posters: List<PosterData>,
    onOpen: (String) -> Unit,
    selectedPosterId: String?,
    onSelect: (PosterData) -> Unit,
    isLoading: Boolean,
    columns: Int,
    spacing: Int,
    padding: Int,
) {
    // Both requesters live across recompositions; a tile attaches each one only while it is
    // composed.
    val firstCategory = remember { FocusRequester() }
    val selectedPoster = remember { FocusRequester() }
    // -1 when selectedPosterId is null or not among the current posters.
    val selectedIndex = posters.indexOfFirst { it.id == selectedPosterId }
    // The initial index applies only when the state is first created. A selectedIndex of 40 starts
    // the grid scrolled to item 40; -1 is raised to 0.
    val gridState = rememberLazyGridState(initialFirstVisibleItemIndex = selectedIndex.coerceAtLeast(0))
    // The delay gives the lazy items time to compose and attach their requesters. runCatching
    // swallows the failure when the chosen requester is not attached, for example while the grid
    // is still empty.
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { if (selectedIndex >= 0) selectedPoster.requestFocus() else firstCategory.requestFocus() }
    }
    BackHandler { model.goHome() }

    val lib = model.library
    // Both the chip label and the next step depend on which section this is.
    val sort = if (screen == Screen.Movies) lib.movieSort else lib.seriesSort

    Row(Modifier.fillMaxSize().background(Palette.background)) {
        NavRail(model, screen)
        Column(Modifier.width(250.dp).fillMaxHeight().padding(start = 20.dp, top = 24.dp)) {
            Text(title.uppercase(), color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
            Spacer(Modifier.padding(top = 10.dp))
            LazyColumn(
                contentPadding = PaddingValues(top = 4.dp, end = 8.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Invoked as (this, index) from each item lambda below.
                val tile = CategoryTileItem(categories, selectedCategoryId, categories, firstCategory, onCategory, count)
                // Keys come from category ids, so each id must be unique within the list, since
                // Compose lazy lists reject duplicate keys.
                items(
                    categories.size,
                    key = CategoryKey({ _, c -> c.id }, categories),
                    contentType = CategoryContentType(categories),
                ) { i -> tile(this, i) }
            }
        }
        Column(Modifier.fillMaxSize().padding(start = 12.dp, top = 24.dp, end = 28.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The selected category's name, passed through categoryLabel, or empty when the id
                // is not in the list.
                Text(
                    categories.firstOrNull { it.id == selectedCategoryId }?.name?.let { categoryLabel(it) } ?: "",
                    modifier = Modifier.weight(1f),
                    color = Palette.textSoft, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                )
                // Each press steps to the next order; the choice is remembered on this device.
                Chip("Sort: " + (sortLabels[sort] ?: sort)) {
                    // Worked order: "year" is at index 3, so the next is "added". "rating" at
                    // index 5 wraps to (5 + 1) % 6 = 0, "default". An unknown id gives indexOf -1,
                    // so the next is also "default", and the label shows the raw id until then.
                    val ids = sortLabels.keys.toList()
                    val next = ids[(ids.indexOf(sort) + 1) % ids.size]
                    if (screen == Screen.Movies) lib.chooseMovieSort(next) else lib.chooseSeriesSort(next)
                }
            }
            // While loading, "Loading…" replaces emptyMessage, so a status message appears only
            // once loading has ended with nothing.
            if (posters.isEmpty()) {
                Text(if (isLoading) "Loading…" else emptyMessage, color = Palette.textMuted, fontSize = 15.sp,
                    modifier = Modifier.padding(top = 24.dp))
            } else {
                // Built once per composition from the current posters and onOpen, then called for
                // each cell.
                val cell = BrowseLayoutItemContent(posters, onOpen)
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    state = gridState,
                    contentPadding = PaddingValues(start = padding.dp, top = 16.dp, end = padding.dp, bottom = 40.dp),
                    horizontalArrangement = Arrangement.spacedBy(spacing.dp),
                    verticalArrangement = Arrangement.spacedBy(spacing.dp),
                ) {
                    // Poster ids are the keys, so duplicate ids within one list are not allowed.
                    items(
                        posters.size,
                        key = PosterKey({ it.id }, posters),
                        contentType = BrowseLayoutContentType({ "poster" }, posters),
                    ) { i ->
                        val scope = this
                        // When any tile inside gains focus, onSelect reports the poster, so the
                        // remembered selection follows focus. Only the cell at selectedIndex
                        // carries the requester.
                        Box(
                            Modifier
                                .onFocusChanged { if (it.hasFocus) onSelect(posters[i]) }
                                .then(if (i == selectedIndex) Modifier.focusRequester(selectedPoster) else Modifier),
                        ) {
                            // The grid item scope was captured before Box, because inside Box's
                            // lambda this is the BoxScope.
                            cell.invoke(scope, i)
                        }
                    }
                }
            }
        }
    }
}

/** A 2:3 poster with the title under it, the caption (e.g. the year) and how far it was watched. */
@Composable
internal fun PosterTile(p: PosterData, onClick: () -> Unit) {
    // The focusable 2:3 tile sits above a one-line title and an optional caption.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FocusTile(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
            cornerRadius = 10.dp,
            scale = 1.06f,
        ) {
            // Children stack in order: the title text first, the image over it, and the progress
            // bar on top.
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(Palette.card)) {
                // The title stays readable under a missing or loading image.
                Text(p.title, color = Palette.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 4,
                    modifier = Modifier.align(Alignment.Center).padding(8.dp))
                // With no image, the centred title stays as the tile's only content.
                if (p.image != null) {
                    AsyncImage(model = p.image, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                }
                if (p.progress != null) {
                    // Drawn last, so the bar overlays the bottom edge of the image.
                    ProgressBar(p.progress, Modifier.align(Alignment.BottomCenter).fillMaxWidth(), 4.dp, Color(0x66000000))
                }
            }
        }
        // Shown under every poster, even when the image covers the title inside the tile.
        Text(p.title, color = Palette.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank caption, such as a missing year, takes no row.
        if (p.caption.isNotBlank()) Text(p.caption, color = Palette.textMuted, fontSize = 11.sp, maxLines = 1)
    }
}
