/*
 * Exercises the service's disk cache against PlayerTest's slow local HTTP server: explicit
 * preloads, preloads limited to some seconds, cancellation, clearing, and the preloading window
 * that fetches upcoming queue items. Each test sets up a 5 MB cache and reads the cached byte
 * count for the served url from the service's static cache.
 */
package com.norrivo.trackplayer

import androidx.media3.common.C
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.URI

class CacheTest : PlayerTest() {
    /**
     * C.LENGTH_UNSET as the length asks for all cached bytes from position 0 onward.
     */
    private fun cachedBytes(url: String) = TrackPlayerPlaybackService.getCache()!!.getCachedBytes(url, 0, C.LENGTH_UNSET.toLong())

    private fun setup(window: Int = 0): String {
        host.setup(map("cache", map("maxSizeBytes", 5e6, "preloading", map("window", window))))
        return serve(File(URI(host.wav("a")))) + "/track.wav"
    }

    @Test
    fun preloadFillsTheCacheAndClearCacheEmptiesIt() {
        val url = setup()
        module.preload(map("url", url), 0.0)
        host.run(5000) { cachedBytes(url) == 160044L }
        assertEquals(160044L, cachedBytes(url))
        module.setMediaItem(map("url", url))
        host.run(3000) { module.getPlaybackState() == "ready" }
        assertEquals(10.0, module.getProgress()!!.getDouble("cached"), 0.01)
        // Threads alive before clearCache are snapshotted so that new executor threads named pool-
        // still running afterwards count as leftover workers.
        val threads = Thread.getAllStackTraces().keys
        val leftWorkers = { Thread.getAllStackTraces().keys.filter { it !in threads && it.name.startsWith("pool-") } }
        module.clearCache()
        host.run(3000) { cachedBytes(url) == 0L && leftWorkers().isEmpty() }
        assertEquals(0.0, module.getProgress()!!.getDouble("cached"), 0.0)
        assertEquals(emptyList<Thread>(), leftWorkers())
    }

    @Test
    fun preloadForSomeSecondsCachesOnlyThem() {
        val url = setup()
        module.preload(map("url", url), 2.0)
        host.run(10000) { cachedBytes(url) >= 32000L }
        // The extra wait lets an overrunning preload write more, so the exact check shows it
        // stopped at the two-second amount.
        host.run(600)
        assertEquals(32000L, cachedBytes(url))
    }

    @Test
    fun cancelPreloadStopsTheWrite() {
        val url = setup()
        module.preload(map("url", url), 0.0)
        host.run(100)
        module.cancelPreload(map("url", map("uri", url)))
        host.run(1500)
        assertTrue(cachedBytes(url) < 160044L)
    }

    @Test
    fun preloadWindowPreloadsTheNextItems() {
        val url = setup(window = 1)
        module.setMediaItems(JavaOnlyArray.of(map("url", host.wav("long", 60)), map("url", url)), 0.0)
        host.run(5000) { cachedBytes(url) == 160044L }
        assertEquals(160044L, cachedBytes(url))
    }
}
