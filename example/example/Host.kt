package example

import android.app.Application
import app.config.PlayerConfig
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReadableMap
import com.norrivo.trackplayer.TrackPlayerModule
import com.norrivo.trackplayer.TrackPlayerPackage
import com.norrivo.trackplayer.TrackPlayerPlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * React Native's part, for the example and the tests: a bridge context whose JS event emitter
 * records what reaches JS, the module as TrackPlayerPackage makes it, and the playback service
 * bound the way Robolectric needs.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Pair<String, Any?>>()
    val context = object : BridgeReactContext(app) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
                events += (args[0] as String) to args.getOrNull(1)
                null
            } as T
    }
    val module = TrackPlayerPackage().createNativeModules(context).single() as TrackPlayerModule
    lateinit var service: TrackPlayerPlaybackService
    val exoPlayer get() = (service.sessions.single().player as ForwardingPlayer).wrappedPlayer as ExoPlayer

    /**
     * `setupPlayer` as JS calls it, with the service started and bound for the module's controller.
     * Android would start the service on the bind; here it starts first, so the config is saved first.
     */
    fun setup(options: ReadableMap = JavaOnlyMap()): Host {
        PlayerConfig.fromReadableMap(options).save(app)
        service = Robolectric.buildService(TrackPlayerPlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackPlayerPlaybackService::class.java),
            service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)),
        )
        module.setupPlayer(options)
        run(100)
        // Robolectric's AudioTrack takes samples as fast as they come, so the audio renderer is
        // turned off: the player's clock then follows the main looper's time.
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
        return this
    }

    /** Lets up to [ms] of time pass on the main looper, in steps that give the player's thread its turn. */
    fun run(ms: Long, until: () -> Boolean = { false }) {
        for (step in 0 until ms / 10) {
            if (until()) return
            Thread.sleep(1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** Writes a WAV file of [seconds] of a quiet tone and returns its URI. */
    fun wav(name: String, seconds: Int = 10): String {
        val rate = 8000
        val data = ByteArray(rate * 2 * seconds) { if (it % 2 == 1) ((it / 2 % 16) - 8).toByte() else 0 }
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        val file = File(app.cacheDir, "$name.wav").apply { writeBytes(header.array() + data) }
        return file.toURI().toString()
    }
}
