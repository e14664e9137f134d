/*
 * Bridges JavaScript calls to a media session controller and turns player callbacks back into
 * JavaScript events. setupPlayer saves the config and builds a MediaController for
 * TrackPlayerPlaybackService without blocking, then hands it to a PlayerController. Most other
 * methods pass that controller a block that gets a nullable player and does nothing when it is
 * null. Queue edits call the player directly, while transport, sleep timer, preload and config
 * reloads go to the service as named custom session commands. Synchronous getters use
 * executeBlocking to return a value at once. The module registers itself as both listener types,
 * so player changes and remote commands forwarded by the service come back through its callbacks
 * to Events.emit.
 */
package com.norrivo.trackplayer

import controller.PlayerController
import app.config.BrowseTree
import app.config.IsPlayingEvent
import app.config.MediaItemTransitionEvent
import app.config.PlayerConfig
import app.config.PlayerErrorEvent
import app.config.PlaybackStateEvent
import app.config.QueueChangedEvent
import app.config.RemoteCommandEvent
import app.config.ServiceControl
import app.config.TrackData
import app.config.TrackMetadata
import events.Events
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackException.*
import androidx.media3.common.Player
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * React Native module for audio playback.
 *
 * It connects to the TrackPlayerPlaybackService via a MediaController and
 * forwards all commands through it.
 */
class TrackPlayerModule(
    private val context: ReactApplicationContext
) : TrackPlayerSpec(context), Player.Listener, MediaController.Listener {

    /**
     * Holds the media controller once setupPlayer's future completes. Blocks run through it
     * receive that player or null, so each block uses safe calls or returns early.
     */
    private val controller = PlayerController()
    /**
     * Last metadata sent to JS. It suppresses repeat emissions of identical metadata and is
     * cleared on each media item transition, so the next track reports again.
     */
    private var lastMediaMetadata: TrackMetadata? = null

    companion object {
        const val NAME = "TrackPlayer"
        /**
         * Name of the shared preferences file that getSleepTimer reads the stored sleep timer
         * state from.
         */
        const val PLAYER_PREFS_NAME = "TrackPlayerPrefs"
    }

    override fun getName(): String = NAME

    // ==================== Initialization ====================

    @ReactMethod
    override fun setupPlayer(map: ReadableMap) {
        // The config is parsed and saved on the calling thread before the session work is queued,
        // so it is already stored when the controller is later built asynchronously.
        val playerConfig = PlayerConfig.fromReadableMap(map)
        playerConfig.save(context)

        // This block ignores its player argument and always builds a new controller.
        controller.execute { _ ->
            val sessionToken = SessionToken(
                context,
                ComponentName(context, TrackPlayerPlaybackService::class.java)
            )

            // setListener registers this object as MediaController.Listener, which is how
            // onCustomCommand receives remote commands from the service. buildAsync returns a
            // future instead of blocking while the session connects.
            val controllerFuture = MediaController.Builder(context, sessionToken).setListener(this).buildAsync()
            // With directExecutor, the callback runs on whichever thread completes the future, so
            // get() below returns at once instead of waiting.
            controllerFuture.addListener(
                {
                    val mc = controllerFuture.get()
                    // Registers the Player.Listener callbacks (playing, transitions, metadata,
                    // state, errors) before setPlayer stores the controller for later blocks.
                    mc.addListener(this)
                    // Stores the controller in PlayerController. destroy later sets it back to
                    // null.
                    controller.setPlayer(mc)
                    // Push the browse tree to the freshly bound service.
                    mc.sendCustomCommand(SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY), Bundle.EMPTY)
                },
                MoreExecutors.directExecutor()
            )
        }
    }

    // ==================== Media Items ====================

    @ReactMethod
    override fun setMediaItem(map: ReadableMap) {
        val trackData = TrackData.fromMap(map)
        // setMediaItem replaces the whole queue with one item. prepare is needed for the player to
        // leave the idle state and start loading it.
        controller.execute { player ->
            player?.setMediaItem(trackData.toMediaItem(context))
            player?.prepare()
        }
        // Emitted outside the block, so it fires even when no player is bound and the queue has
        // not changed. Every queue method below follows the same pattern.
        Events.emit(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun setMediaItems(data: ReadableArray, startIndex: Double) {
        // The helper drops entries for which getMap yields null, so startIndex counts positions in
        // the filtered list. With [a, null, b], b is at index 1.
        val mediaItems = readableArrayToMediaItems(data)
        controller.execute { player ->
            player?.setMediaItems(mediaItems, startIndex.toInt(), 0L)
            player?.prepare()
        }
        Events.emit(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun addMediaItem(map: ReadableMap) {
        val mediaItem = TrackData.fromMap(map).toMediaItem(context)
        controller.execute { it?.addMediaItem(mediaItem) }
        Events.emit(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun addMediaItems(data: ReadableArray) {
        val mediaItems = readableArrayToMediaItems(data)
        controller.execute { it?.addMediaItems(mediaItems) }
        Events.emit(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun insertMediaItem(index: Double, map: ReadableMap) {
        val mediaItem = TrackData.fromMap(map).toMediaItem(context)
        // addMediaItem(index, item) shifts the item at index, and every item after it, one place
        // later. The index is truncated from the JS double.
        controller.execute { it?.addMediaItem(index.toInt(), mediaItem) }
        Events.emit(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun insertMediaItems(index: Double, data: ReadableArray) {
        val mediaItems = readableArrayToMediaItems(data)
        controller.execute { it?.addMediaItems(index.toInt(), mediaItems) }
        Events.emit(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun moveMediaItem(fromIndex: Double, toIndex: Double) {
        controller.execute { it?.moveMediaItem(fromIndex.toInt(), toIndex.toInt()) }
        Events.emit(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun removeMediaItem(index: Double) {
        controller.execute { it?.removeMediaItem(index.toInt()) }
        Events.emit(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun removeMediaItems(fromIndex: Double, toIndex: Double) {
        // Media3 treats toIndex as exclusive, so (1, 3) removes the items at 1 and 2 and leaves 3.
        controller.execute { it?.removeMediaItems(fromIndex.toInt(), toIndex.toInt()) }
        Events.emit(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun clear() {
        controller.execute { it?.clearMediaItems() }
        Events.emit(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun replaceMediaItem(index: Double, map: ReadableMap) {
        val mediaItem = TrackData.fromMap(map).toMediaItem(context)
        // replaceMediaItem swaps the item at index in place rather than removing and re-inserting
        // it.
        controller.execute { it?.replaceMediaItem(index.toInt(), mediaItem) }
        Events.emit(context, QueueChangedEvent())
    }

    // ==================== Playback Control ====================

    @ReactMethod
    override fun play() {
        // Transport commands go to the service as custom session commands instead of calling play
        // on the controller. Here the command carries empty arguments.
        controller.execute { it?.sendCustomCommand(SessionCommand("trackplayer.play", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun pause() {
        controller.execute { it?.sendCustomCommand(SessionCommand("trackplayer.pause", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun stop() {
        controller.execute { it?.sendCustomCommand(SessionCommand("trackplayer.stop", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun seekTo(position: Double) {
        controller.execute {
            // Seconds from JS become whole milliseconds by truncation, so 12.3456 s gives 12345
            // ms.
            val positionMs = (position * 1000).toLong()
            it?.sendCustomCommand(
                SessionCommand("trackplayer.seek_to", Bundle.EMPTY),
                Bundle().apply { putLong("positionMs", positionMs) }
            )
        }
    }

    @ReactMethod
    override fun seekBy(offset: Double) {
        controller.execute {
            // Unlike seekTo, the offset is sent in seconds, unconverted, under offsetSeconds.
            it?.sendCustomCommand(
                SessionCommand("trackplayer.seek_by", Bundle.EMPTY),
                Bundle().apply { putDouble("offsetSeconds", offset) }
            )
        }
    }

    @ReactMethod
    override fun skipToNext() {
        controller.execute {
            it?.sendCustomCommand(SessionCommand("trackplayer.seek_to_next", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun skipToPrevious() {
        controller.execute {
            it?.sendCustomCommand(SessionCommand("trackplayer.seek_to_previous", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun skipToIndex(index: Double) {
        // Unlike skipToNext, this seeks directly on the controller rather than through a custom
        // command, and it starts the target item at 0 ms.
        controller.execute { player ->
            if (player == null) return@execute
            val indexInt = index.toInt()
            // Out of range indices are ignored. With 3 items, 3 or -1 returns without a seek, and
            // 2.7 truncates to 2.
            if (indexInt < 0 || indexInt >= player.mediaItemCount) return@execute
            player.seekTo(indexInt, 0L)
        }
    }

    @ReactMethod
    override fun seekToLiveEdge() {
        controller.execute {
            it?.sendCustomCommand(SessionCommand("trackplayer.seek_to_live_edge", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun retry() {
        // retry only calls prepare on the controller, which in Media3 reloads the current item
        // after an error has left the player idle.
        controller.execute { it?.prepare() }
    }

    // ==================== Playback Modes & Speed ====================

    @ReactMethod
    override fun setPlaybackSpeed(speed: Double) {
        controller.execute { it?.setPlaybackSpeed(speed.toFloat()) }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackSpeed(): Double {
        // With no player the speed defaults to 1.0.
        return controller.executeBlocking { player ->
            (player?.playbackParameters?.speed ?: 1.0f).toDouble()
        }
    }

    @ReactMethod
    override fun setRepeatMode(mode: String) {
        // Any string other than one or all, including unknown or misspelled values, turns repeat
        // off.
        controller.execute { player ->
            player?.repeatMode = when (mode) {
                "one" -> Player.REPEAT_MODE_ONE
                "all" -> Player.REPEAT_MODE_ALL
                else -> Player.REPEAT_MODE_OFF
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getRepeatMode(): String {
        // A null player falls to the else branch and reports off, which matches the setter's
        // default.
        return controller.executeBlocking { player ->
            when (player?.repeatMode) {
                Player.REPEAT_MODE_ONE -> "one"
                Player.REPEAT_MODE_ALL -> "all"
                else -> "off"
            }
        }
    }

    @ReactMethod
    override fun setShuffleEnabled(enabled: Boolean) {
        controller.execute { it?.shuffleModeEnabled = enabled }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isShuffleEnabled(): Boolean {
        return controller.executeBlocking { player -> player?.shuffleModeEnabled ?: false }
    }

    // ==================== State Getters ====================

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isPlaying(): Boolean {
        // With no player bound, this and isShuffleEnabled both report false.
        return controller.executeBlocking { player -> player?.isPlaying ?: false }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackState(): String {
        // Unknown states and a null player both map to idle. onPlaybackStateChanged uses the same
        // mapping, so getter and events agree.
        return controller.executeBlocking { player ->
            when (player?.playbackState) {
                Player.STATE_IDLE -> "idle"
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                Player.STATE_ENDED -> "ended"
                else -> "idle"
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItemIndex(): Double? {
        // Returns null both without a player and with an empty queue, because
        // currentMediaItemIndex still holds a number when the queue is empty.
        return controller.executeBlocking { player ->
            when {
                player == null -> null
                player.mediaItemCount != 0 -> player.currentMediaItemIndex.toDouble()
                else -> null
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItem(): WritableMap? {
        // Null when no item is current. Otherwise the item is converted through TrackData like the
        // queue entries.
        return controller.executeBlocking { player ->
            player?.currentMediaItem?.let { TrackData.fromMediaItem(it).toMap() }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getQueue(): WritableArray? {
        return controller.executeBlocking { player ->
            val items = Arguments.createArray()

            // Without a player an empty array is returned, not null.
            if (player == null) {
                return@executeBlocking items
            }

            // Each entry uses the same TrackData form as getActiveMediaItem and transition events.
            for (index in 0 until player.mediaItemCount) {
                items.pushMap(TrackData.fromMediaItem(player.getMediaItemAt(index)).toMap())
            }

            items
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getProgress(): WritableMap? {
        // All four values are in seconds, and without a player all of them are 0.
        return controller.executeBlocking { player ->
            Arguments.createMap().apply {
                if (player == null) {
                    putDouble("position", 0.0)
                    putDouble("duration", 0.0)
                    putDouble("buffered", 0.0)
                    putDouble("cached", 0.0)
                    return@executeBlocking this
                }

                // Duration stays in milliseconds here for the cache check below.
                val duration = player.duration
                val durationSeconds = duration / 1000.0

                putDouble("position", player.currentPosition / 1000.0)
                putDouble("duration", durationSeconds)
                putDouble("buffered", player.bufferedPosition / 1000.0)

                val cache = TrackPlayerPlaybackService.getCache()
                // The cache is keyed by the item's URI string. A null key, meaning no current item
                // or no local configuration, gives no cached figure.
                val mediaId = player.currentMediaItem?.localConfiguration?.uri?.toString()

                // duration <= 0 also covers an unknown duration, which Media3 reports as a
                // negative constant.
                if (cache == null || mediaId == null || duration <= 0) {
                    putDouble("cached", 0.0)
                    return@executeBlocking this
                }

                // The content length comes from cache metadata. If it was never recorded the value
                // is not positive, and cached falls back to 0.
                val contentLength = ContentMetadata.getContentLength(cache.getContentMetadata(mediaId))
                if (contentLength <= 0) {
                    putDouble("cached", 0.0)
                    return@executeBlocking this
                }

                val cachedBytes = cache.getCachedBytes(mediaId, 0, contentLength)
                // The cached byte fraction is scaled by the duration. 2,000,000 of 4,000,000 bytes
                // on a 180 s track gives 90 s, counting cached bytes anywhere in the range.
                putDouble("cached", cachedBytes.toDouble() / contentLength * durationSeconds)
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getVolume(): Double {
        return controller.executeBlocking { player ->
            (player?.volume ?: 1.0f).toDouble()
        }
    }

    @ReactMethod
    override fun setVolume(volume: Double) {
        // Volume is clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        controller.execute { player ->
            player?.volume = volume.toFloat().coerceIn(0.0f, 1.0f)
        }
    }

    // ==================== Events ====================

    override fun addListener(@Suppress("UNUSED_PARAMETER") eventType: String) {
        // No-op.
    }

    override fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) {
        // No-op.
    }

    // ==================== Commands ====================

    @ReactMethod
    override fun setCommands(commands: ReadableMap) {
        // Restores the saved config, merges in the commands and saves before notifying the
        // service. The stored config therefore already holds the new commands when update_commands
        // is sent.
        val config = PlayerConfig().restore(context).withCommands(commands)
        config.save(context)
        controller.execute { it?.sendCustomCommand(SessionCommand("trackplayer.update_commands", Bundle.EMPTY), Bundle.EMPTY) }
    }

    // ==================== Progress Syncing ====================
    //
    // The headers are persisted in the PlayerConfig and the service is told
    // to pick them up with a one-shot command.

    @ReactMethod
    override fun updateProgressSyncHeaders(headers: ReadableMap) {
        val currentConfig = PlayerConfig().restore(context)
        val headerMap = mutableMapOf<String, String>()
        val iterator: ReadableMapKeySetIterator = headers.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            // Keys whose getString yields null are left out.
            headers.getString(key)?.let { headerMap[key] = it }
        }
        // The new map replaces the stored headers as a whole. Headers absent from this call are
        // dropped, not merged.
        currentConfig.copy(progressSyncHttpHeaders = headerMap).save(context)
        controller.execute { it?.sendCustomCommand(SessionCommand("trackplayer.update_progress_sync_headers", Bundle.EMPTY), Bundle.EMPTY) }
    }

    // ==================== Other ====================

    @ReactMethod
    override fun setBrowseTree(categories: ReadableArray) {
        // Persist the tree, then tell the service to reload it.
        BrowseTree.fromArray(categories).save(context)
        controller.execute { it?.sendCustomCommand(SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun updateMetadata(index: Double, metadata: ReadableMap) {
        controller.execute { player ->
            if (player == null) return@execute

            val indexInt = index.toInt()
            // Same bounds rule as skipToIndex: an index outside the queue is ignored.
            if (indexInt < 0 || indexInt >= player.mediaItemCount) return@execute

            val mediaItem = player.getMediaItemAt(indexInt)
            val current = mediaItem.mediaMetadata
            // populate copies the current metadata, so fields not named in the map keep their
            // values.
            val builder = MediaMetadata.Builder().populate(current)

            // Only keys present in the map change. A present key with a null value clears that
            // field, so {artist: null} removes the artist.
            if (metadata.hasKey("title")) builder.setTitle(metadata.getString("title"))
            if (metadata.hasKey("artist")) builder.setArtist(metadata.getString("artist"))
            if (metadata.hasKey("albumTitle")) builder.setAlbumTitle(metadata.getString("albumTitle"))
            if (metadata.hasKey("artworkUrl")) {
                val url = metadata.getString("artworkUrl")
                // A present but null artworkUrl clears the artwork URI.
                builder.setArtworkUri(url?.let { Uri.parse(it) })
            }

            val updated = mediaItem.buildUpon().setMediaMetadata(builder.build()).build()
            // The rebuilt item replaces the queue entry at the same index.
            player.replaceMediaItem(indexInt, updated)
        }
    }

    @ReactMethod
    override fun cancelPreload(item: ReadableMap) {
        // If there is no usable url, the call does nothing and no command is sent.
        val url = extractUrl(item) ?: return
        controller.execute { player ->
            player?.sendCustomCommand(
                SessionCommand("trackplayer.cancel_preload", Bundle.EMPTY),
                Bundle().apply { putString("uri", url) }
            )
        }
    }

    @ReactMethod
    override fun sleepAfterMediaItemAtIndex(index: Double) {
        controller.execute { player ->
            player?.sendCustomCommand(
                SessionCommand("trackplayer.sleep_after_media_item", Bundle.EMPTY),
                Bundle().apply { putInt("index", index.toInt()) }
            )
        }
    }

    @ReactMethod
    override fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double) {
        controller.execute { player ->
            player?.sendCustomCommand(
                SessionCommand("trackplayer.sleep_after_time", Bundle.EMPTY),
                Bundle().apply {
                    // Both durations are sent in seconds, unconverted.
                    putDouble("seconds", seconds)
                    putDouble("fadeOutSeconds", fadeOutSeconds)
                }
            )
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getSleepTimer(): WritableMap? {
        // Reads the timer state straight from shared preferences rather than through the
        // controller, so it answers even when no player is bound.
        val prefs = context.getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE)
        // No stored state means there is no timer, and null is returned.
        val json = prefs.getString("sleep_timer_state", null) ?: return null
        return try {
            val obj = JSONObject(json)
            val type = obj.getString("type")
            Arguments.createMap().apply {
                putString("type", type)
                // Type time carries remainingSeconds and fadeOutSeconds. Any other type is read as
                // an index-based timer.
                when (type) {
                    "time" -> {
                        putDouble("remainingSeconds", obj.getDouble("remainingSeconds"))
                        putDouble("fadeOutSeconds", obj.getDouble("fadeOutSeconds"))
                    }

                    else -> putInt("index", obj.getInt("index"))
                }
            }
        } catch (_: Exception) {
            // Malformed JSON or a missing field returns null instead of throwing to JS.
            null
        }
    }

    @ReactMethod
    override fun cancelSleepTimer() {
        controller.execute { player ->
            player?.sendCustomCommand(
                SessionCommand("trackplayer.cancel_sleep_timer", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    @ReactMethod
    override fun preload(item: ReadableMap, duration: Double) {
        // Same url rule as cancelPreload. The duration is passed through as durationSeconds.
        val url = extractUrl(item) ?: return
        controller.execute { player ->
            player?.sendCustomCommand(
                SessionCommand("trackplayer.preload", Bundle.EMPTY),
                Bundle().apply {
                    putString("uri", url)
                    putDouble("durationSeconds", duration)
                }
            )
        }
    }

    @ReactMethod
    override fun clearCache() {
        // Run on a worker thread, which ends once the cache is cleared.
        Executors.newSingleThreadExecutor().apply {
            execute {
                TrackPlayerPlaybackService.clearCache()
            }
            // shutdown does not cancel the queued task. It lets the task finish, then the thread
            // exits, so each call creates and ends its own thread.
            shutdown()
        }
    }

    @ReactMethod
    override fun destroy() {
        controller.execute { player ->
            player?.let {
                // The listener is removed before release, and the stored player is then set to
                // null, so later blocks see no player.
                it.removeListener(this)
                it.release()
            }
            controller.setPlayer(null)
        }
        // Called outside the block, on the calling thread.
        ServiceControl.stop()
    }

    // ==================== Helpers ====================

    private fun readableArrayToMediaItems(array: ReadableArray): List<MediaItem> =
        (0 until array.size()).mapNotNull { i ->
            array.getMap(i)?.let { TrackData.fromMap(it).toMediaItem(context) }
        }

    /**
     * Resolves the `url` field of an item map. Handles both formats:
     * - String: `"https://example.com/track.mp3"`
     * - Object: `{ uri: "..." }`
     */
    private fun extractUrl(item: ReadableMap): String? {
        // A missing url key gives null.
        if (!item.hasKey("url")) return null
        val dynamic = item.getDynamic("url")
        // A string url is used directly, a map form is read from its uri field, and any other type
        // yields null.
        val rawUrl = when (dynamic.type) {
            ReadableType.String -> dynamic.asString()
            ReadableType.Map -> item.getMap("url")?.getString("uri")
            else -> null
        } ?: return null
        // The raw value is passed through TrackData.resolveUrl before it is returned.
        return TrackData.resolveUrl(context, rawUrl)
    }

    // ==================== MediaController.Listener callbacks ====================

    // The service hands over the remote commands that the settings leave to JS.
    override fun onCustomCommand(mediaController: MediaController, command: SessionCommand, args: Bundle): ListenableFuture<SessionResult> {
        // Only the REMOTE_COMMAND action is handled. Other custom actions are answered as not
        // supported.
        if (command.customAction != TrackPlayerPlaybackService.REMOTE_COMMAND) {
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
        }
        // position is optional, and null is passed on when it is absent.
        val position = if (args.containsKey("position")) args.getDouble("position") else null
        // A missing command name is sent to JS as an empty string.
        Events.emit(context, RemoteCommandEvent(args.getString("command") ?: "", position))
        // The future completes at once with success, after the event has been emitted.
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    // ==================== Player.Listener callbacks ====================
    // These callbacks forward player events to JS.

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        Events.emit(context, IsPlayingEvent(isPlaying))
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Cleared first so that identical metadata on the next track is emitted again instead of
        // being treated as a repeat.
        lastMediaMetadata = null
        // Nothing to report once the controller is gone.
        val player = controller.getPlayer() ?: return
        // The index is read from the controller at callback time. A null mediaItem is sent as
        // null.
        Events.emit(context, MediaItemTransitionEvent(mediaItem?.let { TrackData.fromMediaItem(it).toMap() }, player.currentMediaItemIndex))
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        val metadata = TrackMetadata(
            title = mediaMetadata.title?.toString(),
            artist = mediaMetadata.artist?.toString(),
            albumTitle = mediaMetadata.albumTitle?.toString(),
            artworkUrl = mediaMetadata.artworkUri?.toString(),
            description = mediaMetadata.description?.toString()
        )
        // Metadata with every field null is dropped and does not replace lastMediaMetadata.
        if (metadata.title == null && metadata.artist == null &&
            metadata.albumTitle == null && metadata.artworkUrl == null && metadata.description == null
        ) {
            return
        }
        // Repeat suppression relies on TrackMetadata equality with the last emitted value.
        if (metadata == lastMediaMetadata) return
        lastMediaMetadata = metadata
        Events.emit(context, metadata)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Uses the same state-to-string mapping as getPlaybackState.
        Events.emit(context, PlaybackStateEvent(when (playbackState) {
            Player.STATE_IDLE -> "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "idle"
        }))
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors without a message still send a readable text.
        val message = error.message ?: "Unknown playback error"
        Events.emit(context, PlayerErrorEvent(classifyError(error), message))
    }

    // Groups playback error codes into the categories reported to JS.
    private fun classifyError(error: PlaybackException): String = when (error.errorCode) {
        // Connection failures, timeouts, unspecified IO and falling behind the live window count
        // as network errors.
        ERROR_CODE_BEHIND_LIVE_WINDOW, ERROR_CODE_TIMEOUT,
        ERROR_CODE_IO_UNSPECIFIED, ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            "network"

        // HTTP status or content type, file, permission, parsing and DRM errors count as source
        // problems.
        ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE, ERROR_CODE_IO_BAD_HTTP_STATUS, ERROR_CODE_IO_FILE_NOT_FOUND,
        ERROR_CODE_IO_NO_PERMISSION, ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED, ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
        ERROR_CODE_PARSING_CONTAINER_MALFORMED, ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        ERROR_CODE_DRM_UNSPECIFIED, ERROR_CODE_DRM_SCHEME_UNSUPPORTED, ERROR_CODE_DRM_PROVISIONING_FAILED,
        ERROR_CODE_DRM_CONTENT_ERROR, ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED, ERROR_CODE_DRM_DISALLOWED_OPERATION,
        ERROR_CODE_DRM_SYSTEM_ERROR, ERROR_CODE_DRM_DEVICE_REVOKED, ERROR_CODE_DRM_LICENSE_EXPIRED ->
            "source"

        // Decoder and audio track failures map to renderer. Any code not listed here, such as a
        // remote error, becomes unknown.
        ERROR_CODE_DECODER_INIT_FAILED, ERROR_CODE_DECODER_QUERY_FAILED, ERROR_CODE_DECODING_FAILED,
        ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES, ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        ERROR_CODE_DECODING_RESOURCES_RECLAIMED,
        ERROR_CODE_AUDIO_TRACK_INIT_FAILED, ERROR_CODE_AUDIO_TRACK_WRITE_FAILED,
        ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED, ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED ->
            "renderer"

        else -> "unknown"
    }
}
