package unnamed

import java.util.concurrent.CompletableFuture

/** Completes with the result of the task that it runs (TaskRunner type 10). */
class TaskHandler : CompletableFuture<Any?>()

/** Receives the messages that the player's handler delivers (TaskRunner type 9). */
fun interface TimelineHolder {
    fun handleMessage(handler: TaskHandler, message: Message)
}

class Message(val what: Int, val obj: Any?)

class AdInsertionState(val adsId: Any)
