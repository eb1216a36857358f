package com.fenvavio.tv.ui

/**
 * Each entry is one settings section with its label, icon glyph and blurb; declaration order fixes
 * each entry's ordinal.
 */
private enum class SettingsTab(val label: String, val icon: String, val blurb: String) {
    Subs("Subscriptions", "⌂", "Your TV services and how ShedTV talks to them"),
    Tv("TV & guide", "▦", "Channel lists, the guide and the preview window"),
    Playback("Playback", "▶", "Rewind, subtitles and picture"),
    Saving("Recording & downloads", "●", "Recordings are live TV you've recorded; downloads are films and episodes saved to watch offline"),
    Menu("Menu & start screen", "☰", "Which sections you see, their order, and where ShedTV opens"),
    Display("Display", "◐", "Text size, contrast, colour, clock and animations"),
    Lock("Parental lock", "🔒", "A PIN for the categories you choose"),
    Kids("Kids mode", "☺", "Only children's channels, films and series, with bedtime and time limits"),
    About("About & updates", "ⓘ", "Version, updates and licences"),
}
