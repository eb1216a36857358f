package com.fenvavio.tv.player

import android.app.Activity
import android.os.Build
import android.view.Display
import android.view.WindowManager
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Match the display's refresh rate to the stream's frame rate. Only modes at the
 * current resolution are considered, and only those whose refresh rate (at most
 * 61 Hz) is an integer multiple of the target fps; the highest such rate wins.
 */
object FrameRateMatcher {

    /** Default frame rate used when the stream's is unknown. */
    const val DEFAULT_FPS = 50f

    /** @param fallback fps to use when [fps] is unknown; null = give up if unknown. */
    fun match(activity: Activity, fps: Float, fallback: Float? = DEFAULT_FPS) {
        // An fps of 1 or less counts as unknown; with a null fallback the display is left alone.
        val target = if (fps > 1f) fps else fallback ?: return
        val display = currentDisplay(activity) ?: return
        val current = display.mode
        val sameSize = display.supportedModes.filter {
            it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight
        }
        val best = sameSize
            .filter { it.refreshRate <= 61f && isMultiple(it.refreshRate, target) } // integer multiples only
            .maxByOrNull { it.refreshRate } ?: return
        // Window attributes are written only when the chosen mode differs from the current one.
        if (best.modeId != current.modeId) {
            activity.window.attributes = activity.window.attributes.apply {
                preferredDisplayModeId = best.modeId
            }
        }
    }

    fun reset(activity: Activity) {
        val attrs = activity.window.attributes
        // Id 0 means no preferred mode, so attributes are rewritten only when one was set.
        if (attrs.preferredDisplayModeId != 0) {
            attrs.preferredDisplayModeId = 0
            activity.window.attributes = attrs
        }
    }

    /**
     * E.g. 50 Hz for 25 fps gives ratio 2.0, a match; 60 Hz for 24 fps gives 2.5, rejected. n >= 1
     * excludes rates below the fps.
     */
    private fun isMultiple(refresh: Float, fps: Float): Boolean {
        val ratio = refresh / fps
        val n = ratio.roundToInt()
        return n >= 1 && abs(ratio - n) < 0.02f
    }

    @Suppress("DEPRECATION")
    private fun currentDisplay(activity: Activity): Display? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display
        else activity.windowManager.defaultDisplay
}
