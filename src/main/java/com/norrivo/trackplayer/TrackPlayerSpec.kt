/*
 * Declares, as abstract members of a React Native native module, each operation the TrackPlayer
 * module exposes to JS, leaving the player behaviour to a concrete subclass. Indices, positions,
 * speeds and counts are typed Double because JS numbers cross the bridge as doubles, so
 * implementations convert them to integers or milliseconds themselves. Getters with nullable maps,
 * arrays or an index return null when there is nothing to report, and structured data moves both
 * ways as readable and writable maps and arrays.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * What the TrackPlayer module offers JS.
 */
abstract class TrackPlayerSpec(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    abstract fun setupPlayer(map: ReadableMap)
    abstract fun setMediaItem(map: ReadableMap)
    abstract fun setMediaItems(data: ReadableArray, startIndex: Double)
    abstract fun addMediaItem(map: ReadableMap)
    abstract fun addMediaItems(data: ReadableArray)
    abstract fun insertMediaItem(index: Double, map: ReadableMap)
    abstract fun insertMediaItems(index: Double, data: ReadableArray)
    abstract fun moveMediaItem(fromIndex: Double, toIndex: Double)
    abstract fun removeMediaItem(index: Double)
    /**
     * The tests treat toIndex as exclusive: removing 0.0 to 2.0 from a four-item queue leaves its
     * last two items.
     */
    abstract fun removeMediaItems(fromIndex: Double, toIndex: Double)
    abstract fun clear()
    abstract fun replaceMediaItem(index: Double, map: ReadableMap)
    abstract fun play()
    abstract fun pause()
    abstract fun stop()
    /**
     * Positions are in seconds; the tests seek to 4.5 and read 4.5 back from getProgress.
     */
    abstract fun seekTo(position: Double)
    abstract fun seekBy(offset: Double)
    abstract fun skipToNext()
    abstract fun skipToPrevious()
    abstract fun skipToIndex(index: Double)
    abstract fun seekToLiveEdge()
    abstract fun retry()
    abstract fun setPlaybackSpeed(speed: Double)
    abstract fun getPlaybackSpeed(): Double
    abstract fun setRepeatMode(mode: String)
    abstract fun getRepeatMode(): String
    abstract fun setShuffleEnabled(enabled: Boolean)
    abstract fun isShuffleEnabled(): Boolean
    abstract fun isPlaying(): Boolean
    abstract fun getPlaybackState(): String
    abstract fun getActiveMediaItemIndex(): Double?
    abstract fun getActiveMediaItem(): WritableMap?
    abstract fun getQueue(): WritableArray?
    abstract fun getProgress(): WritableMap?
    abstract fun getVolume(): Double
    abstract fun setVolume(volume: Double)
    /**
     * These two follow the React Native event emitter convention, where JS reports listeners added
     * by event name and removed by count.
     */
    abstract fun addListener(eventType: String)
    abstract fun removeListeners(count: Double)
    abstract fun setCommands(commands: ReadableMap)
    abstract fun updateProgressSyncHeaders(headers: ReadableMap)
    abstract fun setBrowseTree(categories: ReadableArray)
    abstract fun updateMetadata(index: Double, metadata: ReadableMap)
    abstract fun cancelPreload(item: ReadableMap)
    abstract fun sleepAfterMediaItemAtIndex(index: Double)
    abstract fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double)
    abstract fun getSleepTimer(): WritableMap?
    abstract fun cancelSleepTimer()
    abstract fun preload(item: ReadableMap, duration: Double)
    abstract fun clearCache()
    abstract fun destroy()
}
