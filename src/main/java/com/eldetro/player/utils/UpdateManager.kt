/*
 * Checks a remote JSON manifest for a newer build, downloads the APK through the system
 * DownloadManager and opens the package installer after local checks on the file. checkForUpdate
 * works on an IO coroutine and limits itself with a timestamp kept in SharedPreferences. It checks
 * the manifest and APK URLs, compares version codes and passes an UpdateInfo, or null, to its
 * callback on the main thread. downloadAndInstall takes that UpdateInfo, queues the download,
 * polls its progress into downloadProgress, and registers a receiver that calls
 * verifyAndInstallApk when that download completes. The polling loop and the checks both write
 * downloadProgress, where -1 means no download is in progress and 0 to 100 is a percentage.
 */
package com.eldetro.player.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Uses the Context for preferences, the DownloadManager service, the download path and starting
 * the installer. Each coroutine here runs on a new CoroutineScope that is not tied to any
 * lifecycle.
 */
class UpdateManager(private val context: Context) {

    /**
     * Only last_check_time is stored here, and checkForUpdate both reads and writes it for the
     * cooldown.
     */
    private val prefs = context.getSharedPreferences("shams_tv_update_prefs", Context.MODE_PRIVATE)
    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val TAG = "UpdateManager"

    /**
     * -1 is the resting value. It becomes 0 when a download is queued, rises toward 100 while the
     * loop polls, and goes back to -1 on failure or once the installer is started.
     */
    private val _downloadProgress = MutableStateFlow(-1)
    val downloadProgress: StateFlow<Int> = _downloadProgress.asStateFlow()

    /**
     * onResult gets an UpdateInfo only when every check passes and the server version is newer.
     * Every other path gives null, including cooldown, a rejected URL, a bad HTTP status and any
     * exception.
     */
    fun checkForUpdate(updateUrl: String, manualCheck: Boolean = false, onResult: (UpdateInfo?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "Checking for update at: $updateUrl")

                // With the default of 0, currentTime minus 0 is far above the cooldown, so the
                // first automatic check always goes through.
                val lastCheckTime = prefs.getLong("last_check_time", 0L)
                val currentTime = System.currentTimeMillis()
                val cooldownMs = 6 * 60 * 60 * 1000L // 6 hours

                // Manual checks skip the cooldown. For example, an automatic call 5 hours after
                // the last check gives 18,000,000 < 21,600,000 ms, so it returns null without
                // using the network.
                if (!manualCheck && currentTime - lastCheckTime < cooldownMs) {
                    Log.d(TAG, "Update check skipped due to cooldown.")
                    withContext(Dispatchers.Main) { onResult(null) }
                    return@launch
                }

                val url = URL(updateUrl)
                if (url.protocol != "https") {
                    Log.e(TAG, "URL is not HTTPS! Aborting.")
                    withContext(Dispatchers.Main) { onResult(null) }
                    return@launch
                }

                // The host must equal one of the two names exactly, so any other subdomain is
                // rejected.
                if (url.host != "update-host.example" && url.host != "www.update-host.example") {
                    Log.e(TAG, "Security error: Update URL is not from update-host.example!")
                    withContext(Dispatchers.Main) { onResult(null) }
                    return@launch
                }

                // A connect or read that takes longer than 8 s throws, and the catch block turns
                // that into null.
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.useCaches = false
                connection.connectTimeout = 8000
                connection.readTimeout = 8000

                if (connection.responseCode == 200) {
                    val jsonStr = connection.inputStream.bufferedReader().use { it.readText() }
                    connection.disconnect()

                    // The timestamp is saved once a 200 body has arrived and before it is parsed,
                    // so a malformed manifest still starts the 6-hour cooldown.
                    prefs.edit().putLong("last_check_time", currentTime).apply()

                    val json = JSONObject(jsonStr)
                    // getInt and getString throw if these keys are missing, which ends in null.
                    // The optional fields below fall back to defaults.
                    val serverVersionCode = json.getInt("versionCode")
                    val serverVersionName = json.getString("versionName")
                    val apkUrl = json.getString("apkUrl")
                    // The slash must come straight after the allowed host, so a host name that
                    // only begins with the allowed name fails this prefix test.
                    if (!apkUrl.startsWith("https://update-host.example/") && !apkUrl.startsWith("https://www.update-host.example/")) {
                        Log.e(TAG, "Security error: APK URL is not from update-host.example!")
                        withContext(Dispatchers.Main) { onResult(null) }
                        return@launch
                    }
                    val forceUpdate = json.optBoolean("forceUpdate", false)
                    val title = json.optString("title", "Доступна новая версия SHAMS TV")
                    val message = json.optString("message", "Вышла новая версия приложения.")

                    val changelog = mutableListOf<String>()
                    // A missing changelog array leaves the list empty.
                    val changelogArray = json.optJSONArray("changelog")
                    if (changelogArray != null) {
                        for (i in 0 until changelogArray.length()) {
                            changelog.add(changelogArray.getString(i))
                        }
                    }

                    // The installed version code is what the server's versionCode is compared
                    // against, and only a strictly higher server value counts as an update.
                    @Suppress("DEPRECATION")
                    val currentVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                    Log.d(TAG, "Current versionCode: $currentVersionCode, Server versionCode: $serverVersionCode")

                    // For example, with 41 installed, a server value of 42 gives an UpdateInfo,
                    // while 41 or 40 gives null.
                    if (serverVersionCode > currentVersionCode) {
                        Log.d(TAG, "New version available: $serverVersionName")
                        val updateInfo = UpdateInfo(
                            versionCode = serverVersionCode,
                            versionName = serverVersionName,
                            apkUrl = apkUrl,
                            forceUpdate = forceUpdate,
                            title = title,
                            message = message,
                            changelog = changelog
                        )
                        withContext(Dispatchers.Main) {
                            onResult(updateInfo)
                        }
                    } else {
                        Log.d(TAG, "App is up to date.")
                        withContext(Dispatchers.Main) { onResult(null) }
                    }
                } else {
                    Log.e(TAG, "Failed to fetch update JSON. HTTP Code: ${connection.responseCode}")
                    connection.disconnect()
                    withContext(Dispatchers.Main) { onResult(null) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking for update: ${e.message}")
                withContext(Dispatchers.Main) { onResult(null) }
            }
        }
    }

    /**
     * Queues the download on the caller's thread, polls its progress on IO and installs from the
     * completion broadcast. The UpdateInfo is expected to come from checkForUpdate, whose URL
     * checks it relies on.
     */
    fun downloadAndInstall(updateInfo: UpdateInfo) {
        Log.d(TAG, "Download started for version ${updateInfo.versionName} from ${updateInfo.apkUrl}")
        // The name carries the version code, and any file left under that name is deleted so that
        // the destination path is free before queuing.
        val fileName = "ShamANDTV_update_${updateInfo.versionCode}.apk"
        val destinationFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        
        if (destinationFile.exists()) {
            destinationFile.delete()
        }

        // The same directory and fileName are given here, so destinationFile is the path that
        // DownloadManager writes to and that verifyAndInstallApk later reads.
        val request = DownloadManager.Request(Uri.parse(updateInfo.apkUrl))
            .setTitle("Обновление Shams TV")
            .setDescription("Скачивание новой версии...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)

        val downloadId = downloadManager.enqueue(request)
        // 0 shows that the download has started, even before the first poll.
        _downloadProgress.value = 0
        
        CoroutineScope(Dispatchers.IO).launch {
            var isDownloading = true
            // The download is polled every 500 ms until it reaches success or failure, or its row
            // is gone because the download was cancelled or removed. Paused or pending states keep
            // the loop going, so a download that never finishes keeps it running.
            while (isDownloading) {
                // Each pass opens a new cursor for this one id and closes it at the end of the
                // pass.
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager.query(query)
                if (cursor != null && cursor.moveToFirst()) {
                    val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    if (statusIndex >= 0) {
                        when (val status = cursor.getInt(statusIndex)) {
                            DownloadManager.STATUS_SUCCESSFUL,
                            DownloadManager.STATUS_FAILED -> {
                                isDownloading = false
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    _downloadProgress.value = 100
                                } else {
                                    _downloadProgress.value = -1
                                    Log.e(TAG, "Download failed")
                                }
                            }
                            else -> {
                                val bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                                val bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                                if (bytesDownloadedIndex >= 0 && bytesTotalIndex >= 0) {
                                    val downloaded = cursor.getLong(bytesDownloadedIndex)
                                    val total = cursor.getLong(bytesTotalIndex)
                                    if (total > 0L) {
                                        // Multiplying in Long avoids overflow on large files. For
                                        // example, 3,500,000 of 14,000,000 bytes gives 350,000,000
                                        // / 14,000,000 = 25. While the total size is still
                                        // unknown, total is not above 0 and the previous value is
                                        // kept.
                                        _downloadProgress.value = (downloaded * 100 / total).toInt()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A null or empty cursor means the row is gone, so polling stops and progress
                    // goes back to -1.
                    isDownloading = false
                    _downloadProgress.value = -1
                }
                cursor?.close()
                kotlinx.coroutines.delay(500)
            }
        }

        // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so only the matching id is
        // acted on. The receiver unregisters itself on the first match, so it runs once.
        // verifyAndInstallApk then checks the file itself and does not read the download status.
        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id == downloadId) {
                    context.unregisterReceiver(this)
                    Log.d(TAG, "Download completed")

                    // Verify the downloaded APK
                    verifyAndInstallApk(destinationFile, updateInfo)
                }
            }
        }

        context.registerReceiver(
            onComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            Context.RECEIVER_EXPORTED
        )
    }

    /**
     * Called from onReceive on the main thread, so Toasts can be shown directly. The checks run in
     * order: the file exists and is not empty, it parses as a package, its package name matches,
     * and its version code is at least the advertised one. Each failure shows a Toast and resets
     * progress to -1, and every failure after the first also deletes the file.
     */
    private fun verifyAndInstallApk(apkFile: File, updateInfo: UpdateInfo) {
        if (!apkFile.exists() || apkFile.length() == 0L) {
            Log.e(TAG, "APK file does not exist or is empty")
            android.widget.Toast.makeText(context, "Ошибка загрузки: Файл повреждён", android.widget.Toast.LENGTH_SHORT).show()
            _downloadProgress.value = -1
            return
        }

        val pm = context.packageManager
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
        val packageInfo = pm.getPackageArchiveInfo(apkFile.absolutePath, 0)

        if (packageInfo == null) {
            Log.e(TAG, "Invalid APK file")
            android.widget.Toast.makeText(context, "Ошибка: Недействительный APK файл", android.widget.Toast.LENGTH_SHORT).show()
            _downloadProgress.value = -1
            apkFile.delete()
            return
        }

        // Verify package name
        if (packageInfo.packageName != context.packageName) {
            Log.e(TAG, "Package name mismatch! Expected ${context.packageName} but got ${packageInfo.packageName}")
            android.widget.Toast.makeText(context, "Ошибка безопасности: Пакет не совпадает", android.widget.Toast.LENGTH_SHORT).show()
            _downloadProgress.value = -1
            apkFile.delete()
            return
        }

        // Verify version code
        if (packageInfo.versionCode < updateInfo.versionCode) {
            Log.e(TAG, "Version code mismatch! Expected >= ${updateInfo.versionCode} but got ${packageInfo.versionCode}")
            android.widget.Toast.makeText(context, "Ошибка безопасности: Устаревшая версия в файле", android.widget.Toast.LENGTH_SHORT).show()
            _downloadProgress.value = -1
            apkFile.delete()
            return
        }

        Log.d(TAG, "APK verified successfully. OS will perform final signature verification.")
        Log.d(TAG, "Starting package installer")

        // The authority must match a FileProvider declared under that name whose paths cover the
        // external files Downloads directory, or getUriForFile throws.
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            apkFile
        )

        // ACTION_VIEW with the package-archive MIME type opens the system installer. NEW_TASK is
        // needed because context need not be an Activity, and the read grant lets the installer
        // open the content URI.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        // Progress goes back to -1 whether or not the installer starts, because the download
        // itself has ended.
        try {
            context.startActivity(intent)
            _downloadProgress.value = -1
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start installer", e)
            android.widget.Toast.makeText(context, "Ошибка установки: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
            _downloadProgress.value = -1
        }
    }
}
