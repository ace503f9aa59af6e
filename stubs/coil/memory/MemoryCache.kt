// Stand-in for Coil's MemoryCache: decoded images by URL, least recently used dropped first once
// their pixel bytes pass the share of the heap given to maxSizePercent.
package coil.memory

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

class MemoryCache private constructor(private val maxBytes: Long) {
    private val images = LinkedHashMap<String, ImageBitmap>(16, 0.75f, true)

    @Synchronized
    fun get(key: String): ImageBitmap? = images[key]

    @Synchronized
    fun put(key: String, image: ImageBitmap) {
        images[key] = image
        while (images.size > 1 && images.values.sumOf { it.width.toLong() * it.height * 4 } > maxBytes) {
            images.remove(images.keys.first())
        }
    }

    class Builder(context: Context) {
        private var percent = 0.25
        fun maxSizePercent(percent: Double) = apply { this.percent = percent }
        /**
         * Sized from the JVM's maximum heap; Coil sizes it from the device's memory class.
         */
        fun build() = MemoryCache((Runtime.getRuntime().maxMemory() * percent).toLong())
    }
}
