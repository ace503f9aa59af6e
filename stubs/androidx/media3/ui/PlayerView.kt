// Stand-in for media3's PlayerView (a renderer is not rebuilt here): holds its player, resize mode
// and controller listener; it shows no video and no controller. In place of the video it describes
// what its player holds (media item, state, position, resize mode), which AndroidView shows as text.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null
    var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    private var controllerVisibilityListener: ControllerVisibilityListener? = null

    /**
     * Never invoked here; media3 calls it whenever the controller shows or hides.
     */
    fun setControllerVisibilityListener(listener: ControllerVisibilityListener?) {
        controllerVisibilityListener = listener
    }

    override fun getContentDescription(): CharSequence? = player?.let { p ->
        val state = when (p.playbackState) {
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> if (p.isPlaying) "playing" else "paused"
            else -> "idle"
        }
        val seconds = p.currentPosition / 1000
        val resize = mapOf(AspectRatioFrameLayout.RESIZE_MODE_FILL to "fill", AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "zoom")[resizeMode] ?: "fit"
        "${p.currentMediaItem?.uri ?: "no media"}\n$state  %d:%02d:%02d  resize: $resize".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    fun interface ControllerVisibilityListener {
        fun onVisibilityChanged(visibility: Int)
    }
}
