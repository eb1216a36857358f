/*
 * Each constant pairs a short label with a longer detail that describes what that section carries.
 */
package com.fenvavio.tv.transfer

/**
 * One transferable section of a MatchDay TV setup.
 */
enum class SetupPart(val label: String, val detail: String) {
    /**
     * Declaration order fixes each constant's ordinal and the order in which entries returns them.
     */
    Subscriptions("Subscriptions", "Logins, user agents and stream formats"),
    Lists("Favourites & categories", "Favourites, hidden categories and category order"),
    Watchlist("Watchlist", "Everything on your watchlist"),
    Settings("Settings", "Menu, start screen, display and playback settings"),
    History("Watch history", "Continue watching and resume points"),
    Lock("Parental lock & Kids mode", "PIN, locked categories and Kids mode settings"),
}
