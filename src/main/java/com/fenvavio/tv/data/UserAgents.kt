package com.fenvavio.tv.data

/** User-agent presets and the user-agent currently in use. */
object UserAgents {
    data class Preset(val label: String, val value: String)

    const val DEFAULT = "Dalvik/2.1.0 (Linux; U; Android 9; AFTKA Build/PS7633)"

    val presets = listOf(
        Preset("Android device", DEFAULT),
        Preset("VLC", "VLC/3.0.21 LibVLC/3.0.21"),
        Preset("Web browser", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"),
        Preset("Media player", "Lavf/60.16.100"),
        Preset("ShedTV", "ShedTV/0.1 (Android TV)"),
    )

    /** The user-agent currently in use; volatile so every thread sees the latest value. */
    @Volatile
    var current: String = DEFAULT

    /**
     * Exact, case-sensitive match against preset values. Any other string, including an edited
     * preset, shows as "Custom".
     */
    fun labelFor(value: String): String =
        presets.firstOrNull { it.value == value }?.label ?: "Custom"
}
