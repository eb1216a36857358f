/*
 * Bundles everything a player disposable effect needs into one object that can be passed wherever
 * a DisposableEffect body is expected. Calling it forwards these values and the effect scope to
 * playerDisposableEffect. The State fields are passed as holders rather than as values, so the
 * receiver can read their values whenever it uses them.
 */
package com.fenvavio.tv.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.player.LivePlayback

// Forwards the player's disposable effect to its body in PlayerScreen, together with the captured values.
internal class PlayerEffect(
    private val player: ExoPlayer,
    private val status: MutableState<String?>,
    private val retries: MutableIntState,
    private val retryNonce: MutableIntState,
    private val activity: Activity,
    private val videoInfo: MutableState<String?>,
    private val latestSources: State<List<Channel>>,
    private val latestSourceIndex: State<Int>,
    private val latestChannelId: State<String>,
    private val sourceChoice: MutableState<Pair<String, Int>?>,
    private val playback: LivePlayback,
    private val model: AppViewModel
) : (DisposableEffectScope) -> DisposableEffectResult {
  /**
   * Returns playerDisposableEffect's result unchanged, so whatever cleanup that result holds is
   * what Compose runs when the effect leaves composition or is restarted.
   */
  override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
    return playerDisposableEffect(player, status, retries, retryNonce, activity, videoInfo,
      latestSources, latestSourceIndex, latestChannelId, sourceChoice, playback, model, scope)
  }
}
