// Stand-in for a part of androidx.media3, whose served builds lack these short names: only what TaskRunner calls,
// each member handing its arguments to the receiver that its name says.
package androidx.media3.exoplayer.drm

interface DrmSessionEventListener {
    fun onDrmSessionManagerError(error: Exception)

    class EventDispatcher {
        companion object {
            @JvmStatic
            fun e(dispatcher: EventDispatcher, listener: DrmSessionEventListener, error: Exception) =
                listener.onDrmSessionManagerError(error)
        }
    }
}
