/*
 * Checks that a category tree given to setBrowseTree is visible to a media3 MediaBrowser bound to
 * the playback service, that choosing a browsed item plays it with its url and title, and that an
 * empty tree leaves the root with no children.
 */
package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Test

class BrowseTreeTest : PlayerTest() {
    @Test
    fun browserWalksAndPlaysTheTree() {
        host.setup()
        val song = host.wav("song")
        module.setBrowseTree(JavaOnlyArray.of(map("title", "Rock", "items", JavaOnlyArray.of(map("url", song, "title", "Song")))))
        host.run(100)
        val browser = await(MediaBrowser.Builder(host.app, token).buildAsync())
        val root = await(browser.getLibraryRoot(null)).value!!
        val categories = await(browser.getChildren(root.mediaId, 0, 10, null)).value!!
        assertEquals(listOf("Rock"), categories.map { it.mediaMetadata.title })
        val songs = await(browser.getChildren(categories[0].mediaId, 0, 10, null)).value!!
        assertEquals(listOf("Song"), songs.map { it.mediaMetadata.title })
        // Only the media id is sent, so the url and title asserted below must come from the
        // service's own copy of the tree.
        browser.setMediaItem(MediaItem.Builder().setMediaId(songs[0].mediaId).build())
        host.run(200)
        assertEquals(song, module.getActiveMediaItem()!!.getString("url"))
        assertEquals("Song", module.getActiveMediaItem()!!.getString("title"))

        module.setBrowseTree(JavaOnlyArray())
        host.run(100)
        assertEquals(0, await(browser.getChildren(root.mediaId, 0, 10, null)).value!!.size)
    }
}
