// Stand-in for media3's StandaloneDatabaseProvider (a player's device side is not rebuilt here):
// names the database that a cache indexes into.
package androidx.media3.database

import android.content.Context

class StandaloneDatabaseProvider(context: Context) {
    val databaseFile = context.getDatabasePath("exoplayer_internal.db")
}
