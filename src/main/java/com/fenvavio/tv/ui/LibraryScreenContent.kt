/*
 * Stores a full set of library screen arguments and turns them into a composable lambda that takes
 * no parameters. Each call passes every stored value unchanged to LibraryScreen. The caller
 * therefore fixes the screen, category, posters, selection, loading flag and grid layout when it
 * builds the object. The lambda then draws with those same values every time it runs, and a change
 * means building a new instance.
 */
package com.fenvavio.tv.ui

import androidx.compose.runtime.Composable
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Category

internal class LibraryScreenContent(
    private val model: AppViewModel,
    private val screen: Screen,
    private val selectedCategoryId: String,
    private val title: String,
    private val categories: List<Category>,
    private val emptyMessage: String,
    private val onCategory: (String) -> Unit,
    private val count: (String) -> Int?,
    private val posters: List<PosterData>,
    private val onOpen: (String) -> Unit,
    private val selectedPosterId: String?,
    private val onSelect: (PosterData) -> Unit,
    private val isLoading: Boolean,
    private val columns: Int,
    private val spacing: Int,
    private val padding: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Nothing is read or changed here; the model and callbacks are only passed through.
        LibraryScreen(
            model = model,
            screen = screen,
            selectedCategoryId = selectedCategoryId,
            title = title,
            categories = categories,
            emptyMessage = emptyMessage,
            onCategory = onCategory,
            count = count,
            posters = posters,
            onOpen = onOpen,
            selectedPosterId = selectedPosterId,
            onSelect = onSelect,
            isLoading = isLoading,
            columns = columns,
            spacing = spacing,
            padding = padding,
        )
    }
}
