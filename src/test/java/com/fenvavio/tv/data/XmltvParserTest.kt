/*
 * Feeds a small XMLTV guide to XmltvParser.parse with the channel set {"a"}, a window from 3 h
 * before now to 7 days after, and full listings only up to 36 h. The expected titles show what is
 * dropped: other channels, programmes outside the window, a programme overlapping the one before
 * it by 10 minutes, and anything past 36 h whose title lacks " v ". A gzipped copy, a cut-off file
 * and a broken file check the reading side.
 */
package com.fenvavio.tv.data

import java.io.File
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmltvParserTest {
    @get:Rule val tmp = TemporaryFolder()

    // 2024-01-01 12:00 UTC; the window is 09:00 .. +7 days, full listings until +36 h.
    private val now = 1_704_110_400_000L
    private val hour = 3_600_000L

    private fun prog(channel: String, start: String, stop: String, title: String) =
        """<programme start="$start +0000" stop="$stop +0000" channel="$channel"><title>$title</title><desc>About $title</desc></programme>"""

    private val guide = """<?xml version="1.0" encoding="UTF-8"?><tv><channel id="a"><display-name>A</display-name></channel>""" +
        prog("A", "20240101060000", "20240101080000", "Too early") +
        prog("a", "20240101110000", "20240101130000", "News") +
        prog("a", "20240101125000", "20240101140000", "Overlaps news") +
        prog("a", "20240101125930", "20240101150000", "Film") +
        prog("b", "20240101120000", "20240101130000", "Other channel") +
        prog("a", "20240103060000", "20240103070000", "Late quiz") +
        prog("a", "20240103080000", "20240103100000", "Leeds v Hull") +
        "</tv>"

    /**
     * The arguments are the file, the wanted channel ids, the window start and end, and the end of
     * full listings, all in epoch milliseconds.
     */
    private fun parse(file: File) = XmltvParser.parse(file, setOf("a"), now - 3 * hour, now + 168 * hour, now + 36 * hour)

    @Test
    fun keepsWindowFixturesBeyond36HoursAndDropsOverlaps() {
        val f = tmp.newFile("guide.xml").apply { writeText(guide) }
        val a = parse(f)["a"]!!
        // Film starts 30 s before News ends and stays, while "Overlaps news" starts 10 minutes
        // early and goes. "Late quiz" starts 42 h after now and goes, while "Leeds v Hull" at 44 h
        // stays.
        assertEquals(listOf("News", "Film", "Leeds v Hull"), a.map { it.title })
        assertEquals("About News", a[0].description)
        // News's start lands exactly one hour before now, so the +0000 offset is honoured.
        assertEquals(now - hour, a[0].start)
        assertEquals(setOf("a"), parse(f).keys)
    }

    @Test
    fun readsGzip() {
        val f = tmp.newFile("guide.xml.gz")
        GZIPOutputStream(f.outputStream()).use { it.write(guide.toByteArray()) }
        assertEquals(listOf("News", "Film", "Leeds v Hull"), parse(f)["a"]!!.map { it.title })
    }

    @Test
    fun truncatedFileKeepsWhatParsed() {
        // Cuts the text a few characters into Film's programme element, so the parse breaks
        // part-way and only News, read before the break, comes back.
        val f = tmp.newFile("guide.xml").apply { writeText(guide.substring(0, guide.indexOf("Film") + 10)) }
        assertEquals(listOf("News"), parse(f)["a"]!!.map { it.title })
    }

    @Test
    fun brokenFileWithNothingParsedThrows() {
        // A file ending mid-attribute with nothing read makes parse fail, while a valid but empty
        // guide gives an empty map.
        val f = tmp.newFile("guide.xml").apply { writeText("<tv><programme start=") }
        assertTrue(runCatching { parse(f) }.isFailure)
        assertTrue(parse(tmp.newFile("empty.xml").apply { writeText("<tv></tv>") }).isEmpty())
    }
}
