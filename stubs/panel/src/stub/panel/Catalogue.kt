// Stand-in for an Xtream-codes IPTV panel, not the real service: the catalogue it serves,
// read from the classpath resource /panel/catalogue.json.
package stub.panel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class Account(
    val username: String,
    val password: String,
    val status: String,
    val createdAt: String,
    val expDate: String,
    val maxConnections: String,
    val timezone: String,
)

class Category(val id: String, val name: String)

/** One slot of a guide's repeating pattern; [fixture] names a team list instead of a title. */
class Slot(val title: String?, val fixture: String?, val desc: String, val minutes: Int)

class LiveChannel(
    val id: Int,
    val num: Int,
    val name: String,
    val category: String,
    val epg: String,
    val icon: String,
    val archiveDays: Int,
)

class Film(val id: Int, val fields: JsonObject) {
    val name: String get() = fields.s("name")
    val category: String get() = fields.s("category")
    val ext: String get() = fields.s("ext")
}

class SeriesEpisode(val id: String, val season: Int, val fields: JsonObject) {
    val ext: String get() = fields.opt("ext") ?: "ts"
}

class Show(val id: Int, val fields: JsonObject, val episodes: List<SeriesEpisode>) {
    val category: String get() = fields.s("category")
}

class Catalogue(
    val account: Account,
    val teams: Map<String, List<String>>,
    val guides: Map<String, List<Slot>>,
    val liveCategories: List<Category>,
    val channels: List<LiveChannel>,
    val vodCategories: List<Category>,
    val films: List<Film>,
    val seriesCategories: List<Category>,
    val series: List<Show>,
) {
    fun channel(id: String?): LiveChannel? = channels.firstOrNull { it.id.toString() == id }
    fun film(id: String?): Film? = films.firstOrNull { it.id.toString() == id }
    fun show(id: String?): Show? = series.firstOrNull { it.id.toString() == id }
    fun episode(id: String?): SeriesEpisode? = series.flatMap { it.episodes }.firstOrNull { it.id == id }

    companion object {
        fun load(resource: String = "/panel/catalogue.json"): Catalogue {
            val text = Catalogue::class.java.getResourceAsStream(resource)?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("missing resource $resource")
            val root = Json.parseToJsonElement(text).jsonObject
            val acc = root.getValue("account").jsonObject
            fun categories(key: String) = root.getValue(key).jsonArray.map {
                Category(it.jsonObject.s("id"), it.jsonObject.s("name"))
            }
            return Catalogue(
                account = Account(
                    acc.s("username"), acc.s("password"), acc.s("status"), acc.s("created_at"),
                    acc.s("exp_date"), acc.s("max_connections"), acc.s("timezone"),
                ),
                teams = root.getValue("teams").jsonObject.mapValues { (_, v) -> v.jsonArray.map { (it as JsonPrimitive).content } },
                guides = root.getValue("guides").jsonObject.mapValues { (_, v) ->
                    v.jsonArray.map {
                        val o = it.jsonObject
                        Slot(o.opt("title"), o.opt("fixture"), o.s("desc"), o.i("minutes"))
                    }
                },
                liveCategories = categories("live_categories"),
                channels = root.getValue("channels").jsonArray.map {
                    val o = it.jsonObject
                    LiveChannel(o.i("id"), o.i("num"), o.s("name"), o.s("category"), o.s("epg"), o.s("icon"), o.i("archive_days"))
                },
                vodCategories = categories("vod_categories"),
                films = root.getValue("films").jsonArray.map { Film(it.jsonObject.i("id"), it.jsonObject) },
                seriesCategories = categories("series_categories"),
                series = root.getValue("series").jsonArray.map { el ->
                    val o = el.jsonObject
                    val episodes = (o["seasons"] as JsonArray).flatMap { s ->
                        val season = s.jsonObject.i("season")
                        s.jsonObject.getValue("episodes").jsonArray.map { e ->
                            SeriesEpisode(e.jsonObject.s("id"), season, e.jsonObject)
                        }
                    }
                    Show(o.i("id"), o, episodes)
                },
            )
        }
    }
}

internal fun JsonObject.opt(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.s(key: String): String = opt(key) ?: ""
internal fun JsonObject.i(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0
