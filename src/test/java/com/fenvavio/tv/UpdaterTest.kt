/*
 * Drives the real Updater against an UpdateFeed started for each test. A check reports the feed's
 * newer build. Install then either downloads the APK and commits it to the package installer or,
 * without install permission, sends the user to the system switch. The updater's scope runs on
 * Dispatchers.Main, which under Robolectric is the main looper, so every wait goes through
 * waitFor, which idles that looper.
 */
package com.fenvavio.tv

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.update.UpdateFeed

/** The updater against the stand-in feed on the manifest's update site (https://127.0.0.1:47443). */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private lateinit var feed: UpdateFeed
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Where install writes the downloaded APK; the tests check its size and whether it exists.
     */
    private val apk get() = File(File(app.cacheDir, "update"), "shedtv.apk")

    @Before fun start() { feed = UpdateFeed().start() }

    @After fun stop() = feed.stop()

    /**
     * Starts a non-silent check and returns only once latestBuild is known and busy has cleared,
     * so each test begins from a finished check.
     */
    private fun checked(): Updater = Updater(app, CoroutineScope(Dispatchers.Main)).also { u ->
        u.check(silent = false)
        waitFor { u.latestBuild != null && !u.busy }
    }

    @Test fun newerBuildIsDownloadedAndCommittedToThePackageInstaller() {
        val u = checked()
        assertEquals(feed.versionCode, u.latestBuild)
        assertTrue(u.available)
        assertEquals("Build ${feed.versionCode} is available (you have build 1).", u.status)

        // Granted here so install takes the download path; the second test leaves it unset.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        u.install()
        // The committed session's status intent comes back through InstallResultReceiver; Robolectric's
        // installer sends it without a status, which the receiver reports as a plain failure.
        waitFor { u.status == "Install failed." }
        assertTrue(apk.length() >= 1_000_000)
        // Exactly one session, for the app's own package, so the download was committed once.
        assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)

        // The system installer's answer reaches the status line the same way.
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        waitFor { u.status == "Updated. Reopen ShedTV if it didn't restart by itself." }
    }

    @Test fun withoutInstallPermissionInstallOpensTheSwitchAndDownloadsNothing() {
        val u = checked()
        // Removes any APK already in the cache, so the last assertion shows this install wrote
        // nothing.
        apk.delete()
        u.install()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertTrue(u.status!!.startsWith("One-time step"))
        assertFalse(u.busy)
        assertFalse(apk.exists())
    }
}
