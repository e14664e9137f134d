package app.config

import android.app.Service
import android.os.Handler
import android.os.Looper

/** Reaches the running playback service, which registers itself here while it lives. */
object ServiceControl {
    @Volatile
    var service: Service? = null

    /** Stops the running service once the commands already queued on the main thread have run. */
    fun stop() {
        Handler(Looper.getMainLooper()).post { service?.stopSelf() }
    }
}
