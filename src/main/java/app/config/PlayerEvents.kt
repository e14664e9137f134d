/*
 * Defines the events that the player reports to JS. Each one implements Event with a fixed name
 * and a toMap that builds a new WritableMap from its fields on every call. The name comes from a
 * getter, so it is not a field of the data class and plays no part in equality.
 */
package app.config

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import events.Event

data class IsPlayingEvent(val isPlaying: Boolean) : Event {
    override val name get() = "isPlayingChanged"
    override fun toMap(): WritableMap = Arguments.createMap().apply { putBoolean("isPlaying", isPlaying) }
}

/**
 * A null track is still put, so the track key is present with a null value.
 */
data class MediaItemTransitionEvent(val track: WritableMap?, val index: Int) : Event {
    override val name get() = "mediaItemTransition"
    override fun toMap(): WritableMap = Arguments.createMap().apply {
        putMap("track", track)
        putInt("index", index)
    }
}

data class PlaybackStateEvent(val state: String) : Event {
    override val name get() = "playbackStateChanged"
    override fun toMap(): WritableMap = Arguments.createMap().apply { putString("state", state) }
}

data class PlayerErrorEvent(val code: String, val message: String) : Event {
    override val name get() = "playerError"
    override fun toMap(): WritableMap = Arguments.createMap().apply {
        putString("code", code)
        putString("message", message)
    }
}

/**
 * It has no fields, so its map is empty and only its name tells anything; as a plain class, no two
 * instances are equal.
 */
class QueueChangedEvent : Event {
    override val name get() = "queueChanged"
    override fun toMap(): WritableMap = Arguments.createMap()
}

/** A remote controller's command that the settings hand to JS instead of running it. */
data class RemoteCommandEvent(val command: String, val position: Double?) : Event {
    override val name get() = "remoteCommand"
    override fun toMap(): WritableMap = Arguments.createMap().apply {
        putString("command", command)
        // Unlike the nullable strings in the other events, a null position leaves the key out.
        position?.let { putDouble("position", it) }
    }
}

data class TrackMetadata(
    val title: String?,
    val artist: String?,
    val albumTitle: String?,
    val artworkUrl: String?,
    val description: String?,
) : Event {
    override val name get() = "metadataChanged"
    override fun toMap(): WritableMap = Arguments.createMap().apply {
        putString("title", title)
        putString("artist", artist)
        putString("albumTitle", albumTitle)
        putString("artworkUrl", artworkUrl)
        putString("description", description)
    }
}
