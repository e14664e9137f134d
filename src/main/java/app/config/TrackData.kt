package app.config

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import kotlinx.serialization.Serializable

/**
 * A track as JS describes it: its url and the metadata shown for it.
 */
@Serializable
data class TrackData(
    val url: String,
    val title: String? = null,
    val artist: String? = null,
    val albumTitle: String? = null,
    val artworkUrl: String? = null,
    val description: String? = null,
) {
    /** The media id is the resolved URI, so an item can be found again by it. */
    fun toMediaItem(context: Context): MediaItem {
        val uri = resolveUrl(context, url)
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(albumTitle)
            .setArtworkUri(artworkUrl?.let { Uri.parse(it) })
            .setDescription(description)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .build()
        return MediaItem.Builder().setMediaId(uri).setUri(uri).setMediaMetadata(metadata).build()
    }

    fun toMap(): WritableMap = Arguments.createMap().apply {
        putString("url", url)
        putString("title", title)
        putString("artist", artist)
        putString("albumTitle", albumTitle)
        putString("artworkUrl", artworkUrl)
        putString("description", description)
    }

    companion object {
        /** The url is a string or a map with `uri`. */
        fun fromMap(map: ReadableMap): TrackData {
            val url = if (map.hasKey("url") && map.getType("url") == ReadableType.Map) {
                map.getMap("url")?.getString("uri")
            } else if (map.hasKey("url")) map.getString("url") else null
            fun text(key: String) = if (map.hasKey(key)) map.getString(key) else null
            return TrackData(
                url ?: "",
                text("title"),
                text("artist"),
                text("albumTitle"),
                text("artworkUrl"),
                text("description"),
            )
        }

        fun fromMediaItem(item: MediaItem): TrackData = with(item.mediaMetadata) {
            TrackData(
                item.localConfiguration?.uri?.toString() ?: item.mediaId,
                title?.toString(),
                artist?.toString(),
                albumTitle?.toString(),
                artworkUri?.toString(),
                description?.toString(),
            )
        }

        /**
         * A URL with a scheme stays as it is; a bare name, as React Native hands bundled assets
         * over in release builds, is the app's raw resource of that name.
         */
        fun resolveUrl(context: Context, url: String): String =
            if (Uri.parse(url).scheme != null) url
            else "android.resource://${context.packageName}/raw/$url"
    }
}
