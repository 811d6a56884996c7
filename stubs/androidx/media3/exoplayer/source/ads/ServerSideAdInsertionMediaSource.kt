// Stand-in for a part of androidx.media3, whose served builds lack these short names: only what TaskRunner calls,
// each member handing its arguments to the receiver that its name says.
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
