// Stand-in for media3's ExoPlayer (a renderer and a device are not rebuilt here): it keeps the
// media item, play/pause, the playback state (buffering, then ready after prepare) and a position
// that advances with the clock while it plays and moves with seekTo; it decodes nothing.
// ExoPlayer.active lists the players that the device holds (built and not released).
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters

class ExoPlayer private constructor(val loadControl: LoadControl) : Player {
    private val listeners = mutableListOf<Player.Listener>()
    private val handler = Handler(Looper.getMainLooper())
    private var basePosition = 0L
    private var playingSince = -1L

    override val playbackState get() = state
    private var state = Player.STATE_IDLE
    override var currentMediaItem: MediaItem? = null
        private set
    override var trackSelectionParameters = TrackSelectionParameters.DEFAULT

    override val isPlaying get() = playWhenReady && state == Player.STATE_READY

    override var playWhenReady = false
        set(value) {
            basePosition = currentPosition
            field = value
            restartClock()
        }

    override val currentPosition: Long
        get() = basePosition + if (playingSince >= 0) SystemClock.elapsedRealtime() - playingSince else 0L

    override fun setMediaItem(mediaItem: MediaItem) {
        currentMediaItem = mediaItem
        basePosition = 0L
        playingSince = -1L
        setState(Player.STATE_IDLE)
    }

    override fun prepare() {
        setState(Player.STATE_BUFFERING)
        // Ready on the next main-looper message, as nothing loads; this stub never calls
        // onPlayerError.
        handler.post { if (state == Player.STATE_BUFFERING) setState(Player.STATE_READY) }
    }

    override fun seekTo(positionMs: Long) {
        basePosition = positionMs
        restartClock()
    }

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun release() {
        handler.removeCallbacksAndMessages(null)
        active.remove(this)
        setState(Player.STATE_IDLE)
    }

    private fun setState(newState: Int) {
        if (newState == state) return
        basePosition = currentPosition
        state = newState
        restartClock()
        listeners.toList().forEach { it.onPlaybackStateChanged(newState) }
    }

    private fun restartClock() {
        playingSince = if (isPlaying) SystemClock.elapsedRealtime() else -1L
    }

    class Builder(context: Context) {
        private var loadControl: LoadControl = DefaultLoadControl.Builder().build()
        fun setLoadControl(loadControl: LoadControl) = apply { this.loadControl = loadControl }
        fun build() = ExoPlayer(loadControl).also { active.add(it) }
    }

    companion object {
        val active = mutableListOf<ExoPlayer>()
    }
}

interface LoadControl

/** How much media is buffered before and during playback, in milliseconds. */
class DefaultLoadControl private constructor(
    val minBufferMs: Int, val maxBufferMs: Int, val bufferForPlaybackMs: Int, val bufferForPlaybackAfterRebufferMs: Int
) : LoadControl {
    class Builder {
        private var durations = intArrayOf(50_000, 50_000, 2_500, 5_000)

        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForPlaybackAfterRebufferMs: Int) =
            apply { durations = intArrayOf(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs) }

        fun build() = DefaultLoadControl(durations[0], durations[1], durations[2], durations[3])
    }
}
