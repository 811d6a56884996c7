/*
 * Checks that TaskRunner routes its arguments by the final integer to the right receiver. Type 5
 * queues an update download, and type 6 POSTs a push message to a local server on port 8091. The
 * remaining types hand their arguments to library callbacks, or set fields on a source. Each check
 * calls run() directly and then reads the shared seen queue with a timeout, because some callbacks
 * deliver on other threads.
 */
package unnamed

import ag.coin.MainActivity
import android.app.DownloadManager
import android.content.Intent
import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.ads.ServerSideAdInsertionMediaSource
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.EnhancedIntentService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    /**
     * Each test builds its own MainActivity; its preferences, push key and downloadId are what
     * types 5 and 6 are checked against.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Every callback under test appends here, and next() waits up to 5 s for each item in turn.
     */
    private val seen = LinkedBlockingQueue<Any>()

    /**
     * A one-thread pool for each use, since the font path is expected to shut it down after
     * delivering.
     */
    private fun executor() = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())

    /**
     * Only the cct backend is registered. Its transform prefixes cct:, so an event named opened
     * arriving as cct:opened shows that transform ran before send.
     */
    private fun scheduler() = EventScheduler(BackendRegistry(mapOf("cct" to object : TransportFactory {
        override fun transform(event: EventContext) = EventContext("cct:" + event.name, event.payload)
        override fun send(event: EventContext) { seen.add(event.name) }
    })), SerialExecutor())

    private val fonts = object : InitCallback {
        override fun onInitialized(font: Any) { seen.add(font) }
        override fun onFailed(error: Throwable) { seen.add(error.message!!) }
    }

    private fun next() = seen.poll(5, TimeUnit.SECONDS)

    @Test
    fun downloadsTheUpdate() {
        TaskRunner(UpdateDownloader(activity), "http://127.0.0.1/update.apk", activity, 5).run()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The shadow DownloadManager keeps the enqueued request under the id that was stored in
        // activity.downloadId.
        assertEquals("http://127.0.0.1/update.apk", shadowOf(downloads.getRequest(activity.downloadId)).uri.toString())
    }

    @Test
    fun sendsThePush() {
        val push = HttpServer.create(InetSocketAddress("127.0.0.1", 8091), 0)
        push.createContext("/send") { exchange ->
            seen.add(exchange.requestHeaders.getFirst("x-api-key"))
            seen.add(JSONObject(exchange.requestBody.reader().readText()))
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        push.start()
        // commit() writes synchronously, so the cached token is in place before the task reads it.
        activity.securePrefs.edit().putString("fcm_token_cache", "token-1").commit()
        TaskRunner(activity, "Reçu", "10 AG-COIN", 6).run()
        // The test relies on run() finishing the POST before it returns, so both items are already
        // queued when the server stops.
        push.stop(0)
        assertEquals(activity.FCM_API_KEY, next())
        val payload = next() as JSONObject
        // The cached token becomes targetToken, and the title and body arguments pass through
        // unchanged.
        assertEquals(listOf("token-1", "Reçu", "10 AG-COIN"), listOf("targetToken", "title", "body").map(payload::getString))
    }

    @Test
    fun runsLibraryTasks() {
        TaskRunner(scheduler(), SendRequest("cct"), EventPayload(byteArrayOf(1)), EventContext("opened", EventPayload(byteArrayOf(1)))).run()
        assertEquals("cct:opened", next())

        // FontProviderLoader is a process-wide object, so this registration outlives the test; the
        // source name emoji links the request to this worker.
        FontProviderLoader.register("emoji", FontProviderConfig(FontRequestWorker { "emoji-font" }))
        TaskRunner(FontRequestHolder("emoji"), fonts, executor(), 3).run()
        assertEquals("emoji-font", next())

        val service = object : EnhancedIntentService() {
            override fun handleIntent(intent: Intent) { seen.add(intent.action!!) }
        }
        // The action arriving in handleIntent shows the task delivered this intent to the service.
        TaskRunner(service, Intent("com.google.firebase.MESSAGING_EVENT"), TaskCompletionSource<Void>(), 4).run()
        assertEquals("com.google.firebase.MESSAGING_EVENT", next())

        val format = Format()
        val evaluation = DecoderReuseEvaluation()
        TaskRunner(AudioRendererEventListener.EventDispatcher(object : AudioRendererEventListener {
            override fun onAudioInputFormatChanged(format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) { seen.add(format to decoderReuseEvaluation) }
        }), format, evaluation, 0).run()
        TaskRunner(VideoRendererEventListener.EventDispatcher(object : VideoRendererEventListener {
            override fun onVideoInputFormatChanged(format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) { seen.add(format to decoderReuseEvaluation) }
        }), format, evaluation, 11).run()
        // Types 0 and 11 pass the same format and evaluation to the audio listener and then the
        // video listener, in that order.
        assertEquals(listOf(format to evaluation, format to evaluation), listOf(next(), next()))

        val error = IllegalStateException("drm")
        TaskRunner(DrmSessionEventListener.EventDispatcher(), object : DrmSessionEventListener {
            override fun onDrmSessionManagerError(error: Exception) { seen.add(error) }
        }, error, 2).run()
        // assertSame shows the very exception object reaches the DRM listener.
        assertSame(error, next())

        val loadData = MediaLoadData()
        TaskRunner(MediaSourceEventListener.EventDispatcher(), object : MediaSourceEventListener {
            override fun onDownstreamFormatChanged(mediaLoadData: MediaLoadData) { seen.add(mediaLoadData) }
        }, loadData, 7).run()
        assertSame(loadData, next())

        val source3 = ServerSideAdInsertionMediaSource()
        val state = AdInsertionState("ads-1")
        val timeline = Timeline()
        TaskRunner(source3, state, timeline, 8).run()
        // Type 8 adds nothing to seen, so it is checked through the fields it sets on the source.
        assertEquals(state to timeline, source3.adInsertionState to source3.contentTimeline)

        val handler = TaskHandler()
        val message = Message(1, "timeline")
        TaskRunner(TimelineHolder { h, m -> seen.add(h to m) }, handler, message, 9).run()
        // Type 9 passes the handler and message to the holder unchanged; type 10 runs the given
        // runnable.
        assertEquals(handler to message, next())
        TaskRunner(handler, Runnable { seen.add("ran") }, "done", 10).run()
        assertEquals("ran", next())
    }

    @Test
    fun libraryTaskErrors() {
        val warnings = LinkedBlockingQueue<String>()
        // LOGGER is static, so this handler stays attached for the rest of the process.
        EventScheduler.LOGGER.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { warnings.add(record.message) }
            override fun flush() {}
            override fun close() {}
        })
        TaskRunner(scheduler(), SendRequest("missing"), EventPayload(byteArrayOf()), EventContext("opened", EventPayload(byteArrayOf()))).run()
        // An unregistered backend only logs a warning, and nothing reaches seen within 500 ms.
        assertEquals("Transport backend 'missing' is not registered", warnings.poll())
        assertNull(seen.poll(500, TimeUnit.MILLISECONDS))

        val fontExecutor = executor()
        // An unregistered font source reports its message through onFailed, and the executor
        // handed in is shut down afterwards.
        TaskRunner(FontRequestHolder("none"), fonts, fontExecutor, 3).run()
        assertEquals("EmojiCompat font provider not available on this device.", next())
        assertTrue(fontExecutor.isShutdown)
    }
}
