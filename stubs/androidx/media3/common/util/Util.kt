// Stand-in for androidx.media3 (names no served build has): what TaskRunner calls, handed to its receiver.
package androidx.media3.common.util

import unnamed.Message
import unnamed.TaskHandler
import unnamed.TimelineHolder

object Util {
    @JvmStatic
    fun a(handler: TaskHandler, runnable: Runnable, result: Any?) {
        runnable.run()
        handler.complete(result)
    }

    @JvmStatic
    fun c(holder: TimelineHolder, handler: TaskHandler, message: Message) = holder.handleMessage(handler, message)
}
