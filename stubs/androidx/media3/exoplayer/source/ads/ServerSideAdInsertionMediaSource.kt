// Stand-in for androidx.media3 (names no served build has): what TaskRunner calls, handed to its receiver.
package androidx.media3.exoplayer.source.ads

import androidx.media3.common.Timeline
import unnamed.AdInsertionState

class ServerSideAdInsertionMediaSource {
    var adInsertionState: AdInsertionState? = null
    var contentTimeline: Timeline? = null

    companion object {
        /** The source takes the ad state and the content timeline. */
        @JvmStatic
        fun a(source: ServerSideAdInsertionMediaSource, state: AdInsertionState, timeline: Timeline) {
            source.adInsertionState = state
            source.contentTimeline = timeline
        }
    }
}
