/*
 * Base class for the Robolectric tests: each one gets a fresh Host with the module and ExoPlayer,
 * helpers for JS-shaped maps and arrays, an await for futures, and a local HTTP server. tearDown
 * stops the server and service and clears MediaCodecUtil's decoder cache between tests.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.SessionToken
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.google.common.util.concurrent.ListenableFuture
import com.sun.net.httpserver.HttpServer
import example.Host
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress

/** What the tests share: the host, JS-like maps, and a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
abstract class PlayerTest {
    val host = Host()
    val module get() = host.module
    val exoPlayer get() = host.exoPlayer
    private var server: HttpServer? = null

    val token get() = SessionToken(host.app, ComponentName(host.app, TrackPlayerPlaybackService::class.java))

    /**
     * The host is pumped until isDone so that get() returns at once for a finished future instead
     * of blocking the test thread.
     */
    fun <T> await(future: ListenableFuture<T>): T {
        host.run(3000) { future.isDone }
        return future.get()
    }

    fun map(vararg pairs: Any?): JavaOnlyMap = JavaOnlyMap.of(*pairs)
    /**
     * Each title is the last path segment, so a url ending in /a.wav gets title a.wav.
     */
    fun tracks(vararg urls: String) = JavaOnlyArray.from(urls.map { map("url", it, "title", it.substringAfterLast('/')) })
    fun events(name: String) = host.events.filter { it.first == name }.map { it.second as JavaOnlyMap }

    /** Serves [file] slowly at `/track.wav` on 127.0.0.1 and records the bodies and X-Token headers POSTed to `/sync`. */
    fun serve(file: File, posts: MutableList<Pair<String, String?>> = mutableListOf()): String {
        // A repeated call stops the previous server first, so only one listens at a time.
        server?.stop(0)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        server.createContext("/track.wav") { exchange ->
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { out ->
                file.readBytes().asList().chunked(file.length().toInt() / 8 + 1).forEach { Thread.sleep(50); out.write(it.toByteArray()); out.flush() }
            }
        }
        server.createContext("/sync") { exchange ->
            synchronized(posts) { posts += exchange.requestBody.readBytes().decodeToString() to exchange.requestHeaders.getFirst("X-Token") }
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() {
        server?.stop(0)
        host.service.onDestroy()
        MediaCodecUtil.clearDecoderInfoCache()
    }
}
