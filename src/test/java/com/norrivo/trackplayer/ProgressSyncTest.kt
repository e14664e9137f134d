/*
 * Checks progress sync: while playing, the service is expected to POST the item's url, position
 * and duration as JSON to the configured url every interval, with headers set at setup and
 * replaceable through updateProgressSyncHeaders.
 */
package com.norrivo.trackplayer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.URI

class ProgressSyncTest : PlayerTest() {
    private val posts = mutableListOf<Pair<String, String?>>()

    private fun play(interval: Double, path: String?): String {
        val track = host.wav("a")
        val base = serve(File(URI(track)), posts)
        // A null path leaves the url null, which the second test uses to check that nothing is
        // posted.
        host.setup(map("progressSync", map("intervalSeconds", interval, "http", map("url", path?.let { base + it }, "headers", map("X-Token", "one")))))
        module.setMediaItems(tracks(track), 0.0)
        module.play()
        host.run(3000) { module.isPlaying() }
        return track
    }

    @Test
    fun reportsProgressWithTheSavedHeaders() {
        val track = play(1.0, "/sync")
        host.run(3000) { synchronized(posts) { posts.isNotEmpty() } }
        val body = JSONObject(synchronized(posts) { posts.first() }.first)
        assertEquals(track, body.getString("url"))
        assertEquals(1.0, body.getDouble("position"), 0.1)
        assertEquals(10.0, body.getDouble("duration"), 0.0)
        assertEquals("one", posts.first().second)
        module.updateProgressSyncHeaders(map("X-Token", "two"))
        host.run(3000) { synchronized(posts) { posts.last().second == "two" } }
        assertEquals("two", synchronized(posts) { posts.last() }.second)
    }

    @Test
    fun noReportsWithoutUrlOrInterval() {
        play(0.0, "/sync")
        // The first service is destroyed before the second setup, so only the null-url
        // configuration is active during the 2.5 s wait.
        host.service.onDestroy()
        play(1.0, null)
        host.run(2500)
        assertTrue(posts.isEmpty())
    }
}
