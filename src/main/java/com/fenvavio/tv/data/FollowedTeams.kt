/*
 * Persists followed teams and a separate team-key-to-badge map as JSON strings in one private
 * SharedPreferences file. save writes each Team as an object and load rebuilds it, filling
 * defaults for missing fields; badges and saveBadges do the same for the map. Each read returns an
 * empty collection on any parse failure, and each write replaces the whole stored value.
 */
package com.fenvavio.tv.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Teams the user follows. Persisted locally. */
class FollowedTeams(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("shedtv_teams", Context.MODE_PRIVATE)

    fun load(): List<Team> = try {
        // A missing entry reads as "[]"; a top-level value that isn't an array throws in
        // jsonArray, and the catch returns an empty list.
        val arr = Json.parseToJsonElement(prefs.getString("followed", "[]") ?: "[]").jsonArray
        arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            Team(
                key = s("key") ?: return@mapNotNull null,
                name = s("name").orEmpty(),
                short = s("short").orEmpty(),
                sport = s("sport") ?: FOOTBALL,
                league = s("league").orEmpty(),
                aliases = (o["aliases"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
                colour = s("colour")?.toLongOrNull() ?: 0xFF16202AL,
                textColour = s("textColour")?.toLongOrNull() ?: 0xFFFFFFFFL,
                badge = s("badge"),
                lookup = s("lookup") ?: s("name").orEmpty(),
            )
        }
    } catch (e: Exception) { emptyList() }

    fun save(teams: List<Team>) {
        val arr = buildJsonArray {
            teams.forEach { t ->
                add(buildJsonObject {
                    put("key", t.key); put("name", t.name); put("short", t.short)
                    put("sport", t.sport); put("league", t.league)
                    // Colours are stored as decimal strings, so 0xFF16202A becomes "4279640106",
                    // which load parses back with toLongOrNull.
                    put("colour", t.colour.toString()); put("textColour", t.textColour.toString())
                    put("lookup", t.lookup)
                    // A null badge is left out, so load reads it back as null.
                    t.badge?.let { put("badge", it) }
                    putJsonArray("aliases") { t.aliases.forEach { add(JsonPrimitive(it)) } }
                })
            }
        }
        prefs.edit().putString("followed", arr.toString()).apply()
    }

    /** Team key -> badge. */
    fun badges(): Map<String, String> = try {
        // A stored value that isn't a JSON object fails the cast and yields an empty map; JSON
        // null values are skipped.
        val o = Json.parseToJsonElement(prefs.getString("badges", "{}") ?: "{}") as JsonObject
        o.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }.toMap()
    } catch (e: Exception) { emptyMap() }

    fun saveBadges(map: Map<String, String>) {
        prefs.edit().putString("badges", buildJsonObject { map.forEach { (k, v) -> put(k, v) } }.toString()).apply()
    }
}
