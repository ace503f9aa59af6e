/*
 * Sets up the whole process when the app starts: it activates AppMetrica, installs a crash handler
 * that saves a text report to shared preferences, enables StrictMode logging, and starts an ANR
 * watchdog that writes the same kind of report. It also gives Coil an image loader with memory and
 * disk caches. Through its companion object, it hands out one Media3 disk cache that playback code
 * obtains with getCache. Crash and ANR reports both go through handleUncaughtException, which
 * appends each new report to the stored text instead of replacing it.
 */
package com.eldetro.player

import android.app.Application
import android.content.Context
import android.os.StrictMode
import android.util.Log
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.github.anrwatchdog.ANRWatchDog
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess

class ShamTvApp : Application(), ImageLoaderFactory {
    
    companion object {
        /**
         * Held in the companion so the whole process shares one instance; Media3 lets only one
         * SimpleCache use a given folder at a time.
         */
        private var simpleCache: SimpleCache? = null
        /**
         * Builds the cache on the first call and returns that same object on every later call,
         * whatever context is passed in.
         */
        fun getCache(context: Context): SimpleCache {
            if (simpleCache == null) {
                val cacheDir = java.io.File(context.cacheDir, "exoplayer_cache")
                // Once the cached media passes 50 MiB, the least recently used entries are evicted
                // first.
                val evictor = LeastRecentlyUsedCacheEvictor(50 * 1024 * 1024L) // 50MB
                val database = StandaloneDatabaseProvider(context)
                simpleCache = SimpleCache(cacheDir, evictor, database)
            }
            return simpleCache!!
        }
    }
    /**
     * Coil calls this to build the app's shared image loader, with up to 15% of available memory
     * and 50 MiB of disk for images.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.15) // 15% of app's available memory
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(50 * 1024 * 1024) // 50MB
                    .build()
            }
            .crossfade(true)
            .build()
    }

    override fun onCreate() {
        super.onCreate()

        // 1. AppMetrica Initialization
        val config = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        AppMetrica.activate(this, config)

        // 2. Setup Global Uncaught Exception Handler (Crash Logger)
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Runs for any exception no thread catches: it saves the report first, then lets the
        // earlier handler run, then ends the process with status 1.
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            handleUncaughtException(thread, exception)
            // After logging, hand the exception to the previous handler
            defaultHandler?.uncaughtException(thread, exception)
            // Ultimate failsafe: Kill the process
            exitProcess(1)
        }

        // 3. Setup StrictMode (Detects Main Thread operations, leaks, etc.)
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build()
        )
        // Logs SQLite objects and closeable resources that are garbage-collected without being
        // closed; it only logs and does not crash.
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build()
        )

        // 4. Setup ANR WatchDog (Detects freezes)
        ANRWatchDog().setANRListener { error ->
            Log.e("ShamTvCrash", "ANR DETECTED!", error)
            // An ANR is stored like a crash, so it appears in the same report chain as real
            // crashes.
            handleUncaughtException(Thread.currentThread(), error)
        }.start()
    }

    /**
     * Any failure while building or saving the report is swallowed, so the handler cannot throw a
     * second exception while the process is already failing.
     */
    private fun handleUncaughtException(thread: Thread, exception: Throwable) {
        try {
            val prefs = getSharedPreferences("crash_prefs", Context.MODE_PRIVATE)
            val existingReport = prefs.getString("last_crash_report", null)
            
            val sw = StringWriter()
            exception.printStackTrace(PrintWriter(sw))
            
            val newReport = StringBuilder()
            // An earlier report is kept and followed by a separator, so repeated crashes add up in
            // one string; no code here trims it.
            if (existingReport != null) {
                newReport.append(existingReport)
                newReport.append("\n\n--- AND THEN ---\n\n")
            }
            
            newReport.append("=========================\n")
            newReport.append("CRASH REPORT\n")
            newReport.append("=========================\n")
            newReport.append("Type: ${exception.javaClass.simpleName}\n")
            newReport.append("Message: ${exception.message}\n\n")
            
            val memInfo = getMemoryInfo()
            newReport.append("Memory Info:\n$memInfo\n\n")
            
            newReport.append("Stack Trace:\n$sw\n")

            // commit writes synchronously, so the report reaches disk before exitProcess runs; an
            // asynchronous apply could be lost.
            prefs.edit().putString("last_crash_report", newReport.toString()).commit()
        } catch (ignored: Exception) {
            // Failsafe: do not crash inside the crash handler
        }
    }

    private fun getMemoryInfo(): String {
        val runtime = Runtime.getRuntime()
        // Values are divided into MiB with integer division, e.g. total 64 MiB and free 16.5 MiB
        // give used 47 and free 16.
        val usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
        val maxHeapSizeInMB = runtime.maxMemory() / 1048576L
        val availHeapSizeInMB = runtime.freeMemory() / 1048576L
        return "Used Java Heap: $usedMemInMB MB\nFree Java Heap: $availHeapSizeInMB MB\nMax Java Heap: $maxHeapSizeInMB MB"
    }
}
