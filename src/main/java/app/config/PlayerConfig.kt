/*
 * Holds the player's settings as an immutable serializable value, builds it from React Native
 * option maps and persists it as JSON in shared preferences. fromReadableMap builds a config from
 * the setup options and leaves the command fields at their defaults. withCommands then layers the
 * command-related fields onto an existing config through copy. save and restore round-trip the
 * whole value under a single preferences key. The builders fall back to the constructor defaults
 * when an option is absent or an enum string is not recognised.
 */
package app.config

import android.content.Context
import androidx.core.content.edit
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Stored player configuration, persisted in shared preferences.
 */
@Serializable
@SerialName("com.norrivo.trackplayer.models.PlayerConfig")
data class PlayerConfig(
    val contentType: String = "music",
    val handleAudioBecomingNoisy: Boolean = true,
    val autoUpdateMetadataFromStream: Boolean = true,
    val liveResumeBehavior: LiveResumeBehavior = LiveResumeBehavior.POSITION,
    val audioMixing: String = "exclusive",
    val wakeMode: WakeMode = WakeMode.NONE,
    val skipSilenceEnabled: Boolean = false,
    val taskRemovedBehavior: TaskRemovedBehavior = TaskRemovedBehavior.CONTINUE,

    val availableCommands: List<PlaybackCapability> = listOf(PlaybackCapability.PLAY_PAUSE),
    val remoteControlHandling: RemoteControlHandling = RemoteControlHandling.NATIVE,
    val perCommandHandling: Map<String, RemoteControlHandling> = emptyMap(),
    val forwardInterval: Long = 15,
    val backwardInterval: Long = 15,

    val notificationChannelId: String? = null,
    val notificationChannelName: String? = null,
    val notificationSmallIcon: String? = null,
    val cacheMaxSizeBytes: Long? = null,
    val preloadWindow: Int = 0,
    val castReceiverAppId: String? = null,

    val progressSyncIntervalSeconds: Double = 0.0,
    val progressSyncHttpUrl: String? = null,
    val progressSyncHttpHeaders: Map<String, String>? = null,
) {
    /**
     * Serializes the whole config with the generated serializer and writes it under the same
     * preferences file and key that restore reads, so the two must stay in step.
     */
    fun save(context: Context) {
        val prefs = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
        prefs.edit {
            putString(
                "player_config",
                Json.encodeToString(serializer(), this@PlayerConfig)
            )
        }
    }

    /**
     * Reads the stored configuration, or returns the defaults if none was saved.
     */
    fun restore(context: Context): PlayerConfig {
        // The result comes from storage alone; none of the receiver's own field values are used.
        val prefs = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
        val stored = prefs.getString("player_config", null)
        // A missing key yields a default config, but a stored string that does not match the
        // current schema makes decodeFromString throw instead of falling back.
        return stored?.let { Json.decodeFromString(serializer(), it) } ?: PlayerConfig()
    }

    /**
     * Returns a new [PlayerConfig] with the command-related fields merged in:
     * `capabilities`, `handling`, `perCommandHandling`, and the skip intervals.
     */
    fun withCommands(commands: ReadableMap): PlayerConfig {
        // Local helper used only for the top-level handling value; unlike the per-command parsing
        // below, it also recognises hybrid.
        fun remoteControlHandlingFromString(s: String?): RemoteControlHandling? = when (s) {
            "native" -> RemoteControlHandling.NATIVE
            "hybrid" -> RemoteControlHandling.HYBRID
            "js"     -> RemoteControlHandling.JS
            else     -> null
        }

        // An unrecognised handling string maps to null here, so the config's current handling is
        // kept.
        val handling = remoteControlHandlingFromString(
            commands.getString("handling")
        ) ?: remoteControlHandling

        // The per-command map is rebuilt only when the resolved handling is hybrid and the key is
        // present. Otherwise the existing map carries over unchanged, even when handling switches
        // away from hybrid. Example: {play: "js", seek: "hybrid"} becomes play to JS and seek to
        // NATIVE.
        val perCommand: Map<String, RemoteControlHandling> =
            if (handling == RemoteControlHandling.HYBRID && commands.hasKey("perCommandHandling")) {
                buildMap {
                    // If getMap yields null, buildMap returns an empty map, which replaces any
                    // previous per-command entries.
                    commands.getMap("perCommandHandling")?.let { map ->
                        val iterator = map.keySetIterator()
                        while (iterator.hasNextKey()) {
                            val key = iterator.nextKey()
                            // Per-command entries only distinguish native and js; anything else is native.
                            put(
                                key,
                                when (map.getString(key)) {
                                    "native" -> RemoteControlHandling.NATIVE
                                    "js"     -> RemoteControlHandling.JS
                                    else     -> RemoteControlHandling.NATIVE
                                }
                            )
                        }
                    }
                }
            } else {
                perCommandHandling
            }

        // mapNotNull drops unknown names, so ["playPause", "shuffle", "seek"] gives PLAY_PAUSE and
        // SEEK. An array holding only unknown names gives an empty list, while a null array keeps
        // the current list.
        val capabilities = if (commands.hasKey("capabilities")) {
            commands.getArray("capabilities")?.toArrayList()
                ?.mapNotNull {
                    when (it) {
                        "playPause"    -> PlaybackCapability.PLAY_PAUSE
                        "next"         -> PlaybackCapability.NEXT
                        "previous"     -> PlaybackCapability.PREVIOUS
                        "skipForward"  -> PlaybackCapability.SKIP_FORWARD
                        "skipBackward" -> PlaybackCapability.SKIP_BACKWARD
                        "seek"         -> PlaybackCapability.SEEK
                        "stop"         -> PlaybackCapability.STOP
                        else           -> null
                    }
                } ?: availableCommands
        } else {
            availableCommands
        }

        // The bridge hands numbers over as doubles, and toLong truncates toward zero, so 7.9
        // becomes 7.
        val forwardIntervalNew = if (commands.hasKey("forwardInterval")) {
            commands.getDouble("forwardInterval").toLong()
        } else {
            forwardInterval
        }

        val backwardIntervalNew = if (commands.hasKey("backwardInterval")) {
            commands.getDouble("backwardInterval").toLong()
        } else {
            backwardInterval
        }

        // copy leaves every field outside the command group exactly as it was on this instance.
        return copy(
            availableCommands = capabilities,
            remoteControlHandling = handling,
            perCommandHandling = perCommand,
            forwardInterval = forwardIntervalNew,
            backwardInterval = backwardIntervalNew,
        )
    }

    companion object {
        /**
         * Command fields are not read here and keep their constructor defaults; withCommands can
         * merge them in from a separate map.
         */
        fun fromReadableMap(options: ReadableMap): PlayerConfig {
            // Any absent or unknown string gives NONE.
            fun wakeModeFromString(s: String?): WakeMode = when (s) {
                "local"   -> WakeMode.LOCAL
                "network" -> WakeMode.NETWORK
                else      -> WakeMode.NONE
            }

            // Only "stop" changes the behaviour; every other value, including null, continues.
            fun taskRemovedBehaviorFromString(s: String?): TaskRemovedBehavior = when (s) {
                "stop" -> TaskRemovedBehavior.STOP
                else   -> TaskRemovedBehavior.CONTINUE
            }

            // Any non-null string is accepted as is, without checking it against known content
            // types.
            fun contentTypeFromString(s: String?): String =
                s ?: "music"

            // android and cache are optional sub-maps. Through the ?. calls below, each field
            // falls back to its default when its whole section is missing.
            val android = options.getMap("android")
            val notifConfig = android?.getMap("notification")
            val cacheConfig = options.getMap("cache")

            // liveResumeBehavior matches only "live-edge"; any other value, or none, gives
            // POSITION.
            return PlayerConfig(
                contentType = contentTypeFromString(
                    options.getString("contentType")
                ),
                handleAudioBecomingNoisy = if (options.hasKey("handleAudioBecomingNoisy"))
                    options.getBoolean("handleAudioBecomingNoisy") else true,
                autoUpdateMetadataFromStream = if (options.hasKey("autoUpdateMetadataFromStream"))
                    options.getBoolean("autoUpdateMetadataFromStream") else true,
                liveResumeBehavior = when (options.getString("liveResumeBehavior")) {
                    "live-edge" -> LiveResumeBehavior.LIVE_EDGE
                    else        -> LiveResumeBehavior.POSITION
                },
                audioMixing = options.getString("audioMixing") ?: "exclusive",
                wakeMode = wakeModeFromString(
                    android?.getString("wakeMode")
                ),
                skipSilenceEnabled = android?.let { if (it.hasKey("skipSilenceEnabled")) it.getBoolean("skipSilenceEnabled") else null } ?: false,
                taskRemovedBehavior = taskRemovedBehaviorFromString(
                    android?.getString("taskRemovedBehavior")
                ),
                notificationChannelId = notifConfig?.getString("channelId"),
                notificationChannelName = notifConfig?.getString("channelName"),
                notificationSmallIcon = notifConfig?.getString("smallIcon"),
                cacheMaxSizeBytes = cacheConfig?.let {
                    // With a cache section but no maxSizeBytes, the limit is 500 × 1024 × 1024 =
                    // 524,288,000 bytes. With no cache section at all, the field stays null.
                    if (it.hasKey("maxSizeBytes")) it.getDouble("maxSizeBytes").toLong()
                    else 500L * 1024L * 1024L
                },
                preloadWindow = cacheConfig
                    ?.let { if (it.hasKey("preloading")) it.getMap("preloading") else null }
                    ?.let { if (it.hasKey("window")) it.getInt("window") else null }
                    ?: 0,
                castReceiverAppId = android?.let { if (it.hasKey("cast")) it.getString("cast") else null },
                progressSyncIntervalSeconds = options.getMap("progressSync")
                    ?.let { if (it.hasKey("intervalSeconds")) it.getDouble("intervalSeconds") else 0.0 }
                    ?: 0.0,
                progressSyncHttpUrl = options.getMap("progressSync")?.getMap("http")?.getString("url"),
                progressSyncHttpHeaders = options.getMap("progressSync")
                    ?.getMap("http")?.getMap("headers")?.let { map ->
                        buildMap {
                            // Walks every header key; entries for which getString returns null are
                            // left out, so the map holds only non-null string values.
                            val iter = map.keySetIterator()
                            while (iter.hasNextKey()) {
                                val key = iter.nextKey()
                                map.getString(key)?.let { put(key, it) }
                            }
                        }
                    },
            )
        }
    }
}
