/*
 * Keeps EPG programmes in a single SQLite table behind one cached helper per process, with EpgDao
 * doing all the reading and writing shown here. getDatabase hands out the cached helper while its
 * application context matches, and epgDao wraps it. Each DAO method opens the writable or readable
 * database when it is called. Rows are unique per channel and start time, so a programme for the
 * same xmltvId and start replaces the stored row. Every read comes back sorted by startTime, and
 * the current-and-next query depends on that order.
 */
package com.eldetro.player.domain.repository

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.eldetro.player.domain.model.EpgProgramEntity

/**
 * The app's SQLite database "shams_tv_db", one per process; it holds the EPG programmes.
 */
class AppDatabase private constructor(val appContext: Context) :
    SQLiteOpenHelper(appContext, DATABASE_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE epg_programs (id INTEGER PRIMARY KEY AUTOINCREMENT, xmltvId TEXT NOT NULL, " +
                "title TEXT NOT NULL, startTime INTEGER NOT NULL, stopTime INTEGER NOT NULL, description TEXT NOT NULL)"
        )
        // This unique index is what makes CONFLICT_REPLACE in insertPrograms replace a channel's
        // programme at the same start; without it, repeated imports would add duplicate rows.
        db.execSQL("CREATE UNIQUE INDEX index_epg_programs_xmltvId_startTime ON epg_programs (xmltvId, startTime)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Each call builds a new EpgDao over this helper, so separate DAO instances work on the same
     * database.
     */
    fun epgDao() = EpgDao(this)

    companion object {
        private const val DATABASE_NAME = "shams_tv_db"

        @Volatile
        private var instance: AppDatabase? = null

        // Synchronized so two threads cannot both build a helper. A cached instance is reused only
        // when it was built for the same application context; otherwise a new helper replaces it
        // in instance.
        fun getDatabase(context: Context): AppDatabase = synchronized(this) {
            instance?.takeIf { it.appContext === context.applicationContext }
                ?: AppDatabase(context.applicationContext).also { instance = it }
        }
    }
}

class EpgDao(private val helper: SQLiteOpenHelper) {

    /**
     * A null where clause matches every row, so the whole table is emptied.
     */
    fun clearAll() {
        helper.writableDatabase.delete("epg_programs", null, null)
    }

    /** Removes the programmes that ended before the given time. */
    fun deleteOldPrograms(before: Long) {
        // The comparison is strict: with before = 1000, a row with stopTime 999 is deleted but one
        // with stopTime 1000 stays.
        helper.writableDatabase.delete("epg_programs", "stopTime < ?", arrayOf(before.toString()))
    }

    /** Inserts the whole list in one transaction; a channel's programme at the same start replaces the stored one. */
    fun insertPrograms(programs: List<EpgProgramEntity>) {
        val db = helper.writableDatabase
        // One transaction covers the whole list. If the loop throws before
        // setTransactionSuccessful, endTransaction in finally rolls back every insert from this
        // call.
        db.beginTransaction()
        try {
            for (p in programs) {
                db.insertWithOnConflict("epg_programs", null, ContentValues().apply {
                    put("xmltvId", p.xmltvId)
                    put("title", p.title)
                    put("startTime", p.startTime)
                    put("stopTime", p.stopTime)
                    put("description", p.description)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns every programme of the channel, earliest start first, with no row limit.
     */
    fun getAllProgramsForChannel(xmltvId: String): List<EpgProgramEntity> =
        query("xmltvId = ?", arrayOf(xmltvId), null)

    /** The programme airing at now, if any. */
    fun getCurrentProgram(xmltvId: String, now: Long): EpgProgramEntity? =
        query("xmltvId = ? AND startTime <= ? AND stopTime > ?", arrayOf(xmltvId, now.toString(), now.toString()), "1")
            .firstOrNull()

    /** The programme airing at now and the one after it, in start order. */
    fun getCurrentAndNextPrograms(xmltvId: String, now: Long): List<EpgProgramEntity> =
        query("xmltvId = ? AND stopTime > ?", arrayOf(xmltvId, now.toString()), "2")

    /**
     * Shared by all the getters. It selects the five columns in the entity's constructor order,
     * orders by startTime ascending, and takes limit as a row count string (null means no limit).
     * use closes the cursor after the rows are read.
     */
    private fun query(selection: String, args: Array<String>, limit: String?): List<EpgProgramEntity> =
        helper.readableDatabase.query(
            "epg_programs", arrayOf("xmltvId", "title", "startTime", "stopTime", "description"),
            selection, args, null, null, "startTime", limit
        ).use { it.toEntities() }

    /**
     * Columns are read by position, so indices 0 to 4 must stay in step with the column array
     * passed in query.
     */
    private fun Cursor.toEntities(): List<EpgProgramEntity> {
        val list = mutableListOf<EpgProgramEntity>()
        while (moveToNext()) {
            list.add(EpgProgramEntity(getString(0), getString(1), getLong(2), getLong(3), getString(4)))
        }
        return list
    }
}
