/*
 * Runs the media library service that owns the ExoPlayer and the session that controllers connect
 * to. onCreate restores the PlayerConfig and BrowseTree from shared preferences, then builds an
 * optional disk cache, the player, the session and the notification, and registers with
 * ServiceControl last. The module's trackplayer.* custom commands act on the ExoPlayer directly,
 * while remote controllers go through SessionPlayer, which asks the handling settings whether to
 * run each command or broadcast it to JS. A listener on the ExoPlayer links item transitions to
 * preloading and the media-item sleep timer, and play state to periodic progress posts. The cache
 * sits in a companion field so getCache and clearCache can reach it from outside the service.
 */
package com.norrivo.trackplayer

import app.config.BrowseTree
import app.config.LiveResumeBehavior
import app.config.PlaybackCapability
import app.config.PlayerConfig
import app.config.RemoteControlHandling
import app.config.ServiceControl
import app.config.TaskRemovedBehavior
import app.config.TrackData
import app.config.WakeMode
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.MetadataRetriever
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The playback service: owns the ExoPlayer and the media library session that the module's
 * MediaController, the media notification and remote controllers connect to. It applies the
 * [PlayerConfig] that the module saved and acts on the module's `trackplayer.*` commands.
 */
class TrackPlayerPlaybackService : MediaLibraryService() {

    private lateinit var exoPlayer: ExoPlayer
    private lateinit var session: MediaLibrarySession
    private var config = PlayerConfig()
    private var browseTree = BrowseTree()
    /**
     * Null when the config sets no cache size; preload then returns at once, and the player reads
     * straight from upstream.
     */
    private var cacheFactory: CacheDataSource.Factory? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs preloads and progress posts off the main thread; onDestroy shuts it down.
     */
    private val worker = Executors.newCachedThreadPool()
    /**
     * One writer per URI, so a second preload of the same URI is ignored and cancel_preload can
     * find the writer to cancel.
     */
    private val preloads = ConcurrentHashMap<String, CacheWriter>()
    /**
     * Lazy because property initializers run before the service has a base context, and
     * getSharedPreferences needs that context.
     */
    private val prefs by lazy { getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, MODE_PRIVATE) }

    /**
     * The default commands plus one SessionCommand per COMMANDS entry, prefixed with trackplayer.;
     * onCustomCommand strips the prefix again before matching.
     */
    private val sessionCommands by lazy {
        MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon().apply {
            COMMANDS.forEach { add(SessionCommand("trackplayer.$it", Bundle.EMPTY)) }
        }.build()
    }

    companion object {
        /**
         * Every name here has a branch in onCustomCommand; a new command needs both an entry here,
         * which makes it available to controllers, and a branch there.
         */
        private val COMMANDS = listOf(
            "play", "pause", "stop", "seek_to", "seek_by", "seek_to_next", "seek_to_previous",
            "seek_to_live_edge", "update_commands", "update_progress_sync_headers",
            "update_browse_tree", "preload", "cancel_preload", "sleep_after_time",
            "sleep_after_media_item", "cancel_sleep_timer",
        )

        /** The player commands that each remote capability stands for. */
        private val CAPABILITY_COMMANDS = mapOf(
            PlaybackCapability.PLAY_PAUSE to intArrayOf(Player.COMMAND_PLAY_PAUSE),
            PlaybackCapability.NEXT to intArrayOf(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM),
            PlaybackCapability.PREVIOUS to intArrayOf(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM),
            PlaybackCapability.SKIP_FORWARD to intArrayOf(Player.COMMAND_SEEK_FORWARD),
            PlaybackCapability.SKIP_BACKWARD to intArrayOf(Player.COMMAND_SEEK_BACK),
            PlaybackCapability.SEEK to intArrayOf(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM),
            PlaybackCapability.STOP to intArrayOf(Player.COMMAND_STOP),
        )

        /** Sent to the controllers with a remote command that JS handles. */
        const val REMOTE_COMMAND = "trackplayer.remote_command"
        /**
         * The id of the root folder that browsers start from; its children are the categories.
         */
        private const val ROOT_ID = "root"
        /**
         * Category folders get this prefix plus their index, so the third category is category/2.
         * The ids follow the current browseTree, so they shift when the tree is replaced.
         */
        private const val CATEGORY_ID = "category/"
        /**
         * The time-based sleep timer wakes this often to step the fade and refresh the saved
         * remaining time.
         */
        private const val SLEEP_TICK_MS = 200L

        /**
         * Shared with getCache across threads. onCreate sets it, and onDestroy releases it and
         * sets it back to null.
         */
        @Volatile
        private var cache: SimpleCache? = null

        /** The running service's cache, or null when no cache is configured. */
        fun getCache(): Cache? = cache

        /**
         * Removes the cached data of every key; does nothing when no cache exists.
         */
        fun clearCache() {
            cache?.let { c -> c.keys.forEach(c::removeResource) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Reads what the module saved before it started the service; a config saved later only
        // takes effect through update_commands or update_progress_sync_headers.
        config = PlayerConfig().restore(this)
        browseTree = BrowseTree.restore(this)
        val upstream = DefaultDataSource.Factory(this)
        // A cache exists only when cacheMaxSizeBytes is set, and least recently used data is
        // evicted beyond that size.
        cache = config.cacheMaxSizeBytes?.let {
            SimpleCache(File(cacheDir, "trackplayer"), LeastRecentlyUsedCacheEvictor(it), StandaloneDatabaseProvider(this))
        }
        // Reads through the cache and fetches from upstream on a miss, writing what it fetches
        // into the cache.
        cacheFactory = cache?.let { CacheDataSource.Factory().setCache(it).setUpstreamDataSourceFactory(upstream) }
        // A missing or unrecognised contentType falls back to AUDIO_CONTENT_TYPE_UNKNOWN.
        val contentType = when (config.contentType) {
            "music" -> C.AUDIO_CONTENT_TYPE_MUSIC
            "speech" -> C.AUDIO_CONTENT_TYPE_SPEECH
            "movie" -> C.AUDIO_CONTENT_TYPE_MOVIE
            "sonification" -> C.AUDIO_CONTENT_TYPE_SONIFICATION
            else -> C.AUDIO_CONTENT_TYPE_UNKNOWN
        }
        // The second argument of setAudioAttributes turns audio focus handling on only for
        // exclusive mixing, so other modes leave other apps' audio alone.
        exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(cacheFactory ?: upstream))
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(contentType).build(),
                config.audioMixing == "exclusive",
            )
            .setHandleAudioBecomingNoisy(config.handleAudioBecomingNoisy)
            .setSkipSilenceEnabled(config.skipSilenceEnabled)
            .setWakeMode(
                when (config.wakeMode) {
                    WakeMode.NONE -> C.WAKE_MODE_NONE
                    WakeMode.LOCAL -> C.WAKE_MODE_LOCAL
                    WakeMode.NETWORK -> C.WAKE_MODE_NETWORK
                }
            )
            .build()
        // The listener sits on the ExoPlayer itself, so it sees changes from the module's commands
        // and from remote controllers alike.
        exoPlayer.addListener(playerListener)
        // The session gets the SessionPlayer wrapper, so commands from remote controllers pass
        // through its handling checks.
        session = MediaLibrarySession.Builder(this, SessionPlayer(exoPlayer), sessionCallback).build()

        // Without a configured id, the notification provider's default channel is used.
        val channelId = config.notificationChannelId ?: DefaultMediaNotificationProvider.DEFAULT_CHANNEL_ID
        // A channel is created only when a name is given; with an id but no name, the channel is
        // expected to exist already.
        config.notificationChannelName?.let {
            NotificationManagerCompat.from(this).createNotificationChannel(
                NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_LOW).setName(it).build()
            )
        }
        val provider = DefaultMediaNotificationProvider.Builder(this).setChannelId(channelId).build()
        // The icon is named as a drawable resource; getIdentifier returns 0 for an unknown name,
        // and the default icon then stays.
        config.notificationSmallIcon?.let { resources.getIdentifier(it, "drawable", packageName) }
            ?.takeIf { it != 0 }?.let(provider::setSmallIcon)
        setMediaNotificationProvider(provider)
        // Registered last, so ServiceControl only ever points at a fully built service.
        ServiceControl.service = this
    }

    /**
     * Every controller, including the module's own, shares this one session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // STOP pauses playback and ends the service when the app's task is removed; CONTINUE
        // leaves that to the base class.
        if (config.taskRemovedBehavior == TaskRemovedBehavior.STOP) pauseAllPlayersAndStopSelf()
        else super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Unregistered first so that ServiceControl.stop no longer reaches this instance. Pending
        // sleep ticks and progress posts are dropped next, so none runs on a released player.
        ServiceControl.service = null
        handler.removeCallbacksAndMessages(null)
        preloads.values.forEach { it.cancel() }
        worker.shutdown()
        session.release()
        exoPlayer.release()
        cache?.release()
        cache = null
        super.onDestroy()
    }

    /** The remote player commands offered, as the capabilities allow. */
    private fun playerCommands(): Player.Commands {
        // Starts from the defaults and removes the commands of each capability missing from
        // availableCommands. For example, without NEXT both SEEK_TO_NEXT and
        // SEEK_TO_NEXT_MEDIA_ITEM go.
        val commands = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
        CAPABILITY_COMMANDS.forEach { (capability, ids) ->
            if (capability !in config.availableCommands) commands.removeAll(*ids)
        }
        return commands.build()
    }

    /**
     * Clamps the target to the range from 0 to the duration, or only at 0 when the duration is
     * unknown. At 5000 ms, an offset of -10000 gives -5000 and seeks to 0; at 170000 ms with 30000
     * and a duration of 180000, it seeks to 180000.
     */
    private fun seekBy(offsetMs: Long) {
        val duration = exoPlayer.duration
        val target = (exoPlayer.currentPosition + offsetMs).let { if (duration != C.TIME_UNSET) minOf(it, duration) else it }
        exoPlayer.seekTo(maxOf(target, 0L))
    }

    // ==================== Session ====================

    private val sessionCallback = object : MediaLibrarySession.Callback {
        // Each controller gets the trackplayer commands and the player commands that the config
        // allowed when it connected; update_commands refreshes both later.
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo) =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands)
                .setAvailablePlayerCommands(playerCommands())
                .build()

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // The module's commands act on the ExoPlayer itself, so remote handling never holds them back.
            when (customCommand.customAction.removePrefix("trackplayer.")) {
                "play" -> {
                    // With LIVE_EDGE, a live stream resumes at its default position rather than
                    // where it was paused.
                    if (exoPlayer.isCurrentMediaItemLive && config.liveResumeBehavior == LiveResumeBehavior.LIVE_EDGE) {
                        exoPlayer.seekToDefaultPosition()
                    }
                    // Media3's helper prepares an idle player and restarts an ended one before it
                    // plays, so play works in every state.
                    Util.handlePlayButtonAction(exoPlayer)
                }
                "pause" -> exoPlayer.pause()
                "stop" -> exoPlayer.stop()
                "seek_to" -> exoPlayer.seekTo(args.getLong("positionMs"))
                "seek_by" -> seekBy((args.getDouble("offsetSeconds") * 1000).toLong())
                "seek_to_next" -> exoPlayer.seekToNext()
                "seek_to_previous" -> exoPlayer.seekToPrevious()
                "seek_to_live_edge" -> exoPlayer.seekToDefaultPosition()
                "update_commands" -> {
                    // Reloads the whole saved config and pushes the recomputed player commands to
                    // every connected controller.
                    config = PlayerConfig().restore(this@TrackPlayerPlaybackService)
                    session.connectedControllers.forEach { session.setAvailableCommands(it, sessionCommands, playerCommands()) }
                }
                "update_progress_sync_headers" -> config = PlayerConfig().restore(this@TrackPlayerPlaybackService)
                "update_browse_tree" -> browseTree = BrowseTree.restore(this@TrackPlayerPlaybackService)
                "preload" -> args.getString("uri")?.let { preload(it, args.getDouble("durationSeconds")) }
                "cancel_preload" -> preloads.remove(args.getString("uri"))?.cancel()
                "sleep_after_time" -> sleepAfterTime(args.getDouble("seconds"), args.getDouble("fadeOutSeconds"))
                "sleep_after_media_item" -> sleepAfterMediaItem(args.getInt("index"))
                "cancel_sleep_timer" -> cancelSleepTimer()
                else -> return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
            }
            // Each command has already run on this call, so the success answers right away.
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        /** Items that come with no URI, as a media browser sends them, are found in the browse tree by their id. */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
            mediaItems.map { item ->
                if (item.localConfiguration != null) item
                else browseTree.categories.flatMap { it.items }
                    .firstOrNull { TrackData.resolveUrl(this@TrackPlayerPlaybackService, it.url) == item.mediaId }
                    ?.toMediaItem(this@TrackPlayerPlaybackService) ?: item
            }.toMutableList()
        )

        // The root is a browsable folder with an empty title, and the caller's params are echoed
        // back.
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(folder(ROOT_ID, ""), params))

        // Returns every child at once, whatever page and pageSize ask for.
        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // The root lists one folder per category, each with its index in the id.
            val children = if (parentId == ROOT_ID) {
                browseTree.categories.mapIndexed { i, category -> folder("$CATEGORY_ID$i", category.title) }
            } else {
                // The text after the prefix must parse as an index into the categories. category/1
                // gives the second one, and category/x or an index out of range gives -1 or no
                // match, which is answered with ERROR_BAD_VALUE.
                browseTree.categories.getOrNull(parentId.removePrefix(CATEGORY_ID).toIntOrNull() ?: -1)
                    ?.items?.map { it.toMediaItem(this@TrackPlayerPlaybackService) }
                    ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
            }
            return Futures.immediateFuture(LibraryResult.ofItemList(children, params))
        }
    }

    /**
     * Folders are browsable but not playable and have no URI.
     */
    private fun folder(id: String, title: String) = MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false).build())
        .build()

    /**
     * The session's player. Remote controllers' commands reach it (the module sends its own as
     * custom commands), and `remoteControlHandling` decides whether they run here or go to JS.
     */
    private inner class SessionPlayer(player: ExoPlayer) : ForwardingPlayer(player) {
        // Maps each caller's listener to its proxy, so removeListener can remove the wrapper that
        // was actually added.
        private val listeners = HashMap<Player.Listener, Player.Listener>()

        // Returns true when the command should run here. HYBRID looks up the capability's jsName
        // in perCommandHandling and defaults to NATIVE. Any other result, even HYBRID given as a
        // per-command value, broadcasts the command to every controller and returns false, so the
        // player does nothing. A position of 90500 ms is sent as 90.5 seconds.
        private fun native(capability: PlaybackCapability, command: String, positionMs: Long? = null): Boolean {
            val handling = config.remoteControlHandling.let {
                if (it == RemoteControlHandling.HYBRID) config.perCommandHandling[capability.jsName] ?: RemoteControlHandling.NATIVE else it
            }
            if (handling == RemoteControlHandling.NATIVE) return true
            session.broadcastCustomCommand(
                SessionCommand(REMOTE_COMMAND, Bundle.EMPTY),
                Bundle().apply {
                    putString("command", command)
                    positionMs?.let { putDouble("position", it / 1000.0) }
                }
            )
            return false
        }

        override fun play() { if (native(PlaybackCapability.PLAY_PAUSE, "play")) super.play() }
        override fun pause() { if (native(PlaybackCapability.PLAY_PAUSE, "pause")) super.pause() }
        override fun stop() { if (native(PlaybackCapability.STOP, "stop")) super.stop() }
        override fun seekToNext() { if (native(PlaybackCapability.NEXT, "next")) super.seekToNext() }
        override fun seekToNextMediaItem() { if (native(PlaybackCapability.NEXT, "next")) super.seekToNextMediaItem() }
        override fun seekToPrevious() { if (native(PlaybackCapability.PREVIOUS, "previous")) super.seekToPrevious() }
        override fun seekToPreviousMediaItem() { if (native(PlaybackCapability.PREVIOUS, "previous")) super.seekToPreviousMediaItem() }
        // Both skips use the service's seekBy on the ExoPlayer, so they are clamped the same way
        // as seek_by.
        override fun seekForward() { if (native(PlaybackCapability.SKIP_FORWARD, "skipForward")) seekBy(seekForwardIncrement) }
        override fun seekBack() { if (native(PlaybackCapability.SKIP_BACKWARD, "skipBackward")) seekBy(-seekBackIncrement) }
        override fun seekTo(positionMs: Long) { if (native(PlaybackCapability.SEEK, "seek", positionMs)) super.seekTo(positionMs) }
        // The intervals are configured in seconds, so 15 becomes 15000 ms.
        override fun getSeekForwardIncrement() = config.forwardInterval * 1000
        override fun getSeekBackIncrement() = config.backwardInterval * 1000

        /** Without `autoUpdateMetadataFromStream`, what the stream carries never reaches the controllers. */
        override fun getMediaMetadata(): MediaMetadata =
            if (config.autoUpdateMetadataFromStream) super.getMediaMetadata()
            else currentMediaItem?.mediaMetadata ?: MediaMetadata.EMPTY

        override fun addListener(listener: Player.Listener) {
            // Each proxy replaces the metadata in onMediaMetadataChanged with this player's
            // getMediaMetadata, so the autoUpdateMetadataFromStream rule holds for listeners too.
            // Every other call passes through unchanged, with orEmpty covering methods that take
            // no arguments. Adding the same listener twice reuses its proxy.
            super.addListener(listeners.getOrPut(listener) {
                Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Player.Listener::class.java)) { _, method, args ->
                    if (method.name == "onMediaMetadataChanged") listener.onMediaMetadataChanged(mediaMetadata)
                    else method.invoke(listener, *args.orEmpty())
                } as Player.Listener
            })
        }

        override fun removeListener(listener: Player.Listener) {
            // A listener added without a proxy falls back to itself.
            super.removeListener(listeners.remove(listener) ?: listener)
        }
    }

    // ==================== Player events: preload window, sleep timer, progress sync ====================

    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val current = exoPlayer.currentMediaItemIndex
            // Preloads up to preloadWindow items after the current one, stopping at the last
            // index. With current 2, a window of 3 and 4 items, only index 3 is preloaded; a
            // window of 0 gives an empty range.
            for (index in current + 1..minOf(current + config.preloadWindow, exoPlayer.mediaItemCount - 1)) {
                exoPlayer.getMediaItemAt(index).localConfiguration?.let { preload(it.uri.toString()) }
            }
            // Arms the pause at the end of the item only while the media-item sleep timer's index
            // is the current item.
            exoPlayer.pauseAtEndOfMediaItems = sleepIndex == current
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // The player has paused at the end of the sleep timer's item, so the timer is done;
            // cancelling also disarms the pause and clears the saved state.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM && sleepIndex != null) cancelSleepTimer()
        }

        // Each change in play state restarts or clears the pending progress post.
        override fun onIsPlayingChanged(isPlaying: Boolean) = scheduleProgressSync()
    }

    // ==================== Cache ====================

    /** Writes the URI's bytes, or their first [seconds] when above 0, into the cache in the background; without a cache it does nothing. */
    private fun preload(uri: String, seconds: Double = 0.0) {
        val factory = cacheFactory ?: return
        if (preloads.containsKey(uri)) return
        // The writer for the whole file is registered before the worker runs, so a repeated
        // preload or a cancel sees it straight away.
        val writer = CacheWriter(factory.createDataSource(), DataSpec(Uri.parse(uri)), null, null)
        preloads[uri] = writer
        worker.execute {
            var current = writer
            try {
                // Seconds become bytes at the stream's average bitrate; when that is unknown, all of it is written.
                val bitrate = if (seconds <= 0) null else runCatching {
                    // The bitrate comes from the first format of the first track group; a failure
                    // or a value that is not above 0 leaves null.
                    MetadataRetriever.retrieveMetadata(this, MediaItem.fromUri(uri)).get()[0].getFormat(0).averageBitrate
                }.getOrNull()?.takeIf { it > 0 }
                // Seconds become bytes at bitrate / 8: 30 seconds at 128000 bps is 480000 bytes.
                val part = bitrate?.let { CacheWriter(factory.createDataSource(), DataSpec(Uri.parse(uri), 0, (seconds * it / 8).toLong()), null, null) }
                // The swap succeeds only while the original writer is still registered; after
                // cancel_preload has removed it, the part writer is never registered and the
                // original writer stays current.
                if (part != null && preloads.replace(uri, writer, part)) current = part
                current.cache()
            } catch (_: Exception) {
                // Cancelled or failed: what was written stays cached.
            } finally {
                // Removes the entry only if it still belongs to this writer, so a newer preload of
                // the same URI is left alone.
                preloads.remove(uri, current)
            }
        }
    }

    // ==================== Sleep timer ====================

    private var sleepIndex: Int? = null
    /**
     * The elapsedRealtime in ms at which the fade starts; playback stops fadeOutMs later.
     */
    private var sleepEndsAt = 0L
    private var fadeOutMs = 0L
    /**
     * Saved on the first fade tick and put back by cancelSleepTimer, so the fade never changes the
     * lasting volume.
     */
    private var volumeBeforeFade: Float? = null

    private val sleepTick = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            // Checked before the fade, so a fadeOutMs of 0 pauses at once and never divides by
            // zero.
            if (now >= sleepEndsAt + fadeOutMs) {
                exoPlayer.pause()
                cancelSleepTimer()
                return
            }
            if (now >= sleepEndsAt) {
                val volume = volumeBeforeFade ?: exoPlayer.volume.also { volumeBeforeFade = it }
                // Scales the volume linearly toward 0. With a 10000 ms fade, 5000 ms into it the
                // volume is half of what it was.
                exoPlayer.volume = volume * (sleepEndsAt + fadeOutMs - now) / fadeOutMs
            }
            // Saves the time left before the fade starts, which stays at 0 during the fade.
            saveSleepTimer(
                JSONObject().put("type", "time")
                    .put("remainingSeconds", maxOf(sleepEndsAt - now, 0L) / 1000.0)
                    .put("fadeOutSeconds", fadeOutMs / 1000.0)
            )
            handler.postDelayed(this, SLEEP_TICK_MS)
        }
    }

    private fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double) {
        // Cancelling first makes sure only one timer of either kind is active.
        cancelSleepTimer()
        sleepEndsAt = SystemClock.elapsedRealtime() + (seconds * 1000).toLong()
        fadeOutMs = (fadeOutSeconds * 1000).toLong()
        // The first tick runs at once, so the state is saved right away and a timer of 0 seconds
        // with no fade pauses immediately.
        sleepTick.run()
    }

    private fun sleepAfterMediaItem(index: Int) {
        cancelSleepTimer()
        sleepIndex = index
        // If the item is already playing, the pause at its end is armed now; otherwise
        // onMediaItemTransition arms it when the item is reached.
        exoPlayer.pauseAtEndOfMediaItems = exoPlayer.currentMediaItemIndex == index
        saveSleepTimer(JSONObject().put("type", "media_item").put("index", index))
    }

    /**
     * Resets what both timers set, restores any faded volume and deletes the saved state. The
     * timers themselves and each new timer call it.
     */
    private fun cancelSleepTimer() {
        handler.removeCallbacks(sleepTick)
        volumeBeforeFade?.let { exoPlayer.volume = it }
        volumeBeforeFade = null
        sleepIndex = null
        exoPlayer.pauseAtEndOfMediaItems = false
        prefs.edit { remove("sleep_timer_state") }
    }

    private fun saveSleepTimer(state: JSONObject) {
        prefs.edit { putString("sleep_timer_state", state.toString()) }
    }

    // ==================== Progress sync ====================

    private val syncProgress = Runnable {
        val url = config.progressSyncHttpUrl
        val headers = config.progressSyncHttpHeaders.orEmpty()
        // The player is read here on the main thread, and only the network call goes to the
        // worker. An unknown duration, which is negative, is sent as 0, and a position of 65432 ms
        // as 65.432.
        val body = JSONObject()
            .put("url", exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString())
            .put("position", exoPlayer.currentPosition / 1000.0)
            .put("duration", maxOf(exoPlayer.duration, 0L) / 1000.0)
            .toString()
        worker.execute {
            try {
                (URL(url).openConnection() as HttpURLConnection).run {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // Added after the content type, so a configured Content-Type header replaces
                    // the default.
                    headers.forEach(::setRequestProperty)
                    outputStream.use { it.write(body.toByteArray()) }
                    // Reading the response code makes the request complete before the connection
                    // is closed.
                    responseCode
                    disconnect()
                }
            } catch (_: Exception) {
                // A failed report is dropped; the next one still goes.
            }
        }
        // Each post schedules the next one, which scheduleProgressSync only does while playback
        // goes on.
        scheduleProgressSync()
    }

    /** While playing, with an interval above 0 and a URL, the next report goes one interval from now. */
    private fun scheduleProgressSync() {
        // Clearing first leaves at most one post pending.
        handler.removeCallbacks(syncProgress)
        // An interval of 30.0 seconds becomes 30000 ms, and 0 turns the reports off.
        val intervalMs = (config.progressSyncIntervalSeconds * 1000).toLong()
        if (exoPlayer.isPlaying && intervalMs > 0 && config.progressSyncHttpUrl != null) {
            handler.postDelayed(syncProgress, intervalMs)
        }
    }
}
