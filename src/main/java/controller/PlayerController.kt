package controller

import android.os.Handler
import android.os.Looper
import androidx.media3.session.MediaController
import java.util.concurrent.FutureTask

/**
 * Runs blocks against the connected [MediaController] on its application thread (the main
 * looper), in the order they were given. Before [setPlayer] the blocks receive null.
 */
class PlayerController {
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var player: MediaController? = null

    fun setPlayer(player: MediaController?) {
        this.player = player
    }

    fun getPlayer(): MediaController? = player

    fun execute(block: (MediaController?) -> Unit) {
        handler.post { block(player) }
    }

    /** Runs [block] and returns its value, inline when already on the controller's thread. */
    fun <T> executeBlocking(block: (MediaController?) -> T): T {
        if (Looper.myLooper() == handler.looper) return block(player)
        val task = FutureTask { block(player) }
        handler.post(task)
        return task.get()
    }
}
