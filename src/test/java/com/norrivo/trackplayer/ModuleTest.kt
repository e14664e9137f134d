/*
 * Drives the module the way JS would, against the ExoPlayer the host exposes, and checks both its
 * getters and the events it emits. Edits and transport calls are followed by host.run so queued
 * work can finish before the getters read state back. The cases cover playback with an automatic
 * transition and a source error, every queue edit, bare resource names, seeking and skipping with
 * out-of-range input, playback modes with clamping and fallbacks, and teardown.
 */
package com.norrivo.trackplayer

import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ModuleTest : PlayerTest() {
    /**
     * Reads titles in queue order; tracks() sets each title to the file name, so its items show up
     * as names like c.wav.
     */
    private fun titles() = module.getQueue()!!.let { queue -> (0 until queue.size()).map { queue.getMap(it).getString("title") } }

    @Test
    fun setupPlayAndEventsReachJs() {
        host.setup()
        // The first track lasts one second, so reaching index 1.0 shows playback moved on by
        // itself; 700 ms more then gives a position near 0.7.
        module.setMediaItems(tracks(host.wav("a", 1), host.wav("b")), 0.0)
        module.play()
        host.run(5000) { module.getActiveMediaItemIndex() == 1.0 }
        host.run(700)
        assertTrue(module.isPlaying())
        assertTrue(exoPlayer.isPlaying)
        assertEquals("ready", module.getPlaybackState())
        assertEquals(1.0, module.getActiveMediaItemIndex())
        assertEquals("b.wav", module.getActiveMediaItem()!!.getString("title"))
        val progress = module.getProgress()!!
        assertEquals(0.7, progress.getDouble("position"), 0.15)
        assertEquals(10.0, progress.getDouble("duration"), 0.01)
        assertEquals(10.0, progress.getDouble("buffered"), 0.01)
        assertEquals(0.0, progress.getDouble("cached"), 0.0)
        assertEquals(listOf(0, 1), events("mediaItemTransition").map { it.getInt("index") })
        assertEquals("b.wav", events("mediaItemTransition")[1].getMap("track")!!.getString("title"))
        assertEquals(listOf("a.wav", "b.wav"), events("metadataChanged").map { it.getString("title") })
        assertEquals(listOf("buffering", "ready"), events("playbackStateChanged").map { it.getString("state") }.take(2))
        assertEquals(true, events("isPlayingChanged").first().getBoolean("isPlaying"))
        assertEquals(1, events("queueChanged").size)
        // Replacing the file name with one that does not exist makes loading fail, expected to
        // surface as one playerError with code source.
        module.setMediaItem(map("url", host.wav("a").replace("a.wav", "missing.wav")))
        module.play()
        host.run(10000) { events("playerError").isNotEmpty() }
        assertEquals("source", events("playerError").single().getString("code"))
    }

    @Test
    fun queueEdits() {
        host.setup()
        val (a, b, c, d) = listOf("a", "b", "c", "d").map { host.wav(it, 1) }
        module.setMediaItem(map("url", map("uri", a), "title", "a"))
        module.addMediaItem(map("url", b, "title", "b"))
        module.addMediaItems(tracks(c))
        module.insertMediaItem(0.0, map("url", d, "title", "d"))
        module.insertMediaItems(1.0, tracks(a))
        host.run(50)
        // Traced: a; a,b; a,b,c.wav; inserting d at 0 gives d,a,b,c.wav; inserting a.wav at 1
        // gives d,a.wav,a,b,c.wav.
        assertEquals(listOf("d", "a.wav", "a", "b", "c.wav"), titles())
        module.moveMediaItem(0.0, 4.0)
        module.removeMediaItem(0.0)
        module.replaceMediaItem(0.0, map("url", c, "title", "c"))
        module.updateMetadata(1.0, map("title", "B", "artist", "Band"))
        module.updateMetadata(9.0, map("title", "ignored"))
        host.run(50)
        // Moving 0 to 4 gives a.wav,a,b,c.wav,d; removing 0 gives a,b,c.wav,d; replacing 0 gives
        // c,b,c.wav,d; item 1 is then renamed B, while index 9 is out of range and changes
        // nothing.
        assertEquals(listOf("c", "B", "c.wav", "d"), titles())
        assertEquals("Band", module.getQueue()!!.getMap(1).getString("artist"))
        module.removeMediaItems(0.0, 2.0)
        host.run(50)
        assertEquals(listOf("c.wav", "d"), titles())
        module.clear()
        host.run(50)
        assertEquals(emptyList<Any>(), titles())
        assertNull(module.getActiveMediaItemIndex())
        assertEquals(10, events("queueChanged").size)
    }

    @Test
    fun bareNamesAreRawResources() {
        host.setup()
        module.setMediaItem(map("url", "intro"))
        host.run(50)
        // A bare name with no scheme or path is expected to become a raw resource uri in the app's
        // package.
        assertEquals("android.resource://com.norrivo.trackplayer/raw/intro", module.getActiveMediaItem()!!.getString("url"))
    }

    @Test
    fun transport() {
        host.setup()
        module.setMediaItems(tracks(host.wav("a"), host.wav("b"), host.wav("c")), 1.0)
        host.run(3000) { module.getPlaybackState() == "ready" }
        module.seekTo(4.5)
        host.run(50)
        assertEquals(4.5, module.getProgress()!!.getDouble("position"), 0.01)
        module.seekBy(-2.0)
        host.run(50)
        assertEquals(2.5, module.getProgress()!!.getDouble("position"), 0.01)
        // Seeking back past the start is expected to clamp at 0.
        module.seekBy(-10.0)
        host.run(50)
        assertEquals(0.0, module.getProgress()!!.getDouble("position"), 0.01)
        module.skipToNext()
        host.run(50)
        assertEquals(2.0, module.getActiveMediaItemIndex())
        module.skipToPrevious()
        host.run(50)
        assertEquals(1.0, module.getActiveMediaItemIndex())
        module.skipToIndex(0.0)
        // Index 5 is past the three-item queue, so the second skip is expected to be ignored and
        // index 0 to stay active.
        module.skipToIndex(5.0)
        host.run(50)
        assertEquals(0.0, module.getActiveMediaItemIndex())
        module.play()
        host.run(100)
        module.pause()
        host.run(50)
        assertFalse(module.isPlaying())
        module.stop()
        host.run(50)
        assertEquals("idle", module.getPlaybackState())
        module.retry()
        host.run(3000) { module.getPlaybackState() == "ready" }
        assertEquals("ready", module.getPlaybackState())
        module.seekToLiveEdge()
        host.run(50)
        assertEquals(0.0, module.getProgress()!!.getDouble("position"), 0.01)
    }

    @Test
    fun modes() {
        host.setup()
        assertEquals(1.0, module.getPlaybackSpeed(), 0.0)
        module.setPlaybackSpeed(1.5)
        module.setRepeatMode("all")
        module.setShuffleEnabled(true)
        // A volume of 2.0 is expected to be clamped to 1.0.
        module.setVolume(2.0)
        host.run(50)
        assertEquals(1.5, module.getPlaybackSpeed(), 0.001)
        assertEquals("all", module.getRepeatMode())
        assertTrue(module.isShuffleEnabled())
        assertEquals(1.0, module.getVolume(), 0.0)
        assertEquals(Player.REPEAT_MODE_ALL, exoPlayer.repeatMode)
        module.setRepeatMode("one")
        module.setVolume(0.25)
        host.run(50)
        assertEquals("one", module.getRepeatMode())
        assertEquals(0.25f, exoPlayer.volume)
        // An unknown repeat mode string is expected to fall back to off.
        module.setRepeatMode("bogus")
        host.run(50)
        assertEquals("off", module.getRepeatMode())
    }

    @Test
    fun destroyReleasesTheControllerAndStopsTheService() {
        host.setup()
        module.setMediaItems(tracks(host.wav("a")), 0.0)
        module.destroy()
        host.run(100)
        // destroy should make the service stop itself and leave the getters reporting an empty
        // queue and no active index.
        assertTrue(shadowOf(host.service).isStoppedBySelf)
        assertEquals(0, module.getQueue()!!.size())
        assertNull(module.getActiveMediaItemIndex())
    }
}
