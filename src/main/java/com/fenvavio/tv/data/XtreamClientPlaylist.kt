package com.fenvavio.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [fetchPlaylist] off the calling thread. */
suspend fun XtreamClient.playlist(): XtreamClient.Parsed = withContext(Dispatchers.IO) {
    fetchPlaylist()
}
