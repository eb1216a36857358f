package com.fenvavio.tv

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import java.io.File

/**
 * The start as the README gives it, played with the remote: its sign-in steps, then from Home
 * `DPAD_DOWN DPAD_DOWN DPAD_CENTER` opens Live TV, and a word typed into Search lists what matches.
 */
class StartTest : Start() {
    companion object {
        private val out = File("target/start-test")

        @BeforeClass @JvmStatic fun steps() {
            out.deleteRecursively()
            System.setProperty("out", out.path)
            System.setProperty("steps", "text:Stand-in DPAD_DOWN DPAD_DOWN text:http://127.0.0.1:8680 DPAD_DOWN text:demo " +
                "DPAD_DOWN text:demo1234 DPAD_DOWN DPAD_CENTER wait:4000 DPAD_DOWN DPAD_DOWN DPAD_CENTER shot " +
                "DPAD_LEFT DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_CENTER text:world wait:1000")
        }
    }

    @After fun screens() {
        val live = File(out, "screen-01.txt").readText()
        assertTrue(live, "LIVE TV" in live && "World News 24" in live)
        val search = File(out, "screen-02.txt").readText()
        assertTrue(search, "EditableText = 'world'" in search && "Channels  ·  1" in search && "World News 24" in search)
    }
}
