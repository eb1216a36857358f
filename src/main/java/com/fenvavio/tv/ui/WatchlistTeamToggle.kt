/*
 * Click handler that toggles team t in the watchlist, then has the view model refresh its
 * watchlist.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Watchlist
import com.fenvavio.tv.data.Team

internal class WatchlistTeamToggle(private val wl: Watchlist, private val t: Team, private val vm: AppViewModel) :
    () -> Unit {
    override fun invoke() {
        wl.toggleTeam(t); vm.refreshWatchlist()
    }
}
