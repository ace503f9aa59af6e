// Stand-in for media3's Player, MediaItem and track-selection parameters (a renderer and a device
// are not rebuilt here): the members that the app's VideoPlayer calls.
package androidx.media3.common

interface Player {
    var playWhenReady: Boolean
    val playbackState: Int
    val isPlaying: Boolean
    val currentPosition: Long
    val currentMediaItem: MediaItem?
    var trackSelectionParameters: TrackSelectionParameters

    fun setMediaItem(mediaItem: MediaItem)
    fun prepare()
    fun seekTo(positionMs: Long)
    fun addListener(listener: Listener)
    fun release()

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
    }
}

class PlaybackException(message: String?) : Exception(message)

/** What to play: the URL of a stream or a file. */
class MediaItem private constructor(val uri: String) {
    companion object {
        @JvmStatic
        fun fromUri(uri: String) = MediaItem(uri)
    }
}

/** The limits of the video tracks that may be chosen. */
class TrackSelectionParameters private constructor(val maxVideoWidth: Int, val maxVideoHeight: Int) {
    fun buildUpon() = Builder(maxVideoWidth, maxVideoHeight)

    class Builder(private var width: Int, private var height: Int) {
        fun setMaxVideoSize(maxVideoWidth: Int, maxVideoHeight: Int) = apply {
            width = maxVideoWidth
            height = maxVideoHeight
        }

        fun build() = TrackSelectionParameters(width, height)
    }

    companion object {
        val DEFAULT = TrackSelectionParameters(Int.MAX_VALUE, Int.MAX_VALUE)
    }
}
