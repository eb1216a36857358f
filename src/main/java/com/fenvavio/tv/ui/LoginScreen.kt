/*
 * Draws the sign-in screen, which collects a subscription name and either an Xtream server,
 * username and password or a playlist address with an optional guide address. It also draws a
 * loading screen and the brand wordmark that both screens share. LoginScreen keeps all form values
 * in saveable state, seeded from savedSubscription, and renders each input through Field. The Done
 * key on the last field and the Sign in button both call submit, which checks the active mode's
 * required fields before calling onSubmit. The optional callbacks decide whether Back handling and
 * the Cancel, skip and receive buttons appear at all.
 */
package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.fenvavio.tv.data.Credentials
import com.fenvavio.tv.data.Subscription

/**
 * Sign-in form with two modes on one screen: Xtream Codes
 * (server/user/pass) and a bare M3U playlist URL.
 */
@Composable
fun LoginScreen(
    savedSubscription: Subscription? = null,
    error: String? = null,
    title: String,
    onCancel: (() -> Unit)? = null,
    onSubmit: (String, Credentials) -> Unit,
    onSkip: (() -> Unit)? = null,
    onReceive: (() -> Unit)? = null,
) {
    // Pre-filled when editing an existing subscription; empty when adding new.
    var name by rememberSaveable {
        // rememberSaveable reads the initial value only on first composition, so a different
        // savedSubscription passed later does not refill the fields, while typed values survive
        // configuration changes.
        mutableStateOf(savedSubscription?.name ?: "")
    }
    // host is shared by both modes: it is the server address in Xtream mode and the playlist
    // address in playlist mode, so switching modes keeps whatever was typed.
    var host by rememberSaveable {
        mutableStateOf(savedSubscription?.server ?: "")
    }
    var user by rememberSaveable {
        mutableStateOf(savedSubscription?.username ?: "")
    }
    // The password is kept exactly as typed; submit trims every other field but passes this one
    // untrimmed.
    var pass by rememberSaveable {
        mutableStateOf(savedSubscription?.password ?: "")
    }
    var playlist by rememberSaveable {
        // With no saved subscription the form starts in Xtream mode.
        mutableStateOf(savedSubscription?.playlist ?: false)
    }
    var epg by rememberSaveable {
        // Only the playlist branch of submit reads epg; Xtream submissions ignore it.
        mutableStateOf(savedSubscription?.epgUrl ?: "")
    }

    // When the screen can be cancelled, Back cancels it.
    if (onCancel != null) {
        // Registered only when cancelling is allowed; otherwise Back goes to whatever handler sits
        // outside this screen.
        BackHandler { onCancel() }
    }

    val focus = LocalFocusManager.current
    // Park initial focus on the name field.
    val initialFocus = remember { FocusRequester() }
    // Keyed on Unit, so this runs once when the screen enters composition; runCatching swallows
    // the exception requestFocus throws if the name field's requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { initialFocus.requestFocus() } }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.background)
            .padding(horizontal = 64.dp, vertical = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left: brand block.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ShedMark(84.dp)
            ShedTvWordmark(40)
            Text(
                title,
                color = Palette.accent,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Recomposes with the mode buttons, so the hint always matches the fields shown.
            Text(
                if (playlist) "Enter the address of an M3U playlist."
                else "Enter your provider's Xtream Codes details.",
                color = Palette.textSoft,
                fontSize = 18.sp,
            )
            Text(
                "Your details are stored only on this device.",
                color = Palette.textMuted,
                fontSize = 14.sp,
            )
        }

        // Right: the form column.
        Column(
            Modifier.width(440.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Used as the Next action, which walks focus down the column through the fields and
            // mode buttons.
            val next: () -> Unit = { focus.moveFocus(FocusDirection.Down) }
            // The lambda is rebuilt on each recomposition, and each keystroke recomposes, so it
            // always submits the latest values.
            val go: () -> Unit = {
                submit(onSubmit, playlist, host, name, epg, user, pass)
            }

            // The only field bound to initialFocus, which is why focus starts here.
            Field("Name (e.g. Main sub, Backup sub)", name, { name = it }, Modifier.focusRequester(initialFocus), KeyboardType.Text, onDone = next)

            // Source mode chooser.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Switching mode clears nothing; the bullet and bold weight only mark which mode
                // is active.
                Button(onClick = { playlist = false }) {
                    Text(
                        (if (!playlist) "● " else "") + "Xtream login",
                        fontSize = 15.sp,
                        fontWeight = if (!playlist) FontWeight.Bold
                        else FontWeight.Normal,
                    )
                }
                Button(onClick = { playlist = true }) {
                    Text(
                        (if (playlist) "● " else "") + "M3U playlist",
                        fontSize = 15.sp,
                        fontWeight = if (playlist) FontWeight.Bold
                        else FontWeight.Normal,
                    )
                }
            }

            // Only the active mode's fields are composed; hidden user and pass values stay in
            // state but are not submitted in playlist mode.
            if (playlist) {
                Field("Playlist address (http://… .m3u)", host, { host = it }, Modifier, KeyboardType.Uri, onDone = next)
                // ImeAction.Done on this last field makes the keyboard action submit instead of
                // moving focus.
                Field("TV guide address (optional, XMLTV)", epg, { epg = it }, Modifier, KeyboardType.Uri, imeAction = ImeAction.Done, onDone = go)
                // Fill the form with a demo playlist that needs no credentials.
                Button(onClick = {
                    name = name.ifBlank { "ShedTV demo" }
                    host = "https://playlist-host.example/demo.m3u"
                    epg = ""
                }) { Text("Try demo playlist (no sign-up)", fontSize = 15.sp) }
            } else {
                Field("Server address", host, { host = it }, Modifier, KeyboardType.Uri, onDone = next)
                Field("Username", user, { user = it }, Modifier, KeyboardType.Text, onDone = next)
                // Last Xtream field, so its Done key submits like the Sign in button.
                Field("Password", pass, { pass = it }, Modifier, KeyboardType.Password, isPassword = true, imeAction = ImeAction.Done, onDone = go)
            }

            // The screen never sets its own error, so a failed validation in submit shows nothing;
            // only a caller-supplied message appears here.
            if (error != null) {
                Text(error, color = Palette.live, fontSize = 15.sp)
            }

            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Shares go with the Done key, so clicking and pressing Done validate identically.
                Button(onClick = go) {
                    Text(
                        "Sign in",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Shown under the same condition as the BackHandler, so Back and Cancel always do
                // the same thing.
                if (onCancel != null) {
                    Button(onClick = onCancel) {
                        Text("Cancel", fontSize = 17.sp)
                    }
                }
            }
            // Offered only when the caller supplies a skip action.
            if (onSkip != null) {
                Button(onClick = onSkip) {
                    Text("Use the built-in subscription", fontSize = 15.sp)
                }
            }
            // Another device or a phone can hand this one its setup instead of typing it here.
            if (onReceive != null) {
                // Appears only when the caller can handle receiving setup from another device.
                Button(onClick = onReceive) {
                    Text("Set up from my phone or another ShedTV", fontSize = 15.sp)
                }
            }
        }
    }
}

/** Validate the active form mode's fields, then hand the credentials off. */
private fun submit(
    onSubmit: (String, Credentials) -> Unit,
    playlist: Boolean,
    host: String,
    name: String,
    epg: String,
    user: String,
    pass: String,
) {
    // Nothing is called when required fields are blank. For example, a host of "  abc  " is sent
    // as "abc", and a host of "   " stops here.
    if (playlist) {
        // The playlist form passes empty strings as the second and third arguments and true as the
        // fourth; the name may be blank and is only trimmed.
        if (host.isNotBlank()) onSubmit(name.trim(), Credentials(host.trim(), "", "", true, epg.trim()))
    } else {
        // All three Xtream values are required. A password of "   " is rejected, but " pw " passes
        // and is sent with its spaces.
        if (host.isNotBlank() && user.isNotBlank() && pass.isNotBlank()) {
            onSubmit(name.trim(), Credentials(host.trim(), user.trim(), pass))
        }
    }
}

/**
 * Every field has the same fixed width as the form column and is single-line; the caller's
 * modifier comes first, so its focusRequester stays attached.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    keyboardType: KeyboardType,
    isPassword: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit,
) {
    // PasswordVisualTransformation only masks the display; value and onValueChange still carry the
    // plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.width(440.dp),
        label = { androidx.compose.material3.Text(label) },
        visualTransformation = if (isPassword) PasswordVisualTransformation()
        else VisualTransformation.None,
        // Autocorrect off so typed credentials go in exactly as entered.
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = keyboardType,
            imeAction = imeAction,
        ),
        // The IME action runs onDone, whether the key shows Next or Done.
        keyboardActions = KeyboardActions(onDone = { onDone() }, onNext = { onDone() }),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Palette.text,
            unfocusedTextColor = Palette.text,
            focusedContainerColor = Palette.card,
            unfocusedContainerColor = Palette.card,
            cursorColor = Palette.accent,
            focusedBorderColor = Palette.accent,
            unfocusedBorderColor = Palette.textMuted,
            focusedLabelColor = Palette.accent,
            unfocusedLabelColor = Palette.textMuted,
        ),
    )
}

/** Brand loading screen with a status message. */
@Composable
fun LoadingScreen(message: String) {
    // Centres the brand mark and wordmark above the caller's message on the background colour.
    Box(
        Modifier
            .fillMaxSize()
            .background(Palette.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ShedMark(72.dp)
            ShedTvWordmark(32)
            Text(message, color = Palette.textMuted, fontSize = 18.sp)
        }
    }
}

/** "ShedTV" wordmark, with "TV" in the accent colour. */
@Composable
fun ShedTvWordmark(size: Int) {
    // Both parts use the same size, taken as sp, so the two words line up as one word.
    Row(verticalAlignment = Alignment.Top) {
        Text(
            "Shed",
            color = Palette.text,
            fontSize = size.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            "TV",
            color = Palette.accent,
            fontSize = size.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
