package com.fenvavio.tv

// Status callback used while loading the guide; each message is posted on the main thread.
internal fun com.fenvavio.tv.AppViewModel.guideStatusCallback(): suspend (String) -> Unit = { msg ->
    setGuideStatus(msg)
}
