/*
 * Turns raw channel names into display names, comparison keys and a quality label. Both clean and
 * key start from words, which strips frame-rate markers, drops bracketed groups made only of tags,
 * then splits and removes tag tokens.
 */
package com.fenvavio.tv.data

object ChannelNames {
    private val tags = setOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", ""
    )
    private val separators = Regex("")
    private val bracketed = Regex("")
    private val nonWord = Regex("")
    /**
     * Replacement "$1 " keeps the preceding boundary character, so "Sport 50 FPS" becomes "Sport
     * " before splitting.
     */
    private val frameRate = Regex("""(?i)(^|[^A-Z0-9])(25|50|60)\s*FPS""")

    private fun words(name: String): List<String> {
        val sanitized = name
            .replace(frameRate, "$1 ")
            .replace(bracketed) { m ->
                val parts = m.value.uppercase().trim(*charArrayOf()).split(separators)
                // A group is removed only if it yields at least one part and every part is blank
                // or a tag; otherwise it stays verbatim.
                if (parts.isNotEmpty() && parts.all { it.isBlank() || it in tags }) " " else m.value
            }
        return sanitized.split(separators).filter { it.isNotBlank() && it.uppercase().trim(*charArrayOf()) !in tags }
    }

    fun clean(name: String): String =
        words(name).joinToString(" ").trim(*charArrayOf()).ifBlank { name.trim() }

    fun key(name: String): String =
        words(name).joinToString(" ")
            .uppercase()
            .replace(nonWord, "")
            .replace(Regex(" +"), " ")
            .trim()

    fun quality(name: String): String {
        val u = name.uppercase()
        // Branches are checked in order, so the first match wins.
        return when {
            "" in u || "" in u || "" in name -> ""
            "" in u || "1080" in u || "" in name -> ""
            Regex("").containsMatchIn(u) || "" in name -> ""
            Regex("").containsMatchIn(u) -> ""
            else -> ""
        }
    }
}
