/*
 * Wraps a watch entry into a no-argument callback that passes it to vm.resume.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.WatchEntry

internal class HomeScreenResumeAction(private val vm: AppViewModel, private val e: WatchEntry) :
    () -> Unit { override fun invoke() { vm.resume(e) } }
