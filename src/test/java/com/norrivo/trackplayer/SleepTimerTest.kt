/*
 * Checks the sleep timer: one that waits a time, fades volume and then pauses, one that pauses at
 * the end of a chosen queue item, and cancellation, with getSleepTimer reading the active timer or
 * null.
 */
package com.norrivo.trackplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SleepTimerTest : PlayerTest() {
    private fun play(vararg seconds: Int) {
        host.setup()
        // Each argument is a track length in seconds, and the tracks are named t0, t1 and so on.
        module.setMediaItems(tracks(*seconds.mapIndexed { i, s -> host.wav("t$i", s) }.toTypedArray()), 0.0)
        module.play()
        host.run(3000) { module.isPlaying() }
    }

    @Test
    fun sleepAfterTimeFadesOutThenPauses() {
        play(10)
        // With one second to wait and one to fade, the test expects playback still running at 1.5
        // s with volume below 0.75, then paused by 2.5 s with the timer gone and volume back at 1.
        module.sleepAfterTime(1.0, 1.0)
        host.run(500)
        assertEquals("time", module.getSleepTimer()!!.getString("type"))
        assertEquals(0.5, module.getSleepTimer()!!.getDouble("remainingSeconds"), 0.25)
        host.run(1000)
        assertTrue(module.isPlaying())
        assertTrue(exoPlayer.volume < 0.75f)
        host.run(1000)
        assertFalse(module.isPlaying())
        assertNull(module.getSleepTimer())
        assertEquals(1f, exoPlayer.volume)
    }

    @Test
    fun sleepAfterMediaItemPausesAtItsEnd() {
        play(1, 1, 10)
        module.sleepAfterMediaItemAtIndex(1.0)
        host.run(100)
        assertEquals(1, module.getSleepTimer()!!.getInt("index"))
        host.run(4000) { module.getSleepTimer() == null }
        host.run(100)
        assertFalse(module.isPlaying())
        assertEquals(1.0, module.getActiveMediaItemIndex())
        // Pausing at the end of the one-second item at index 1 leaves the position near 1.0.
        assertEquals(1.0, module.getProgress()!!.getDouble("position"), 0.05)
    }

    @Test
    fun cancelledTimerNeverPauses() {
        play(10)
        module.sleepAfterTime(1.0, 0.0)
        module.cancelSleepTimer()
        host.run(1500)
        assertTrue(module.isPlaying())
        assertNull(module.getSleepTimer())
    }
}
