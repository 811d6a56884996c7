// Stand-in for androidx.media3 (names no served build has): what TaskRunner calls, handed to its receiver.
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
