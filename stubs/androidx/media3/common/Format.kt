// Stand-in for androidx.media3 (names no served build has): what TaskRunner calls, handed to its receiver.
package androidx.media3.common

class Format

/**
 * Open, with a public no-argument constructor here, unlike media3, where Timeline is abstract.
 */
open class Timeline
