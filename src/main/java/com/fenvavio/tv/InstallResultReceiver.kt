/*
 * Receives the system installer's status broadcast and turns each PackageInstaller status into a
 * message for the updater through Updater.report. When the user must confirm, it starts the
 * installer's own prompt intent and reports whether that prompt could be shown.
 */
package com.fenvavio.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Reports the system installer's result back to the updater, so the update card
 * shows what happened.
 */
class InstallResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A broadcast without a status is treated as a failure.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    // The message may be absent; it becomes "" so the messages can embed it.
    val why = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
    when (status) {
      PackageInstaller.STATUS_SUCCESS ->
        Updater.report("Updated. Reopen ShedTV if it didn't restart by itself.")
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        // The installer needs the user to confirm: show its prompt.
        val confirm = if (Build.VERSION.SDK_INT >= 33)
          // The typed getParcelableExtra exists from API 33; older devices use the deprecated
          // untyped form.
          intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        if (confirm != null) {
          // Needed because the prompt is started from a receiver's context, not an activity.
          confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          runCatching { context.startActivity(confirm) }
            .onFailure { Updater.report("Couldn't show the install prompt (${it.message}).") }
            .onSuccess { Updater.report("Confirm the install on the prompt. ShedTV will close and reopen on the new build.") }
        }
      }
      PackageInstaller.STATUS_FAILURE_ABORTED ->
        Updater.report("Install cancelled. Press Install to try again.")
      PackageInstaller.STATUS_FAILURE_BLOCKED ->
        Updater.report("Fire TV blocked the install ($why). Check Install unknown apps is on for ShedTV.")
      PackageInstaller.STATUS_FAILURE_CONFLICT ->
        Updater.report("The update clashes with the installed app ($why). Uninstall ShedTV, then install it again with Downloader.")
      PackageInstaller.STATUS_FAILURE_STORAGE ->
        Updater.report("Not enough free space on the Fire Stick to install the update. Clear some space and try again.")
      PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
        Updater.report("This update isn't compatible with this device ($why).")
      else ->
        Updater.report("Install failed" + if (why.isNotBlank()) " ($why)." else ".")
    }
  }
}
