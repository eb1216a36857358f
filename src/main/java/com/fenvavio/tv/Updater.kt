/*
 * Checks for a newer build of the running app and installs it without a store. check() first asks
 * the configured site's version.json and, if that is unset or fails, the latest GitHub release of
 * repo; it stores the build number and download URLs. install() needs those URLs: it downloads the
 * APK into the cache, verifies the package name and build, and commits it through a
 * PackageInstaller session. latestBuild, status and busy are Compose state read by the UI, and
 * busy keeps check and install from overlapping. The session outcome arrives later through the
 * companion's report, which updates the most recently constructed Updater on the main thread.
 */
package com.fenvavio.tv

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.fenvavio.tv.data.USER_AGENT
import com.fenvavio.tv.data.XtreamClient
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Request

/**
 * In-app updates without a store: fetch version.json from the site, download
 * the APK and install it through PackageInstaller. Falls back to the GitHub
 * release assets if the site check fails.
 */
class Updater(private val app: Application, private val scope: CoroutineScope) {

    /**
     * Null until a check succeeds; a later failed check leaves the last found value in place.
     */
    var latestBuild by mutableStateOf<Int?>(null)
        private set
    /**
     * User-facing message; the internal setter lets other code in the module write it besides
     * report.
     */
    var status by mutableStateOf<String?>(null)
        internal set
    /**
     * True while a check or an install coroutine runs; check and install both return early while
     * it is set.
     */
    var busy by mutableStateOf(false)
        private set

    val currentBuild: Int
    val versionName: String
    /**
     * Owner/name slug inserted into the GitHub API path.
     */
    private val repo: String
    /**
     * Null disables the site channel, so fetchLatest goes straight to GitHub.
     */
    private val site: String?
    private var apkUrl: String? = null
    /**
     * Only the GitHub channel fills this; when present, download fetches the asset through the API
     * instead of apkUrl.
     */
    private var assetApiUrl: String? = null

    init {
        // Registers this instance for report; a later Updater replaces it.
        current = this
        val info = runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }.getOrNull()
        // 0 when package info can't be read, which makes any found build count as newer.
        currentBuild = info?.versionCode ?: 0
        versionName = info?.versionName ?: "?"
        // Metadata without a slash falls back to the built-in repository slug.
        repo = runCatching {
            app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString("updateRepo")
        }.getOrNull()?.takeIf { it.contains('/') } ?: "ShedTV/shedtv"
        // Only https values are accepted; anything else leaves site null.
        site = runCatching {
            app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString("updateSite")
        }.getOrNull()?.takeIf { it.startsWith("https://") }
    }

    /**
     * A null latestBuild counts as 0, so nothing is available before a successful check; e.g.
     * latest 42 against current 40 gives true.
     */
    val available: Boolean get() = (latestBuild ?: 0) > currentBuild

    /** Check once; [silent] keeps it quiet unless a newer build is found. */
    fun check(silent: Boolean) {
        if (busy) return
        scope.launch {
            busy = true
            if (!silent) status = "Checking for updates…"
            try {
                // Network work runs on IO; the state writes after it run back on the scope's
                // dispatcher.
                val (build, url) = withContext(Dispatchers.IO) { fetchLatest() }
                latestBuild = build
                apkUrl = url.first
                assetApiUrl = url.second
                // A silent check that finds no newer build keeps whatever message was already
                // shown.
                status = if (build > currentBuild)
                    "Build $build is available (you have build $currentBuild)."
                else if (silent) status
                else "You're up to date (build $currentBuild)."
            } catch (e: Exception) {
                // Silent failures leave status untouched, so background checks show no errors.
                if (!silent) {
                    status = "Couldn't check for updates (${e.message}). " +
                        "A new build may be publishing; try again in a minute."
                }
            }
            // Reached after success and after a handled failure alike, since the catch doesn't
            // rethrow.
            busy = false
        }
    }

    /**
     * Returns build number to (direct APK URL to optional API asset URL). Any failure of the site
     * channel, including a malformed reply, is swallowed and GitHub is tried; the return inside
     * onSuccess leaves fetchLatest directly.
     */
    private fun fetchLatest(): Pair<Int, Pair<String, String?>> {
        // Primary channel: the updates page on the configured site.
        if (site != null) kotlin.runCatching { fromSite(site) }.onSuccess { return it }
        // Fallback: GitHub release assets.
        return fromGitHub()
    }

    private fun fromSite(site: String): Pair<Int, Pair<String, String?>> {
        // The timestamp query parameter keeps caches from serving an older version.json.
        val reqSite = Request.Builder()
            .url("$site/version.json?t=${System.currentTimeMillis()}")
            .header("User-Agent",
                USER_AGENT)
            .build()
        val body = XtreamClient.http.newCall(reqSite).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.body?.string().orEmpty()
        }
        // Each missing or malformed field becomes an IOException, which makes fetchLatest fall
        // back to GitHub.
        val obj = Json.parseToJsonElement(body) as? JsonObject
            ?: throw IOException("unexpected reply")
        // The value may be a JSON string or number; its text content is parsed as an Int.
        val build = (obj["versionCode"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
            ?: throw IOException("no build number")
        val apk = (obj["apk"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.startsWith("https://") }
            ?: throw IOException("no download")
        // No API URL here, so download fetches the apk URL directly.
        return build to (apk to null)
    }

    private fun fromGitHub(): Pair<Int, Pair<String, String?>> {
        val reqGh = Request.Builder()
            .url("https://api.github.com/repos/$repo/releases/latest")
            .header("User-Agent",
                USER_AGENT)
            .header("Accept", "application/vnd.github+json").build()
        val releaseJson = XtreamClient.http.newCall(reqGh).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.body?.string()
        }.orEmpty()
        val rel = Json.parseToJsonElement(releaseJson) as? JsonObject
            ?: throw IOException("unexpected reply")
        // The build number comes from the release name: a name containing "build 57" yields 57,
        // and a name without that pattern fails the check.
        val build = Regex("build (\\d+)").find(
            (rel["name"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        )?.groupValues?.get(1)?.toIntOrNull() ?: throw IOException("no build number")
        // The first asset whose download URL ends in .apk wins; that filter is what makes the
        // plain cast below it hold.
        val asset = (rel["assets"] as? JsonArray)?.filterIsInstance<JsonObject>()
            ?.firstOrNull { (it["browser_download_url"] as? JsonPrimitive)
                ?.contentOrNull?.endsWith(".apk") == true }
            ?: throw IOException("no download in the release")
        return build to (
            (asset["browser_download_url"] as JsonPrimitive).content to
            (asset["url"] as? JsonPrimitive)?.contentOrNull
        )
    }

    /**
     * Below Android 8 no per-app permission is needed to install unknown apps.
     */
    val canInstall: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            app.packageManager.canRequestPackageInstalls()

    /** Download the update and hand it to the installer. */
    fun install() {
        // Requires a prior successful check that set apkUrl.
        if (apkUrl == null || busy) return
        if (!canInstall) {
            // Android 8+ gate: allow this app to install unknown apps.
            status = "One-time step: turn ShedTV ON on the screen that opens, " +
                "press Back, then press Install again."
            // If the settings screen can't be started, the message is replaced with manual steps.
            val opened = runCatching {
                app.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${app.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.isSuccess
            if (!opened) {
                // Fire TV often has no such screen; that toggle lives in Developer Options.
                status = "One-time step: on the Fire TV go to Settings → My Fire TV → " +
                    "Developer Options → Install unknown apps, turn ShedTV ON, then " +
                    "press Install again."
            }
            // Nothing is downloaded on this press; the user must press Install again after
            // granting.
            return
        }
        scope.launch {
            busy = true
            try {
                val apk = withContext(Dispatchers.IO) { download() }
                // Don't let a bad, junk or outright different package reach the installer.
                val ai = app.packageManager.getPackageArchiveInfo(apk.path, 0)
                    ?: throw IOException("the download isn't a valid app file")
                // The build must exceed currentBuild; e.g. an APK still at the installed build 40
                // is rejected.
                val build = ai.versionCode
                if (ai.packageName != app.packageName)
                    throw IOException("the download is a different app (${ai.packageName})")
                if (build <= currentBuild)
                    throw IOException("the download was build $build, not newer than this one. " +
                        "Try again in a minute")
                status = "Installing build $build…"
                // commit returns before the install finishes; the outcome arrives through
                // InstallResultReceiver and report.
                withContext(Dispatchers.IO) { installWithSession(apk) }
            } catch (e: Exception) {
                status = "Update failed: ${e.message}."
                // If only the system installer failed (not a problem with the file),
                // try the classic installer with the already verified download.
                val apk = File(File(app.cacheDir, "update"), "shedtv.apk")
                // An IOException means the download or its checks failed, so the fallback runs
                // only for other errors, such as from the session, and only if the cached file
                // exists.
                if (e !is IOException && apk.exists()) {
                    runCatching { legacyInstall(apk) }
                }
            }
            // Cleared once the session is committed, before the outcome is known; report clears it
            // again.
            busy = false
        }
    }

    /** Install through PackageInstaller; the result comes back to
     *  [InstallResultReceiver]. */
    private fun installWithSession(apk: File) {
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Restricts the session to this app's own package.
        params.setAppPackageName(app.packageName)
        val sessionId = installer.createSession(params)
        // The session is closed by use after commit, which hands it to the system.
        installer.openSession(sessionId).use { session ->
            // A failed write abandons the session, so no half-written one is left behind.
            runCatching { session.openWrite("shedtv.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            } }.onFailure { session.abandon(); throw it }
            // Mutable on Android 12 and later so the installer can add its status extras to the
            // broadcast; sessionId as request code keeps PendingIntents of different sessions
            // apart.
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flags = flags or PendingIntent.FLAG_MUTABLE
            val intent = PendingIntent.getBroadcast(
                app, sessionId, Intent(app, InstallResultReceiver::class.java), flags)
            session.commit(intent.intentSender)
        }
    }

    /** Fallback: the classic system installer dialog. */
    private fun legacyInstall(apk: File) {
        // The authority must match a FileProvider declared as <package>.files; the read grant lets
        // the installer open the cached file.
        val uri = FileProvider.getUriForFile(
            app, "${app.packageName}.files", apk)
        app.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    private suspend fun download(): File {
        // Same fixed path that install's fallback looks for.
        val dir = File(app.cacheDir, "update").apply { mkdirs() }
        val out = File(dir, "shedtv.apk")
        // Removes any earlier download so a partial file is never reused.
        out.delete()
        // GitHub assets come through the API (octet-stream); otherwise the
        // APK URL is fetched directly.
        val req = assetApiUrl?.let {
            // The API asset URL takes precedence; otherwise apkUrl, non-null because of install's
            // guard, gets a cache-busting timestamp.
            Request.Builder().url(it)
                .header("User-Agent",
                    USER_AGENT)
                .header("Accept", "application/octet-stream").build()
        } ?: Request.Builder().url("${apkUrl!!}?t=${System.currentTimeMillis()}")
            .header("User-Agent",
                USER_AGENT)
            .build()
        XtreamClient.http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            val body = r.body ?: throw IOException("empty download")
            // -1 when the server sends no length.
            val total = body.contentLength()
            var done = 0L
            out.outputStream().use { sink ->
                val input = body.byteStream()
                val buf = ByteArray(65536)
                // -2 is no percent, so the first read always shows the status.
                var lastPct = -2
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    done += n
                    // E.g. total 2,000,000 and done 500,000 give 25; an unknown length gives -1
                    // each time, so the plain message is posted once.
                    val pct = if (total > 0) (done * 100 / total).toInt() else -1
                    // Posting only on a changed percent limits main-thread hops to about 101 per
                    // download.
                    if (pct != lastPct) {
                        lastPct = pct
                        withContext(Dispatchers.Main) {
                            status = if (pct >= 0) "Downloading update… $pct%"
                                     else "Downloading update…"
                        }
                    }
                }
            }
        }
        // Files under this size are treated as truncated.
        if (out.length() < 1_000_000) throw IOException("download was incomplete")
        return out
    }

    companion object {
        /** Set when constructed; used by [report] to deliver the install outcome. */
        @Volatile private var current: Updater? = null

        /**
         * Delivers the install outcome; does nothing if no Updater has been built, and posts to
         * the main looper so the state is written on the main thread.
         */
        fun report(message: String) {
            val u = current ?: return
            Handler(Looper.getMainLooper()).post {
                u.status = message
                u.busy = false
            }
        }
    }
}
