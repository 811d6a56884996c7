package unnamed

import java.util.concurrent.Executors
import java.util.logging.Logger

/** Schedules events onto the backend that each request names (TaskRunner type 1). */
class EventScheduler(val backendRegistry: BackendRegistry, val taskQueue: SerialExecutor) {
    companion object {
        val LOGGER: Logger = Logger.getLogger("EventScheduler")
    }
}

class BackendRegistry(private val backends: Map<String, TransportFactory>) {
    fun lookup(name: String) = backends[name]
}

class SendRequest(val backendName: String)

class EventPayload(val bytes: ByteArray)

class EventContext(val name: String, val payload: EventPayload)

/** A transport backend, the library caller's: it turns an event into its own form, then sends it. */
interface TransportFactory {
    fun transform(event: EventContext): EventContext
    fun send(event: EventContext)
}

/** Hands a transformed event to the backend that its request names. */
class DispatchTask(val scheduler: EventScheduler, val request: SendRequest, val event: EventContext) : Runnable {
    override fun run() {
        // lookup gives null for a name that is not registered, and then nothing is sent.
        scheduler.backendRegistry.lookup(request.backendName)?.send(event)
    }
}

/** Runs its tasks one at a time, in the order they were enqueued. */
class SerialExecutor {
    /**
     * One worker thread, so an enqueued task starts only after the one before it has finished.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun enqueue(task: Runnable) = executor.execute(task)
}
