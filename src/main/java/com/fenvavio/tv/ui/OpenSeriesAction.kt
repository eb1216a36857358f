/*
 * On invoke, hands the series to the library first and then navigates the view model to the series
 * details screen.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Library
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.SeriesItem

internal class OpenSeriesAction(
    private val lib: Library,
    private val s: SeriesItem,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        lib.showSeries(s)
        vm.navigate(Screen.SeriesDetails)
    }
}
