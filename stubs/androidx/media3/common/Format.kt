// Stand-in for a part of androidx.media3, whose served builds lack these short names: only what TaskRunner calls,
// each member handing its arguments to the receiver that its name says.
package androidx.media3.common

class Format

open class Timeline
