// Stand-in for a part of androidx.media3, whose served builds lack these short names: only what TaskRunner calls,
// each member handing its arguments to the receiver that its name says.
package androidx.media3.exoplayer.audio

import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation

interface AudioRendererEventListener {
    fun onAudioInputFormatChanged(format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?)

    class EventDispatcher(val listener: AudioRendererEventListener) {
        companion object {
            @JvmStatic
            fun h(dispatcher: EventDispatcher, format: Format, evaluation: DecoderReuseEvaluation) =
                dispatcher.listener.onAudioInputFormatChanged(format, evaluation)
        }
    }
}
