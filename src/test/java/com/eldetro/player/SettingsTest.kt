/*
 * Covers the settings screen and the rail's actions: the parental PIN and category locks, theme
 * colour and buffer preset, and the update check with download and install. It also covers data
 * saver, cache clearing, exit, the crash report of the previous run and the help dialogs. Most
 * tests launch the app and read results from the UI, the settings repository, the newest player or
 * Robolectric shadows. The update test also runs its own HTTPS server on port 443 and builds an
 * APK with aapt.
 */
package com.eldetro.player

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The Спорт group gives the category that is locked and unlocked.
     */
    private val playlist = m3u(
        entry("Первый", "Новости", "http://127.0.0.1/1.m3u8"),
        entry("Спорт 1", "Спорт", "http://127.0.0.1/2.m3u8")
    )

    @Test
    fun pinSavedThenACategoryLocked() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            activity.usePlaylist(server.put("/list.m3u", playlist))
            awaitText("Спорт")
            onNodeWithText("Настройки").performClick()
            awaitText("Родительский контроль (18+)")
            // At this point the PIN field is the only node that takes text.
            onNode(hasSetTextAction()).performTextReplacement("1234")
            onNodeWithText("Сохранить").performClick()
            // The padlock before the name shows the lock state: open before the click, closed
            // after.
            onNodeWithText("🔓 Спорт").performClick()
            awaitText("🔒 Спорт")
            val settings = activity.homeViewModel.settingsRepository
            assertEquals("1234", settings.getGlobalPin())
            assertTrue(settings.isCategoryLocked("Спорт"))

            // Unlocking and a new PIN wait for the current PIN.
            fun enterPin(pin: String) {
                onAllNodes(hasSetTextAction())[1].performTextReplacement(pin)
                onNodeWithText("OK").performClick()
                pump()
            }
            onNodeWithText("🔒 Спорт").performClick()
            pump()
            // A wrong PIN shows an error and leaves the lock in place.
            enterPin("0000")
            onNodeWithText("Неверный ПИН-код").assertExists()
            assertTrue(settings.isCategoryLocked("Спорт"))
            enterPin("1234")
            awaitText("🔓 Спорт")
            // A new PIN is saved only after the current one is confirmed, so it stays 1234 until
            // enterPin below.
            onAllNodes(hasSetTextAction())[0].performTextReplacement("5678")
            onNodeWithText("Сохранить").performClick()
            pump()
            assertEquals("1234", settings.getGlobalPin())
            enterPin("1234")
            assertEquals("5678", settings.getGlobalPin())
        }
    }

    @Test
    fun themeColoursTheWholeUiAndAntiFreezeReachesThePlayer() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            activity.usePlaylist(server.put("/list.m3u", playlist))
            onNodeWithText("Настройки").performClick()
            awaitText("Изменить").performClick()
            awaitText("Red").performClick()
            // Средний picks the buffer preset that the player later shows as a 15 000 ms minimum.
            onNodeWithText("Средний").performClick()
            pump()
            val rail = onNodeWithText("Настройки").captureToImage().toPixelMap()
            // The pixel four from the left edge, at half the rail item's height, must be exactly
            // the theme's red.
            assertEquals(Color(0xFFFF1744), rail[4, rail.height / 2])

            onNodeWithText("S\u157c\u15e9\u15f0S \ua4c4\u142f").performClick()
            playFromHome("Новости", "Первый")
            assertEquals(15_000, (ExoPlayer.active.last().loadControl as DefaultLoadControl).minBufferMs)
        }
    }

    /** The update JSON over HTTPS from the update host, which src/test/hosts maps to this machine. */
    private fun updateServer(): Pair<HttpsServer, (String) -> Unit> {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("src/test/update-host.p12").inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // json starts empty, so serve must be called before the app checks.
        var json = ""
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/app/update.json") { exchange ->
                val body = json.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        return server to { json = it }
    }

    /** A package of this app with the given versionCode, made by aapt as the build makes its own. */
    private fun apkOfVersion(versionCode: Int): File {
        val dir = File("target/update-apk").apply { mkdirs() }
        File(dir, "AndroidManifest.xml").writeText(
            "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.eldetro.player\" " +
                "android:versionCode=\"$versionCode\" android:versionName=\"1.$versionCode\"><application/></manifest>"
        )
        val apk = File(dir, "update.apk")
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "-M", "${dir}/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path
        ).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        return apk
    }

    /**
     * The default apkUrl is on the same host as the update JSON; the second check below passes
     * another host.
     */
    private fun updateJson(versionCode: Int, apkUrl: String = "https://update-host.example/app/player.apk") =
        """{"versionCode":$versionCode,"versionName":"1.$versionCode","apkUrl":"$apkUrl","changelog":["Быстрее","Красивее"]}"""

    @Test
    fun updateCheckOffersANewerVersionAndSaysWhenCurrent() = runComposeUiTest {
        val (server, serve) = updateServer()
        try {
            val activity = launchApp()
            onNodeWithText("Настройки").performClick()
            // Version 126 is served, so the check lists its changelog lines and offers the update.
            serve(updateJson(126))
            awaitText("Проверить обновления").performClick()
            awaitText("• Красивее")
            onNodeWithText("Обновить").performClick()
            awaitText("Загрузка: 0%")
            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The download removed from the notification: the offer is made again.
            downloadManager.remove(0L)
            awaitText("Обновить").performClick()
            pump()
            val downloads = shadowOf(downloadManager)
            // The shadow dropped the removed request, so one remains after the second enqueue.
            assertEquals(1, downloads.requestCount)
            // The system's download ends: the file is there (an APK of this package, version 126).
            apkOfVersion(126).copyTo(File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ShamANDTV_update_126.apk"))
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L)) // the second id
            pump()
            val install = shadowOf(activity).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            // The APK reaches the installer through the app's provider authority.
            assertEquals("com.eldetro.player.provider", install.data?.authority)
            activity.onBackPressedDispatcherBack()

            // Version 126 is installed now.
            @Suppress("DEPRECATION")
            shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionCode = 126
            // Both answers must end with the up-to-date toast: the same version, and a higher one
            // whose apkUrl is on another host.
            for (json in listOf(updateJson(126), updateJson(200, "https://elsewhere.example/player.apk"))) {
                // The reset keeps a toast from the previous round from satisfying the loop.
                ShadowToast.reset()
                serve(json)
                onNodeWithText("Проверить обновления").performClick()
                // The check goes over the network, so the loop pumps until the toast appears or
                // ten seconds of wall time pass.
                val end = System.currentTimeMillis() + 10_000
                while (ShadowToast.getTextOfLatestToast() != "Установлена последняя версия" && System.currentTimeMillis() < end) pump()
                assertEquals("Установлена последняя версия", ShadowToast.getTextOfLatestToast())
            }
        } finally {
            // Stopping in finally frees port 443 even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun railTogglesDataSaverClearsTheCacheAndExits() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            activity.usePlaylist(server.put("/list.m3u", playlist))
            // One file sits at the cache root and one in a subdirectory, so clearing must reach
            // nested files.
            val cached = listOf(File(activity.cacheDir, "epg_cache_1.tmp"), File(activity.cacheDir, "image_cache/logo.img"))
            cached.forEach { it.parentFile?.mkdirs(); it.writeText("x") }
            onNodeWithText("Эконом режим").performClick()
            pump()
            assertTrue(activity.homeViewModel.settingsRepository.isDataSaverEnabled)
            onNodeWithText("Очистить кэш").performClick()
            pump()
            assertTrue(cached.none { it.exists() })
            playFromHome("Новости", "Первый")
            // With data saver on, the player caps video width at 854.
            assertEquals(854, ExoPlayer.active.last().trackSelectionParameters.maxVideoWidth)
            activity.onBackPressedDispatcherBack()
            awaitText("Выход").performClick()
            pump()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun crashReportOfThePreviousRunShowsOnceAndCloses() = runComposeUiTest {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("crash_prefs", Context.MODE_PRIVATE)
        // The report is written with commit before launch, as if the previous run had crashed.
        prefs.edit().putString("last_crash_report", "CRASH REPORT\nType: IllegalStateException").commit()
        launchApp()
        awaitText("⚠️ Приложение было закрыто из-за ошибки")
        onNodeWithText("Закрыть").performClick()
        pump()
        onNodeWithText("⚠️ Приложение было закрыто из-за ошибки").assertDoesNotExist()
        // Closing the dialog removes the stored report, so it shows only once.
        assertFalse(prefs.contains("last_crash_report"))
    }

    @Test
    fun telegramDialogClosesAndHelpAndSupportShow() = runComposeUiTest {
        launchApp()
        onNodeWithText("Telegram").performClick()
        awaitText("Наш Telegram")
        onNodeWithText("Закрыть").performClick()
        pump()
        onNodeWithText("Наш Telegram").assertDoesNotExist()
        onNodeWithText("Инструкция").performClick()
        awaitText("Справка")
        onNodeWithText("Поддержка проекта").performClick()
        // substring = true, as the support text is longer than this start.
        awaitText("SHAMS TV развивается", substring = true)
    }
}
