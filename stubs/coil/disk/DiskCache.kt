// Stand-in for Coil's DiskCache: the folder that keeps fetched image files.
package coil.disk

import java.io.File

class DiskCache private constructor(val directory: File, val maxSizeBytes: Long) {
    class Builder {
        private var directory: File? = null
        /**
         * A fixed default here; Coil sizes its disk cache from free disk space.
         */
        private var maxSizeBytes = 10L * 1024 * 1024
        fun directory(directory: File) = apply { this.directory = directory }
        fun maxSizeBytes(size: Long) = apply { maxSizeBytes = size }
        fun build() = DiskCache(checkNotNull(directory) { "directory == null" }, maxSizeBytes)
    }
}
