/*
 * Keeps watch progress as a JSON array string in SharedPreferences, under a key scoped to the
 * subscription id that the supplied lambda returns on each access. all() parses that array into
 * WatchEntry objects, and get, save and remove each rebuild the full list from all() before
 * acting, so every call rereads storage. write() serializes the list back, storing numbers as
 * strings.
 */
package com.fenvavio.tv.data

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Historial de progreso de visionado (SharedPreferences como JSON).
 * Se guarda por suscripción (clave entries_<subscriptionId>).
 * Incluye migración del formato anterior (clave única "entries").
 */
class WatchHistory(context: Context, private val subscriptionId: () -> String) {
    private val prefs = context.getSharedPreferences("matchday_history", Context.MODE_PRIVATE)
    /**
     * Recomputed on every access, so a change of subscription switches which list is read and
     * written.
     */
    private val key get() = "entries_${subscriptionId()}"

    fun all(): List<WatchEntry> {
        // Ámbito de la suscripción; si está vacío, migración del formato global anterior.
        val raw = prefs.getString(key, null) ?: prefs.getString(KEY, null) ?: return emptyList()
        // A malformed string or a non-array root yields an empty list, while single elements that
        // are not objects or lack kind or id are skipped.
        return try {
            (Json.parseToJsonElement(raw) as JsonArray).mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
                val kind = s("kind") ?: return@mapNotNull null
                val id = s("id") ?: return@mapNotNull null
                WatchEntry(
                    kind = kind, id = id,
                    title = s("title") ?: "",
                    subtitle = s("subtitle") ?: "",
                    image = s("image"),
                    parentId = s("parentId"),
                    position = s("position")?.toLongOrNull() ?: 0L,
                    duration = s("duration")?.toLongOrNull() ?: 0L,
                    updated = s("updated")?.toLongOrNull() ?: 0L,
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun get(kind: String, id: String): WatchEntry? = all().firstOrNull { it.kind == kind && it.id == id }

    fun save(entry: WatchEntry) {
        // Newest save goes first, and any older entry with the same kind and id is dropped; with
        // 40 distinct entries stored, a new one pushes the last out.
        val list = (listOf(entry) + all().filter { !(it.kind == entry.kind && it.id == entry.id) }).take(MAX)
        write(list)
    }

    fun remove(kind: String, id: String) = write(all().filter { !(it.kind == kind && it.id == id) })

    private fun write(list: List<WatchEntry>) {
        val json = buildJsonArray {
            list.forEach { e ->
                add(buildJsonObject {
                    put("kind", e.kind)
                    put("id", e.id)
                    put("title", e.title)
                    put("subtitle", e.subtitle)
                    // Null fields are omitted, and all() reads them back as null.
                    e.image?.let { put("image", it) }
                    e.parentId?.let { put("parentId", it) }
                    put("position", e.position.toString())
                    put("duration", e.duration.toString())
                    put("updated", e.updated.toString())
                })
            }
        }
        // Escribir en ámbito de la suscripción y borrar el formato global antiguo (migración).
        prefs.edit().putString(key, json.toString()).remove(KEY).apply()
    }

    companion object {
        private const val KEY = "entries"
        private const val MAX = 40
    }
}
