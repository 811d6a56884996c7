// Stand-in for a part of androidx.media3, whose served builds lack these short names: only what TaskRunner calls,
// each member handing its arguments to the receiver that its name says.
package androidx.media3.common.util

import unnamed.Message
import unnamed.TaskHandler
import unnamed.TimelineHolder

object Util {
    /** Runs the runnable, then completes the handler with result. */
    @JvmStatic
    fun a(handler: TaskHandler, runnable: Runnable, result: Any?) {
        runnable.run()
        handler.complete(result)
    }

    /** Delivers the message to the holder. */
    @JvmStatic
    fun c(holder: TimelineHolder, handler: TaskHandler, message: Message) = holder.handleMessage(handler, message)
}
