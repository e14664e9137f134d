/*
 * Checks that setup options reach the player, audio focus, the foreground notification and task
 * removal, and that unknown values fall back to defaults. Audio focus is read through the
 * Robolectric shadow of the audio manager, which records the last focus request.
 */
package com.norrivo.trackplayer

import android.media.AudioManager
import androidx.media3.common.C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : PlayerTest() {
    private val audioManager get() = shadowOf(host.app.getSystemService(AudioManager::class.java))

    private fun play() {
        module.setMediaItems(tracks(host.wav("a")), 0.0)
        module.play()
        host.run(3000) { module.isPlaying() }
    }

    @Test
    fun setupOptionsReachTheService() {
        host.setup(
            map(
                "contentType", "speech", "audioMixing", "mix",
                "android", map(
                    "skipSilenceEnabled", true, "taskRemovedBehavior", "stop",
                    "notification", map("channelId", "tp", "channelName", "Playback", "smallIcon", "media3_icon_circular_play"),
                ),
            )
        )
        assertEquals(C.AUDIO_CONTENT_TYPE_SPEECH, exoPlayer.audioAttributes.contentType)
        assertTrue(exoPlayer.skipSilenceEnabled)
        play()
        // With audioMixing set to mix, no audio focus request is expected once playing.
        assertNull(audioManager.lastAudioFocusRequest)
        val notification = shadowOf(host.service).lastForegroundNotification
        assertEquals("tp", notification.channelId)
        // The icon name is looked up as a drawable in the app's package and compared by resource
        // id.
        assertEquals(host.app.resources.getIdentifier("media3_icon_circular_play", "drawable", host.app.packageName), notification.smallIcon.resId)
        assertEquals("Playback", host.app.getSystemService(android.app.NotificationManager::class.java)!!.getNotificationChannel("tp").name)
        // taskRemovedBehavior stop should pause playback and make the service stop itself.
        host.service.onTaskRemoved(null)
        assertFalse(exoPlayer.isPlaying)
        assertTrue(shadowOf(host.service).isStoppedBySelf)
    }

    @Test
    fun defaultsTakeFocusAndPlayOnWhenTheTaskIsRemoved() {
        host.setup(map("contentType", "podcast", "android", map("notification", map("smallIcon", "no_such_icon"))))
        // podcast is expected to map to no known content type, leaving it unknown.
        assertEquals(C.AUDIO_CONTENT_TYPE_UNKNOWN, exoPlayer.audioAttributes.contentType)
        play()
        assertNotNull(audioManager.lastAudioFocusRequest)
        // An icon name with no drawable is expected to fall back to
        // media3_notification_small_icon.
        assertEquals(host.app.resources.getIdentifier("media3_notification_small_icon", "drawable", host.app.packageName), shadowOf(host.service).lastForegroundNotification.smallIcon.resId)
        host.service.onTaskRemoved(null)
        // Without a taskRemovedBehavior option, removing the task leaves playback running and the
        // service alive.
        assertTrue(exoPlayer.isPlaying)
        assertFalse(shadowOf(host.service).isStoppedBySelf)
    }
}
