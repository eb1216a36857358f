package com.fenvavio.tv

/** The app's screens; ScreenFor in MainActivity.kt shows each one. */
enum class Screen {
    Login, EditSubscription, Settings, Search, Categories, Recordings, RecordingPlayer, Downloads,
    Catchup, ReceiveSetup, SendSetup, KidsSetup, Loading, Home, Watchlist, Live, Guide, Movies,
    Series, MovieDetails, SeriesDetails, VodPlayer, Player,
}
