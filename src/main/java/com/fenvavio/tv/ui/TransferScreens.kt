/*
 * Two Compose screens copy a setup from one device to another over the local network.
 * ReceiveSetupScreen makes a code and starts a SetupTransfer.Receiver that lives as long as the
 * screen. It shows the code, plus a QR code for a local URL built from the receiver's port and the
 * code; an incoming setup is imported and the activity is rebuilt. SendSetupScreen runs a
 * SetupTransfer.Finder that replaces the list of found devices, lets the user pick a device and
 * parts, then asks for the code on a PinPad. It launches sendSetup with the screen's MutableState
 * holders so the coroutine can write the outcome back after it suspends. The opt-in covers
 * FlowRow.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.fenvavio.tv.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Credentials
import com.fenvavio.tv.transfer.SetupPart
import com.fenvavio.tv.transfer.SetupTransfer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes MutableState holders rather than plain values so that it reads the current selection when
 * it runs and can update the screen once the network call returns.
 */
private suspend fun sendSetup(
    context: Context,
    parts: MutableState<Set<SetupPart>>,
    target: SetupTransfer.Found,
    code: String,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
) {
    // The payload is built on the caller's dispatcher before switching threads; only the send
    // itself moves to the IO dispatcher.
    val payload = SetupTransfer.export(context, parts.value)
    // A null result means the transfer succeeded; otherwise it is the message to show.
    val err = withContext(Dispatchers.IO) { SetupTransfer.send(target, code, payload) }
    // The busy flag and status are written only after send returns, so the screen keeps showing
    // "Sending…" for the whole transfer.
    busy.value = false
    status.value = err ?: "Done! The other device is setting itself up now."
}

/** Draws a QR code for a string on the device, [size] pixels square. */
@Throws(WriterException::class)
private fun qr(text: String, size: Int = 360): ImageBitmap {
    // A margin hint of 1 keeps a one-module quiet zone instead of the encoder's wider default, so
    // the code fills more of the square.
    val matrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 1)
    )
    val pixels = IntArray(size * size)
    // The pixel array is row-major, so index i maps to x = i % size and y = i / size; with size
    // 360, i = 725 is x = 5, y = 2. Set modules become opaque black and all others opaque white.
    for (i in pixels.indices) {
        pixels[i] = if (matrix.get(i % size, i / size)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // The result is a new ARGB_8888 bitmap. An encoding failure surfaces as WriterException, which
    // ReceiveSetupScreen catches with runCatching.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/**
 * Clearing the view model store first means the recreated activity gets new view model instances
 * instead of the ones held before the import.
 */
private fun restart(activity: ComponentActivity) {
    activity.viewModelStore.clear()
    activity.recreate()
}

/**
 * The new-device side. Shows a setup code (and a QR code for phones) and listens for whatever
 * another ShedTV sends.
 */
@Composable
fun ReceiveSetupScreen(vm: AppViewModel) {
    // The cast assumes the screen is hosted in a ComponentActivity; restart needs one to clear its
    // view models and recreate it.
    val context = LocalContext.current as ComponentActivity
    // The code is remembered, so the receiver, the text on screen and the phone URL all use the
    // same value across recompositions.
    val code = remember { SetupTransfer.newCode() }
    var error by remember { mutableStateOf<String?>(null) }
    // A port of 0 means "not listening yet"; the phone URL and QR code stay hidden until a real
    // port is stored.
    var port by remember { mutableStateOf(0) }
    val focus = remember { FocusRequester() }
    BackHandler(enabled = true) { vm.leaveReceive() }
    // The short delay lets the Cancel tile attach its FocusRequester first. runCatching absorbs
    // the exception requestFocus throws if nothing is attached yet.
    LaunchedEffect(Unit) { delay(100); runCatching { focus.requestFocus() } }

    // Keyed on Unit, so one receiver is created when the screen enters composition and stopped
    // when it leaves.
    DisposableEffect(Unit) {
        // A wrong code shows a message. A setup sent by another device is adopted, then the activity
        // restarts; a subscription typed in on a phone is saved and connected.
        val receiver = SetupTransfer.Receiver(context, code, object : SetupTransfer.Listener {
            override fun onSetup(json: String) {
                SetupTransfer.import(context, json)
                // Importing happens before the restart, so the rebuilt activity starts from the
                // copied setup.
                restart(context)
            }
            override fun onWrongCode(attempts: Int) {
                error = "That code didn't match, or the other device sent the wrong thing."
            }
            override fun onPhoneSubscription(name: String, playlist: Boolean, server: String, username: String, password: String, epg: String) {
                vm.saveSubscription(name, Credentials(server, username, password, playlist, epg))
            }
        })
        // The port is read only after start succeeds; on failure it stays 0, so no URL is offered
        // and the error text is shown instead.
        runCatching { receiver.start(); port = receiver.port }
            .onFailure { error = "Couldn't start listening on this network." }
        onDispose { receiver.stop() }
    }

    // The phone link is only offered once the receiver has a port and the device has a local address.
    val url = remember(port) { SetupTransfer.localAddress(context) }
        ?.takeIf { port > 0 }
        ?.let { ip -> "http://$ip:$port/?k=$code" }
    Column(
        Modifier.fillMaxSize().background(Palette.background).padding(horizontal = 56.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("COPY A SETUP TO THIS DEVICE", color = Palette.text, fontSize = 28.sp,
            fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(36.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("From another ShedTV", color = Palette.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("On the device you already use, go to Settings → Subscriptions → Send my setup, " +
                    "pick this device, and enter this code:", color = Palette.textSoft, fontSize = 15.sp)
                // The code is split into groups of three for reading on a TV, so a six-character
                // code shows as "123 456".
                Text(code.chunked(3).joinToString(" "), color = Palette.text, fontSize = 64.sp,
                    fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 6.sp)
                Spacer(Modifier.height(6.dp))
                Text("Or from your phone", color = Palette.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Scan the code with your phone's camera and type your subscription details there instead " +
                    "of with the remote.", color = Palette.textSoft, fontSize = 15.sp)
                // This is reached when either the receiver has no port yet or the device has no
                // local address.
                if (url == null) {
                    Text("Connect this device to Wi-Fi or a network cable to use your phone.",
                        color = Palette.live, fontSize = 13.sp)
                }
                Spacer(Modifier.height(6.dp))
                Text("Both devices need to be on the same home Wi-Fi. Everything goes directly between " +
                    "them, never over the internet, and the code scrambles it on the way.",
                    color = Palette.textMuted, fontSize = 12.sp)
                // Copying the delegated state into a local allows the null check to smart-cast.
                val msg = error
                if (msg != null) Text(msg, color = Palette.accent, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                FocusTile(onClick = { vm.leaveReceive() }, modifier = Modifier.focusRequester(focus),
                    scale = 1.05f, cornerRadius = 10.dp) { Text("Cancel", color = Palette.text) }
            }
            if (url != null) {
                // The bitmap is remembered per URL, so it is only redrawn when the port or address
                // changes. A failed encode gives null and the image is skipped.
                val image = remember(url) { runCatching { qr(url) }.getOrNull() }
                if (image != null) {
                    Image(
                        bitmap = image, contentDescription = "QR code for phone setup",
                        modifier = Modifier.size(300.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(10.dp)
                    )
                }
            }
        }
    }
}

/**
 * The already-set-up side. Finds new ShedTV devices on the Wi-Fi, lets the user choose the
 * device and what to copy, and sends it with the code shown on the other screen.
 */
@Composable
fun SendSetupScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var found by remember { mutableStateOf<List<SetupTransfer.Found>>(emptyList()) }
    // The selection is compared by equality with entries in found, so a device that is chosen
    // stays chosen while the list is refreshed.
    var chosen by remember { mutableStateOf<SetupTransfer.Found?>(null) }
    // The holders are kept separately from their delegates so sendSetup can be given the states
    // themselves. Every part starts selected.
    val partsState = remember { mutableStateOf(SetupPart.entries.toSet()) }
    var parts by partsState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val resultState = remember { mutableStateOf<String?>(null) }
    var result by resultState
    // While the PinPad is shown, Back closes it instead of leaving the screen.
    var pinShown by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    BackHandler(enabled = true) {
        if (pinShown) pinShown = false else vm.navigate(Screen.Settings)
    }
    // The requester is attached to the "Looking" text while the list is empty and to the first
    // device tile once devices appear, so exactly one node holds it at a time.
    LaunchedEffect(Unit) { delay(100); runCatching { focus.requestFocus() } }
    DisposableEffect(Unit) {
        // Each callback replaces the whole device list.
        val finder = SetupTransfer.Finder(context) { found = it }
        finder.start()
        onDispose { finder.stop() }
    }

    Column(
        Modifier.fillMaxSize().background(Palette.background).verticalScroll(rememberScrollState())
            .padding(horizontal = 56.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("SEND MY SETUP", color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            fontFamily = displayFamily, letterSpacing = 1.sp)
        Text("On the new device, open ShedTV and choose \"Set up from my phone or another ShedTV\" (or " +
            "Settings → Subscriptions → Copy setup from another device). It will appear below.",
            color = Palette.textSoft, fontSize = 15.sp)

        Text("1.  CHOOSE THE NEW DEVICE", color = Palette.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            fontFamily = displayFamily, letterSpacing = 1.sp)
        if (found.isEmpty()) {
            Text("Looking on your Wi-Fi…  Make sure the other device is showing its code and is on the " +
                "same network.", color = Palette.textMuted, fontSize = 14.sp,
                modifier = Modifier.focusRequester(focus))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            found.forEachIndexed { i, d ->
                val on = chosen == d
                FocusTile(onClick = { chosen = d },
                    modifier = if (i == 0) Modifier.focusRequester(focus) else Modifier) {
                    Column {
                        Text(d.name, color = Palette.text,
                            fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
                        Text("receive mode", color = Palette.textMuted, fontSize = 12.sp)
                    }
                }
            }
        }

        Text("2.  CHOOSE WHAT TO COPY", color = Palette.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            fontFamily = displayFamily, letterSpacing = 1.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (p in SetupPart.entries) Chip(p.label, parts.contains(p)) {
                // The set is replaced with a new one rather than mutated, so the state change
                // triggers recomposition of the chips.
                parts = if (parts.contains(p)) parts - p else parts + p
            }
        }
        Text("Copied parts replace what's on the new device. Recordings and downloads stay where they are.",
            color = Palette.textMuted, fontSize = 12.sp)

        Text("3.  SEND", color = Palette.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            fontFamily = displayFamily, letterSpacing = 1.sp)
        Chip(if (sending) "Sending…" else "Enter the code and send") {
            // Checks run in order: device first, then parts. The PinPad opens only when both pass.
            when {
                chosen == null -> result = "Choose the new device first."
                parts.isEmpty() -> result = "Choose at least one thing to copy."
                else -> pinShown = true
            }
        }
        val msg = result
        if (msg != null) Text(msg, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
    if (pinShown) {
        // On a six-digit entry the pad closes, and nothing is sent if no device is chosen.
        // Otherwise the screen shows "Sending…" and sendSetup runs in the composition's scope,
        // which is cancelled if the screen leaves composition.
        PinPad(
            "Enter the code shown on the new device",
            6,
            onCancel = { pinShown = false },
            onDone = { code ->
                pinShown = false
                val target = chosen ?: return@PinPad
                sending = true
                result = "Sending…"
                scope.launch { sendSetup(context, partsState, target, code, sendingState, resultState) }
            }
        )
    }
}
