// Stand-in for media3's media cache (the player stand-in decodes nothing, so nothing is cached):
// the folder and its size limit.
package androidx.media3.datasource.cache

import androidx.media3.database.StandaloneDatabaseProvider
import java.io.File

class LeastRecentlyUsedCacheEvictor(val maxBytes: Long)

class SimpleCache(val cacheDir: File, val evictor: LeastRecentlyUsedCacheEvictor, val databaseProvider: StandaloneDatabaseProvider) {
    init {
        cacheDir.mkdirs()
    }
}
