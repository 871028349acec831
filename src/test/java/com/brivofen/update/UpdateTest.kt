/*
 * Tests the in-app update. Started from the profile page, a check either offers the newer version,
 * reports that the app is up to date, or reports a failure. Accepting the offer first opens the
 * page for installing unknown apps. Once the permission is granted and the activity resumes, it
 * starts the package installer on the downloaded file in the cache. A third test calls
 * ApkUpdater.download directly against a MockWebServer. It checks the progress callbacks and that
 * an interrupted download leaves no file behind.
 */
package com.brivofen.update

import android.app.Application
import android.content.Intent
import android.provider.Settings
import com.brivofen.AppDriver
import com.brivofen.data.update.ApkUpdater
import com.brivofen.data.update.UpdateInfo
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf


@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = AppDriver()
    /**
     * Robolectric's shadow of the application records the activities started from it.
     * peekNextStartedActivity only looks, while nextStartedActivity takes one, so each wait below
     * is followed by exactly one take.
     */
    private val started get() = shadowOf(app.context as Application)

    // Idling after close lets Compose's pending frame dispatch run before Robolectric clears the looper.
    @After fun tearDown() = app.close()

    private fun checkFromProfile() {
        app.signUp().launch()
        app.tap("菜单")
        app.click("个人中心")
        app.tap("检查更新")
    }

    @Test fun newerVersionDownloadsAndStartsInstaller() {
        checkFromProfile()
        app.waitFor("发现新版本 v1.5.1")
        assertTrue(app.has("问题修复与稳定性改进"))
        app.click("下载并安装")
        // Without the "install unknown apps" permission the settings page opens first.
        app.waitUntil("permission page") { started.peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)
        shadowOf(app.context.packageManager).setCanRequestPackageInstalls(true)
        // Mimics coming back from the settings page with the permission now granted; the installer
        // is waited for only after this.
        app.controller.pause().resume()
        app.waitUntil("installer") { started.peekNextStartedActivity() != null }
        val intent = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.brivofen.fileprovider/update/brivofen-1.5.1.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(16 * 1024L, File(app.context.cacheDir, "update/brivofen-1.5.1.apk").length())
    }

    @Test fun updateCheckSaysLatestOrFailed() {
        app.server!!.latestVersionCode = 150
        checkFromProfile()
        app.waitFor("已是最新版本")
        app.click("好的")
        // Stopping the server makes the second check fail instead of getting an answer.
        app.server!!.stop()
        app.tap("检查更新")
        app.waitFor("检查更新失败")
    }

    @Test fun downloadReportsProgressAndDropsPartialFile() {
        val mock = MockWebServer().apply { start() }
        val bytes = ByteArray(300_000) { it.toByte() }
        val info = UpdateInfo(151, "9.9", url = mock.url("/a.apk").toString())
        val file = File(app.context.cacheDir, "update/brivofen-9.9.apk")
        fun download(resp: MockResponse): List<Float?> {
            mock.enqueue(resp)
            val seen = mutableListOf<Float?>()
            runBlocking { ApkUpdater.download(app.context, info) { seen += it } }
            return seen
        }
        try {
            val seen = download(MockResponse().setBody(Buffer().write(bytes)))
            // Progress ends at 1f, and the distinct values must equal the sorted list. A repeated
            // or decreasing value would therefore fail the test.
            assertEquals(1f, seen.last())
            assertEquals(seen.sortedBy { it }, seen.distinct())
            assertArrayEquals(bytes, file.readBytes())
            // A chunked body carries no Content-Length, so the total size is unknown and the
            // callback receives exactly one null.
            assertEquals(listOf(null), download(MockResponse().setChunkedBody(Buffer().write(bytes), 4096)))
            val cut = MockResponse().setBody(Buffer().write(bytes)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
            // A connection cut during the body reaches the caller as an IOException from download,
            // and the partial file must not remain.
            assertTrue(runCatching { download(cut) }.exceptionOrNull() is IOException)
            assertFalse(file.exists())
        } finally {
            mock.shutdown()
        }
    }
}
