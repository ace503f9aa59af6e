// Stand-in for Coil's ImageLoader (its Android build is not served here): fetches an image URL,
// keeps its bytes in the disk cache and the decoded image in the memory cache, decodes with Skia.
package coil

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import coil.disk.DiskCache
import coil.memory.MemoryCache
import java.io.File
import java.net.URL
import org.jetbrains.skia.Image

interface ImageLoaderFactory {
    fun newImageLoader(): ImageLoader
}

class ImageLoader private constructor(
    private val memoryCache: MemoryCache?,
    private val diskCache: DiskCache?
) {
    /** Blocking: call off the main thread. Null when the image cannot be fetched or decoded. */
    fun load(url: String): ImageBitmap? {
        memoryCache?.get(url)?.let { return it }
        return try {
            val cached = diskCache?.let { File(it.directory, "${url.hashCode()}.img") }
            val bytes = if (cached != null && cached.exists()) cached.readBytes() else {
                // Only a file over maxSizeBytes is skipped and nothing is evicted, unlike Coil,
                // which trims its disk cache to that total.
                URL(url).openStream().use { it.readBytes() }.also { data ->
                    if (cached != null && data.size <= diskCache.maxSizeBytes) cached.apply { parentFile?.mkdirs() }.writeBytes(data)
                }
            }
            Image.makeFromEncoded(bytes).toComposeImageBitmap().also { memoryCache?.put(url, it) }
        } catch (e: Exception) {
            null
        }
    }

    class Builder(private val context: Context) {
        private var memoryCache: MemoryCache? = null
        private var diskCache: DiskCache? = null

        fun memoryCache(initializer: () -> MemoryCache) = apply { memoryCache = initializer() }
        fun diskCache(initializer: () -> DiskCache) = apply { diskCache = initializer() }
        fun crossfade(enable: Boolean) = this
        fun build() = ImageLoader(memoryCache, diskCache)
    }

    companion object {
        private var shared: Pair<Context, ImageLoader>? = null

        /** The application's loader, made once by its ImageLoaderFactory. */
        fun of(context: Context): ImageLoader = synchronized(this) {
            val app = context.applicationContext
            shared?.takeIf { it.first === app }?.second
                ?: ((app as? ImageLoaderFactory)?.newImageLoader() ?: Builder(app).build()).also { shared = app to it }
        }
    }
}
