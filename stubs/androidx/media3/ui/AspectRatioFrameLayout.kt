// Stand-in for media3's AspectRatioFrameLayout: its resize modes.
package androidx.media3.ui

object AspectRatioFrameLayout {
    const val RESIZE_MODE_FIT = 0
    const val RESIZE_MODE_FILL = 3
    const val RESIZE_MODE_ZOOM = 4
}
