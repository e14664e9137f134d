/*
 * Connects an outside MediaController to the session and checks how setCommands shapes what remote
 * clients see and who handles their commands. With js handling a command reaches JS as a
 * remoteCommand event and the player does not act; with hybrid, perCommandHandling routes chosen
 * commands to JS while the rest run natively.
 */
package com.norrivo.trackplayer

import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteCommandsTest : PlayerTest() {
    private fun remote(commands: Map<String, Any>): MediaController {
        host.setup()
        module.setMediaItems(tracks(host.wav("a"), host.wav("b")), 0.0)
        // The Kotlin map is flattened into alternating key and value arguments for JavaOnlyMap.of.
        module.setCommands(map(*commands.flatMap { listOf(it.key, it.value) }.toTypedArray()))
        host.run(3000) { module.getPlaybackState() == "ready" }
        return await(MediaController.Builder(host.app, token).buildAsync())
    }

    @Test
    fun jsHandlingHandsRemoteCommandsToJs() {
        val remote = remote(mapOf("capabilities" to JavaOnlyArray.of("playPause", "seek"), "handling" to "js"))
        assertTrue(remote.isCommandAvailable(Player.COMMAND_PLAY_PAUSE))
        assertFalse(remote.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        remote.play()
        remote.seekTo(3000)
        host.run(200)
        assertEquals(listOf("play", "seek"), events("remoteCommand").map { it.getString("command") })
        assertEquals(3.0, events("remoteCommand")[1].getDouble("position"), 0.0)
        // The remote play did not start playback, while module.play below does.
        assertFalse(module.isPlaying())
        module.play()
        host.run(200)
        assertTrue(module.isPlaying())
    }

    @Test
    fun hybridFollowsPerCommandHandlingAndIntervals() {
        val remote = remote(
            mapOf(
                "capabilities" to JavaOnlyArray.of("next", "skipForward"), "handling" to "hybrid",
                "perCommandHandling" to map("next", "js"), "forwardInterval" to 4.0,
            )
        )
        // A forwardInterval of 4.0 seconds reaches the controller as a 4000 ms seek-forward
        // increment.
        assertEquals(4000, remote.seekForwardIncrement)
        remote.seekToNext()
        remote.seekForward()
        host.run(200)
        assertEquals(listOf("next"), events("remoteCommand").map { it.getString("command") })
        // next went to JS, so the index stays 0, while skipForward ran natively and moved the
        // position to 4 seconds.
        assertEquals(0.0, module.getActiveMediaItemIndex())
        assertEquals(4.0, module.getProgress()!!.getDouble("position"), 0.01)
    }
}
