// Stand-in for androidx.media3 (names no served build has): what TaskRunner calls, handed to its receiver.
package androidx.media3.exoplayer.source

class MediaLoadData

interface MediaSourceEventListener {
    fun onDownstreamFormatChanged(mediaLoadData: MediaLoadData)

    class EventDispatcher {
        companion object {
            @JvmStatic
            fun e(dispatcher: EventDispatcher, listener: MediaSourceEventListener, mediaLoadData: MediaLoadData) =
                listener.onDownstreamFormatChanged(mediaLoadData)
        }
    }
}
