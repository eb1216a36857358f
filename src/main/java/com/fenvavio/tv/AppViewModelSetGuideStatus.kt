/*
 * Assigns guideStatus on the main dispatcher and suspends the caller until it is done.
 */
package com.fenvavio.tv

internal suspend fun AppViewModel.setGuideStatus(msg: String) {
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { guideStatus = msg }
}
