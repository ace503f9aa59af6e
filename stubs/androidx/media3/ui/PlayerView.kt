// Stand-in for media3's PlayerView (a renderer is not rebuilt here): holds its player, resize mode
// and controller listener; it shows no video and no controller.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null
    var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    private var controllerVisibilityListener: ControllerVisibilityListener? = null

    fun setControllerVisibilityListener(listener: ControllerVisibilityListener?) {
        controllerVisibilityListener = listener
    }

    fun interface ControllerVisibilityListener {
        fun onVisibilityChanged(visibility: Int)
    }
}
