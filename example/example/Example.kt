/*
 * Drives the module the way an app would, under Robolectric. Host starts the service and the
 * player, and two three-second WAV tracks are queued, played, skipped and paused. The test then
 * prints what the getters return and every event that reached JS.
 */
package example

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plays two tracks through the module as an app would, and prints what JS gets back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Host().setup()
        val module = host.module
        // One url is a string and the other is a map with uri, the two forms a track map may take.
        module.setMediaItems(
            JavaOnlyArray.of(
                JavaOnlyMap.of("url", host.wav("first", 3), "title", "First"),
                JavaOnlyMap.of("url", JavaOnlyMap.of("uri", host.wav("second", 3)), "title", "Second"),
            ),
            0.0,
        )
        module.play()
        host.run(1500)
        println("queue: ${module.getQueue()}")
        println("active index: ${module.getActiveMediaItemIndex()}")
        println("progress: ${module.getProgress()}")
        module.skipToNext()
        module.pause()
        host.run(200)
        println("after skipToNext and pause: active ${module.getActiveMediaItem()}, playing ${module.isPlaying()}")
        println("progress: ${module.getProgress()}")
        host.events.forEach { (name, data) -> println("event $name $data") }
    }
}
