/*
 * Stores the chosen movie in the library and only then navigates to the movie details screen.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Library
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.VodItem

internal fun OpenMovie(lib: Library, m: VodItem, vm: AppViewModel) {
    lib.showMovie(m); vm.navigate(Screen.MovieDetails)
}
