/*
 * Runs one deferred job, chosen by taskType, on whatever thread executes this Runnable. Each
 * branch casts the three untyped arguments to the types it needs. Several branches hand those
 * arguments straight to media or messaging dispatch helpers. Others look up a transport backend
 * and enqueue a dispatch task, start an emoji font load on a given executor, post a push
 * notification over HTTP, or enqueue an update package with the system DownloadManager. The
 * argument order given to the constructor must match the casts of the chosen branch, or run throws
 * ClassCastException.
 */
package unnamed

import ag.coin.MainActivity

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast

import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.ads.ServerSideAdInsertionMediaSource
import androidx.media3.exoplayer.video.VideoRendererEventListener

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.EnhancedIntentService

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ThreadPoolExecutor

import org.json.JSONObject

/**
 * firstArg, secondArg and thirdArg are held untyped, and only taskType fixes what they mean, so
 * the same field is a scheduler in one job and an activity in another. taskType 0 goes to the
 * audio dispatcher, 1 to 10 each have their own branch, and any other value, negative included,
 * falls through to the video dispatcher call.
 */
class TaskRunner(val firstArg: Any?, val secondArg: Any?, val thirdArg: Any?, val taskType: Int) : Runnable {

    /**
     * Builds a type-1 job; payload is accepted but not stored, so run sees only scheduler, request
     * and event, with event in thirdArg.
     */
    constructor(scheduler: EventScheduler, request: SendRequest, payload: EventPayload, event: EventContext) : this(scheduler, request, event, 1)

    override fun run() {
        // Dispatch is a chain of equality tests: the nested != checks below send 5 and 6 to the
        // download and push blocks near the end, while 0 skips everything and reaches the final
        // audio call.
        if (taskType != 0) {
            if (taskType == 1) {
                // These casts sit outside the try, so a mismatched argument escapes run instead of
                // being logged.
                val scheduler = firstArg as EventScheduler
                val request = secondArg as SendRequest
                val backendName = request.backendName
                val event = thirdArg as EventContext
                val logger = EventScheduler.LOGGER
                try {
                    val backend = scheduler.backendRegistry.lookup(backendName)
                    // An unregistered backend name only logs a warning and drops the event;
                    // nothing is enqueued.
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        return
                    }
                    // The backend converts the event before it is wrapped, so the queued
                    // DispatchTask carries the backend's form rather than the raw event.
                    val transformed = backend.transform(event)
                    val task = DispatchTask(scheduler, request, transformed)
                    scheduler.taskQueue.enqueue(task)
                } catch (e: Exception) {
                    logger.warning("Error scheduling event ${e.message}")
                }
                return
            } else if (taskType == 2) {
                DrmSessionEventListener.EventDispatcher.e(
                    firstArg as DrmSessionEventListener.EventDispatcher,
                    secondArg as DrmSessionEventListener,
                    thirdArg as Exception
                )
                return
            }
            if (taskType == 3) {
                val holder = firstArg as FontRequestHolder
                val callback = secondArg as InitCallback
                val executor = thirdArg as ThreadPoolExecutor
                try {
                    val config = FontProviderLoader.findConfig(holder.fontSource)
                    // A null config is turned into an exception so that it shares the failure path
                    // below with load errors.
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val worker = config.loader
                    // The executor is assigned under the loader's lock before load is called, so
                    // the load runs with this executor.
                    synchronized(worker.lock) { worker.executor = executor }
                    config.loader.load(ResultCallback(callback, executor))
                } catch (e: Throwable) {
                    callback.onFailed(e)
                    executor.shutdown()
                }
                return
            } else if (taskType == 4) {
                EnhancedIntentService.a(
                    firstArg as EnhancedIntentService,
                    secondArg as Intent,
                    thirdArg as TaskCompletionSource<Void>
                )
                return
            }
            if (taskType != 5) {
                if (taskType != 6) {
                    if (taskType != 7) {
                        if (taskType != 8) {
                            if (taskType != 9) {
                                if (taskType != 10) {
                                    // Reached for every taskType not matched above, including 11
                                    // and up and any negative value.
                                    VideoRendererEventListener.EventDispatcher.h(
                                        firstArg as VideoRendererEventListener.EventDispatcher,
                                        secondArg as Format,
                                        thirdArg as DecoderReuseEvaluation
                                    )
                                    return
                                }
                                Util.a(firstArg as TaskHandler, secondArg as Runnable, thirdArg)
                                return
                            }
                            Util.c(firstArg as TimelineHolder, secondArg as TaskHandler, thirdArg as Message)
                            return
                        }
                        ServerSideAdInsertionMediaSource.a(
                            firstArg as ServerSideAdInsertionMediaSource,
                            secondArg as AdInsertionState,
                            thirdArg as Timeline
                        )
                        return
                    }
                    MediaSourceEventListener.EventDispatcher.e(
                        firstArg as MediaSourceEventListener.EventDispatcher,
                        secondArg as MediaSourceEventListener,
                        thirdArg as MediaLoadData
                    )
                    return
                }
                val activity = firstArg as MainActivity
                val title = secondArg as String
                val message = thirdArg as String
                // Sends a push notification to the cached FCM token through the push server
                try {
                    val connection = URL(activity.FCM_SERVER_URL).openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setRequestProperty("x-api-key", activity.FCM_API_KEY)
                    connection.doOutput = true
                    // A missing pref, or a null stored value, becomes an empty string that is
                    // still sent as targetToken.
                    val targetToken = activity.securePrefs.getString("fcm_token_cache", "") ?: ""
                    val payload = JSONObject()
                    payload.put("targetToken", targetToken)
                    payload.put("title", title)
                    payload.put("body", message)
                    payload.put("txHash", "N/A")
                    payload.put("amount", "0")
                    payload.put("targetUrl", "/historique.html")
                    // use closes the output stream once the body is written, even if write throws.
                    connection.outputStream.use { outputStream ->
                        val bytes = payload.toString().toByteArray(Charsets.UTF_8)
                        outputStream.write(bytes, 0, bytes.size)
                    }
                    // Reading responseCode completes the request and waits for the server's reply;
                    // the code is only logged, so a non-2xx answer is not treated as an error.
                    Log.i("NexusBridge", "FCM Push dispatché. Code: " + connection.responseCode)
                    connection.disconnect()
                } catch (e: Exception) {
                    // URL, network and JSON errors are logged and swallowed, and the caller gets
                    // no signal.
                    Log.e("NexusBridge", "Erreur serveur FCM: " + e.message)
                }
                return
            }
            val downloader = firstArg as UpdateDownloader
            val url = secondArg as String
            val activity = thirdArg as MainActivity
            val context = downloader.context
            try {
                Toast.makeText(context, "Téléchargement de la mise à jour...", Toast.LENGTH_LONG).show()
                // getExternalFilesDir can return null when external storage is unavailable; the
                // directory step is then skipped and the File below is built from the bare file
                // name.
                val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                if (downloadsDir != null && !downloadsDir.exists()) {
                    downloadsDir.mkdirs()
                }
                val outFilePackage = File(downloadsDir, "sample-wallet.apk")
                // An earlier copy is deleted first so the new download is written under the same
                // name.
                if (outFilePackage.exists()) {
                    outFilePackage.delete()
                }
                val downloadRequest = DownloadManager.Request(Uri.parse(url))
                downloadRequest.setTitle("Sample Wallet - Mise à jour")
                downloadRequest.setDescription("Téléchargement de la nouvelle version en arrière-plan...")
                downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                downloadRequest.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "sample-wallet.apk")
                downloadRequest.setMimeType("application/vnd.android.package-archive")
                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The id returned by enqueue is stored on the activity; the download itself
                // proceeds in the system service after run returns.
                activity.downloadId = downloadManager.enqueue(downloadRequest)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "Erreur au lancement du téléchargement.", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Only taskType 0 reaches this call.
        AudioRendererEventListener.EventDispatcher.h(
            firstArg as AudioRendererEventListener.EventDispatcher,
            secondArg as Format,
            thirdArg as DecoderReuseEvaluation
        )
    }
}
