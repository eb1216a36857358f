package com.fenvavio.tv

import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import com.fenvavio.tv.data.Credentials
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.Subscription
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stub.panel.PanelServer

/** Runs the main looper (where the view model resumes and the recorder and player report) until [done] holds. */
fun waitFor(timeoutMs: Long = 20_000, why: () -> String = { "timed out" }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end, why)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * The host makes a new Application for each test, but the factory an activity's view models come
 * from keeps the first one it was given, with that one's data, in a static. A device has one per
 * process: forget it, so that a launched activity's view model gets this test's Application.
 */
fun forgetEarlierApplication() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

/** The real view model started with the stand-in [panel] as its saved subscription, once [ready] holds. */
fun signedInViewModel(panel: PanelServer, ready: (AppViewModel) -> Boolean): AppViewModel {
    val app = RuntimeEnvironment.getApplication()
    Prefs(app).subscriptions = listOf(Subscription("a", "Panel", panel.baseUrl, "demo", "demo1234"))
    return AppViewModel(app).also { vm -> waitFor(why = { "not ready: screen ${vm.screen}, ${vm.guideStatus}" }) { ready(vm) } }
}

/** The real view model with the stand-in [panel] added as a new subscription, once [ready] holds. */
fun savedViewModel(panel: PanelServer, ready: (AppViewModel) -> Boolean): AppViewModel =
    AppViewModel(RuntimeEnvironment.getApplication()).also { vm ->
        vm.saveSubscription("Stand-in", Credentials(panel.baseUrl, "demo", "demo1234"))
        waitFor { ready(vm) }
    }

/** The PlayerView under [v], where a player screen's AndroidView puts it. */
fun playerView(v: View): PlayerView? = v as? PlayerView
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }

/** The host has no media codecs: an AAC "decoder" giving a frame of silence per frame lets the player play the audio. */
fun addAacDecoder() {
    val aac = MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 48_000, 2)
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac").setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build())
    ShadowMediaCodec.addDecoder("test.aac", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
        input.position(input.limit()); output.put(ByteArray(4096))
    })
    // Media3 keeps the codec list of an earlier player for the whole process.
    MediaCodecUtil.clearDecoderInfoCache()
}
