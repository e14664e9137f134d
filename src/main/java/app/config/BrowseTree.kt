package app.config

import android.content.Context
import androidx.core.content.edit
import com.facebook.react.bridge.ReadableArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The categories of tracks served to media browsers, persisted in shared preferences.
 */
@Serializable
data class BrowseTree(val categories: List<Category> = emptyList()) {
    @Serializable
    data class Category(val title: String, val items: List<TrackData>)

    fun save(context: Context) {
        context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE).edit {
            putString("browse_tree", Json.encodeToString(serializer(), this@BrowseTree))
        }
    }

    companion object {
        /** Each category is a map with a `title` and its `items`, track maps as the queue takes them. */
        fun fromArray(categories: ReadableArray) = BrowseTree(
            (0 until categories.size()).mapNotNull { i ->
                categories.getMap(i)?.let { category ->
                    val items = category.getArray("items")
                    Category(
                        category.getString("title") ?: "",
                        (0 until (items?.size() ?: 0)).mapNotNull { j -> items?.getMap(j)?.let(TrackData::fromMap) },
                    )
                }
            }
        )

        fun restore(context: Context): BrowseTree =
            context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
                .getString("browse_tree", null)
                ?.let { Json.decodeFromString(serializer(), it) } ?: BrowseTree()
    }
}
