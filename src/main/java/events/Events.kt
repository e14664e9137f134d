package events

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/** Something sent to JS under [name], with its fields as a map. */
interface Event {
    val name: String
    fun toMap(): WritableMap
}

object Events {
    fun emit(context: ReactContext, event: Event) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event.name, event.toMap())
    }
}
