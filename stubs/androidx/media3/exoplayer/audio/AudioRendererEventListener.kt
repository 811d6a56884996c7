// Stand-in for androidx.media3 (names no served build has): what TaskRunner calls, handed to its receiver.
package androidx.media3.exoplayer.audio

import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation

interface AudioRendererEventListener {
    fun onAudioInputFormatChanged(format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?)

    /**
     * Calls the listener at once, on the caller's thread, unlike media3's dispatcher, which posts
     * through a Handler.
     */
    class EventDispatcher(val listener: AudioRendererEventListener) {
        companion object {
            @JvmStatic
            fun h(dispatcher: EventDispatcher, format: Format, evaluation: DecoderReuseEvaluation) =
                dispatcher.listener.onAudioInputFormatChanged(format, evaluation)
        }
    }
}
