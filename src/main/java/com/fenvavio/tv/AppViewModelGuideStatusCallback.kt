package com.fenvavio.tv

// Status callback used while loading the guide; each message is posted on the main thread.
internal fun AppViewModel.guideStatusCallback(): suspend (String) -> Unit = { msg ->
    setGuideStatus(msg)
}
