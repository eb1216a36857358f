package com.fenvavio.tv.data

/**
 * Progreso de visionado.
 * [progress] es position / duration limitado a 0..1 (0 si no hay duración).
 */
data class WatchEntry(
    val kind: String,
    val id: String,
    val title: String,
    val subtitle: String,
    val image: String?,
    val parentId: String?,
    val position: Long,
    val duration: Long,
    val updated: Long,
) {
    /**
     * For example, position 30000 and duration 60000 give 0.5; a position past the duration gives
     * 1.
     */
    val progress: Float get() = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
}
