package com.fenvavio.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Every setting lives in one private SharedPreferences file. Setters use apply(), which updates
 * memory at once and writes to disk in the background.
 */
class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("matchday", Context.MODE_PRIVATE)

    /**
     * This must stay below the sp declaration, because Kotlin runs property initializers and init
     * blocks in source order.
     */
    init { migrateSingleLogin() }

    /**
     * Any parse failure, or top-level JSON that is not an array, yields an empty list rather than
     * throwing.
     */
    var subscriptions: List<Subscription>
        get() = try {
            (Json.parseToJsonElement(sp.getString("subscriptions", "[]") ?: "[]") as JsonArray).mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Only id and server are required; every other field falls back to a default.
                val id = o.s("id") ?: return@mapNotNull null
                val name = o.s("name").orEmpty().ifBlank { "Subscription" }
                // An entry with no server is dropped silently, just like one with no id.
                val server = o.s("server") ?: return@mapNotNull null
                // A missing or blank userAgent falls back to the Dalvik string.
                val ua = o.s("userAgent")?.takeIf { it.isNotBlank() }
                    ?: UserAgents.DEFAULT
                // Playlist is true only when its content is "true". The boolean JSON true and the
                // string "true" both qualify.
                Subscription(
                    id = id, name = name, server = server,
                    username = o.s("username").orEmpty(), password = o.s("password").orEmpty(),
                    userAgent = ua,
                    streamFormat = o.s("streamFormat") ?: "ts",
                    playlist = o.s("playlist") == "true",
                    epgUrl = o.s("epgUrl").orEmpty(),
                )
            }
        } catch (_: Exception) { emptyList() }
        set(value) {
            // Every field is written back, so each read-then-write keeps all stored fields.
            val arr = buildJsonArray {
                for (s in value) add(buildJsonObject {
                    put("id", s.id); put("name", s.name); put("server", s.server)
                    put("username", s.username); put("password", s.password)
                    put("userAgent", s.userAgent); put("streamFormat", s.streamFormat)
                    // Playlist is written as a string to match the getter's string comparison.
                    put("playlist", s.playlist.toString()); put("epgUrl", s.epgUrl)
                })
            }
            // The whole list is rewritten on each assignment. Changing one subscription means
            // reading the list, copying it and assigning it back.
            sp.edit().putString("subscriptions", arr.toString()).apply()
        }

    /** Whether to merge qualities. Off by default. */
    var mergeQualities: Boolean
        get() = sp.getBoolean("mergeQualities", false)
        set(v) = sp.edit().putBoolean("mergeQualities", v).apply()

    // ── Menu: hidden and order ──
    var menuHidden: Set<String>
        get() = sp.getStringSet("menuHidden", emptySet())?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet("menuHidden", v).apply()
    /** The ids in display order, comma-separated. */
    var menuOrder: List<String>
        get() = (sp.getString("menuOrder", "") ?: "").split(',').filter { it.isNotBlank() }
        set(v) = sp.edit().putString("menuOrder", v.joinToString(",")).apply()

    /** Screen on app start; default "home". */
    var startScreen: String
        get() = sp.getString("startScreen", "home") ?: "home"
        set(v) = sp.edit().putString("startScreen", v).apply()
    /** The last screen used. */
    var lastScreen: String?
        get() = sp.getString("lastScreen", null)
        set(v) = sp.edit().putString("lastScreen", v).apply()

    // ── Accessibility (Settings) ──
    /** Text scale factor, 1.0 = normal. */
    var textScale: Float
        get() = sp.getFloat("textScale", 1.0f)
        set(v) = sp.edit().putFloat("textScale", v).apply()
    var highContrast: Boolean
        get() = sp.getBoolean("highContrast", false)
        set(v) = sp.edit().putBoolean("highContrast", v).apply()
    /** Accent colour — ARGB, default the app's green. */
    var accent: Long
        get() = sp.getLong("accent", 0xFF44C470L)
        set(v) = sp.edit().putLong("accent", v).apply()
    /** Guide density; default "normal". */
    var guideRows: String
        get() = sp.getString("guideRows", "normal") ?: "normal"
        set(v) = sp.edit().putString("guideRows", v).apply()
    /** What OK on a channel does; default "play". */
    var okAction: String
        get() = sp.getString("okAction", "play") ?: "play"
        set(v) = sp.edit().putString("okAction", v).apply()

    // ── Kids Mode ──
    var kidsMode: Boolean
        get() = sp.getBoolean("kidsMode", false)
        set(v) = sp.edit().putBoolean("kidsMode", v).apply()
    /** Ids marked for kids, per kind and subscription; null = nothing stored. */
    fun kids(kind: String, subId: String): Set<String>? = sp.getStringSet("kids${kind}_$subId", null)?.toSet()
    /**
     * The key has no separator between "kids" and kind. For example, kind "live" and sub
     * "ab12cd34" give "kidslive_ab12cd34". Storing an empty set makes kids() return an empty set,
     * not null.
     */
    fun setKids(kind: String, subId: String, ids: Set<String>) =
        sp.edit().putStringSet("kids${kind}_$subId", ids).apply()
    /** Kids bedtime (−1 = off). */
    var kidsBedtime: Int
        get() = sp.getInt("kidsBedtime", -1)
        set(v) = sp.edit().putInt("kidsBedtime", v).apply()

    /** Daily kids time limit (0 = off). */
    var kidsLimit: Int
        get() = sp.getInt("kidsLimit", 0)
        set(v) = sp.edit().putInt("kidsLimit", v).apply()

    /** Kids mode's home menu: simple (default) or the full selection. */
    var kidsSimpleHome: Boolean
        get() = sp.getBoolean("kidsSimpleHome", true)
        set(v) = sp.edit().putBoolean("kidsSimpleHome", v).apply()

    /** Record of the kids time used. */
    var kidsUsed: String
        get() = sp.getString("kidsUsed", "") ?: ""
        set(v) = sp.edit().putString("kidsUsed", v).apply()

    /** Parental PIN; null = none set. */
    var pin: String?
        get() = sp.getString("pin", null)
        set(v) = sp.edit().putString("pin", v).apply()
    /** Locked ids per subscription. */
    fun locked(subId: String): Set<String> = sp.getStringSet("locked_$subId", emptySet())?.toSet() ?: emptySet()
    fun setLocked(subId: String, ids: Set<String>) = sp.edit().putStringSet("locked_$subId", ids).apply()
    /** Lock adult content; off by default. */
    var lockAdult: Boolean
        get() = sp.getBoolean("lockAdult", false)
        set(v) = sp.edit().putBoolean("lockAdult", v).apply()

    /** Clock in the menu chrome; default "off". */
    var clock: String
        get() = sp.getString("clock", "off") ?: "off"
        set(v) = sp.edit().putString("clock", v).apply()

    // ── Offline watching ─────────────────────────────────────────────────────
    /** Where downloads land; null = default location. */
    var downloadFolder: String?
        get() = sp.getString("downloadFolder", null)
        set(v) = sp.edit().putString("downloadFolder", v).apply()

    /** Download only on WiFi; on by default. */
    var downloadWifiOnly: Boolean
        get() = sp.getBoolean("downloadWifiOnly", true)
        set(v) = sp.edit().putBoolean("downloadWifiOnly", v).apply()

    // ── Recording ────────────────────────────────────────────────────────────
    /** Recording; off by default. */
    var recording: Boolean
        get() = sp.getBoolean("recording", false)
        set(v) = sp.edit().putBoolean("recording", v).apply()
    /** Selected recording folder; null = none selected. */
    var recordingDir: String?
        get() = sp.getString("recordingDir", null)
        set(v) = sp.edit().putString("recordingDir", v).apply()

    /** Subtitles: on/off + preferred language. */
    var subtitles: Boolean
        get() = sp.getBoolean("subtitles", false)
        set(v) = sp.edit().putBoolean("subtitles", v).apply()
    /**
     * Assigning null removes the key, so the getter returns null again.
     */
    var subtitleLanguage: String?
        get() = sp.getString("subtitleLanguage", null)
        set(v) = sp.edit().putString("subtitleLanguage", v).apply()

    // ── Categories — user sort order per subscription ─────────────────────────
    /** Ids in user order. */
    fun categoryOrder(subId: String): List<String> =
        (sp.getString("catOrder_$subId", "") ?: "").split('\u0001').filter { it.isNotEmpty() }
    fun setCategoryOrder(subId: String, ids: List<String>) =
        sp.edit().putString("catOrder_$subId", ids.joinToString("\u0001")).apply()

    /** Use backup streams; on by default. */
    var useBackups: Boolean
        get() = sp.getBoolean("useBackups", true)
        set(v) = sp.edit().putBoolean("useBackups", v).apply()
    /** Preview; on by default. */
    var preview: Boolean
        get() = sp.getBoolean("preview", true)
        set(v) = sp.edit().putBoolean("preview", v).apply()
    /** Keep the display at 50 Hz; off by default. */
    var stay50Hz: Boolean
        get() = sp.getBoolean("stay50Hz", false)
        set(v) = sp.edit().putBoolean("stay50Hz", v).apply()
    /** Decorative animations. Without a stored choice they are on only if subscriptions exist. */
    var animations: Boolean
        get() = if (sp.contains("animations")) sp.getBoolean("animations", false)
                else sp.contains("subscriptions")       // existing users keep it on
        set(v) = sp.edit().putBoolean("animations", v).apply()
    /** Live rewind; on by default. */
    var liveRewind: Boolean
        get() = sp.getBoolean("liveRewind", true)
        set(v) = sp.edit().putBoolean("liveRewind", v).apply()

    /**
     * The stored key is "activeSubscription", not the property name. Null removes it, and active
     * then falls back to the first subscription.
     */
    var activeId: String?
        get() = sp.getString("activeSubscription", null)
        set(v) = sp.edit().putString("activeSubscription", v).apply()

    /** Active subscription = the one activeId, otherwise the first one. */
    val active: Subscription?
        get() = subscriptions.let { list -> list.firstOrNull { it.id == activeId } ?: list.firstOrNull() }

    // ── Hidden categories and favourites — PER SUBSCRIPTION ──

    fun hiddenCategories(subId: String): Set<String> =
        sp.getStringSet("hidden_$subId", emptySet())?.toSet() ?: emptySet()
    /**
     * Per-subscription keys take the form "hidden_<subId>".
     */
    fun setHiddenCategories(subId: String, value: Set<String>) =
        sp.edit().putStringSet("hidden_$subId", value).apply()

    /**
     * The migration writes old favourites to this same key pattern.
     */
    fun favourites(subId: String): Set<String> =
        sp.getStringSet("favourites_$subId", emptySet())?.toSet() ?: emptySet()
    fun setFavourites(subId: String, value: Set<String>) =
        sp.edit().putStringSet("favourites_$subId", value).apply()

    /** One-time migration of any single old login into the subscription list. */
    private fun migrateSingleLogin() {
        // The old "server" key is the only trigger. It is removed below, so later constructions
        // return here.
        val server = sp.getString("server", null) ?: return
        // Same format as newId(): the first 8 hex characters of a random UUID, e.g. "3f2a9c1e".
        val id = UUID.randomUUID().toString().take(8)
        val sub = Subscription(
            id = id, name = "Subscription 1", server = server,
            username = sp.getString("username", "") ?: "",
            password = sp.getString("password", "") ?: "",
            streamFormat = sp.getString("streamFormat", "ts") ?: "ts",
        )
        // Old favourites are read before the edit below removes them.
        val oldFav = sp.getStringSet("favourites", emptySet())?.toSet() ?: emptySet()
        // apply() updates the in-memory map immediately, so the subscriptions read below already
        // sees the old keys gone.
        sp.edit()
            .remove("server").remove("username").remove("password")
            .remove("streamFormat").remove("favourites")
            .putStringSet("favourites_$id", oldFav)
            .apply()
        // Appends to any existing list instead of replacing it.
        subscriptions = subscriptions + sub
        // The migrated login becomes the active subscription.
        activeId = id
    }

    /**
     * Returns null for a missing key, JSON null, or a nested object or array. Numbers and booleans
     * come back as their text.
     */
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull

    companion object {
        /**
         * 8 hex characters give 32 random bits. A duplicate id is not checked for.
         */
        fun newId() = UUID.randomUUID().toString().take(8)
    }
}
