// Stand-in for androidx.media3 (names no served build has): what TaskRunner calls, handed to its receiver.
package androidx.media3.exoplayer.video

import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation

interface VideoRendererEventListener {
    fun onVideoInputFormatChanged(format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?)

    class EventDispatcher(val listener: VideoRendererEventListener) {
        companion object {
            @JvmStatic
            fun h(dispatcher: EventDispatcher, format: Format, evaluation: DecoderReuseEvaluation) =
                dispatcher.listener.onVideoInputFormatChanged(format, evaluation)
        }
    }
}
