package unnamed

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor

/** Asks for the emoji font from fontSource (TaskRunner type 3). */
class FontRequestHolder(val fontSource: String)

/** The font provider's fetch, handed in by the caller that registers it. */
class FontProviderConfig(val loader: FontRequestWorker)

object FontProviderLoader {
    private val configs = ConcurrentHashMap<String, FontProviderConfig>()

    fun register(source: String, config: FontProviderConfig) {
        // Registering the same source again replaces the earlier config.
        configs[source] = config
    }

    /**
     * Null for a source that was never registered.
     */
    fun findConfig(source: String) = configs[source]
}

/** Runs the font provider's fetch on its executor and hands the result on. */
class FontRequestWorker(private val fetch: () -> Any) {
    val lock = Any()
    var executor: ThreadPoolExecutor? = null

    fun load(callback: ResultCallback) {
        // executor must be set before load: a null one throws here, before anything is queued.
        val runner = synchronized(lock) { executor!! }
        runner.execute {
            try {
                // Any Throwable from fetch, even an Error, goes to onFailed, not to the executor
                // thread.
                callback.onLoaded(fetch())
            } catch (e: Throwable) {
                callback.onFailed(e)
            }
        }
    }
}

interface InitCallback {
    fun onInitialized(font: Any)
    fun onFailed(error: Throwable)
}

/** Hands the fetched font, or the failure, to the callback; then the fetch's executor is done. */
class ResultCallback(private val callback: InitCallback, private val executor: ThreadPoolExecutor) {
    /**
     * The executor is shut down only after the callback returns, on success and on failure alike.
     */
    fun onLoaded(font: Any) = callback.onInitialized(font).also { executor.shutdown() }

    fun onFailed(error: Throwable) = callback.onFailed(error).also { executor.shutdown() }
}
