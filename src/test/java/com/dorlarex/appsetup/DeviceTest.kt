/*
 * Tests Device's downloads, its APK check and its network and space checks, and Work's failure
 * messages, against a local HttpServer serving a fixed 9 MB body. The ranges, cut and chunked
 * flags switch how the server answers and are set before each download call. JUnit builds a fresh
 * instance per test, so each test gets its own server on a free port, which stopServer shuts
 * afterwards.
 */
package com.dorlarex.appsetup

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.dorlarex.appsetup.core.Catalog
import com.dorlarex.appsetup.core.Catalog.FDROID
import com.dorlarex.appsetup.core.JsonException
import com.dorlarex.appsetup.core.Release
import com.dorlarex.appsetup.core.SourceException
import com.dorlarex.standin.DeviceStandIn
import com.dorlarex.standin.Publishers
import com.dorlarex.start.Host
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress

/** Downloads, the proof of a file, and what the device says before a job starts. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Bytes follow (i*31) mod 251, so they vary with position and a part joined at the wrong
     * offset fails the comparison; index 9 gives 279 mod 251 = 28.
     */
    private val body = ByteArray(9_000_000) { (it * 31 % 251).toByte() }
    private var ranges = true
    private var cut = false
    private var chunked = false

    /** Serves [body], honouring Range only while [ranges]; with [cut] it ends early, with [chunked] no length. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            x.use {
                // Only bytes=from-to or bytes=from- matches; with no header r is null and the
                // whole body goes out with 200.
                val r = Regex("bytes=(\\d+)-(\\d*)").matchEntire(x.requestHeaders.getFirst("Range") ?: "")
                val from = if (ranges && r != null) r.groupValues[1].toInt() else 0
                // An open end such as bytes=1000- leaves group 2 empty, so to becomes the last
                // index; with ranges off the requested end is ignored as well.
                val to = r?.groupValues?.get(2)?.toIntOrNull()?.takeIf { ranges } ?: (body.size - 1)
                // A start at or past the end, as when the part is already whole, gets 416 with no
                // body.
                if (from >= body.size) return@use x.sendResponseHeaders(416, -1)
                // HttpServer treats length 0 as chunked, so no Content-Length is sent; otherwise
                // it is the span, e.g. 8_999_000 for bytes=1000-, of which cut writes only 1000.
                x.sendResponseHeaders(if (ranges && r != null) 206 else 200, if (chunked) 0 else (to - from + 1).toLong())
                x.responseBody.write(body, from, if (cut) 1000 else to - from + 1)
            }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/f"
    private val dest get() = File(app.cacheDir, "f")
    private val part get() = File(app.cacheDir, "f.part")

    @After
    fun stopServer() = server.stop(0)

    /**
     * Checks dest equals body, then returns the first progress count reported, which is where the
     * download started.
     */
    private fun download(stop: () -> Boolean = { false }): Long {
        var first = -1L
        Device.download(url, dest, { done, _ -> if (first < 0) first = done }, stop)
        assertArrayEquals(body, dest.readBytes())
        return first
    }

    @Test
    fun downloadResumesRestartsAndFinishes() {
        part.writeBytes(body.copyOf(1000))
        assertEquals(1000L, download())                 // 206: resumed after the part
        chunked = true
        part.writeBytes(body.copyOf(1000))
        assertEquals(1000L, download())                 // 206 with no length
        chunked = false
        ranges = false
        // The zeroed part must be discarded, since the 200 answer starts again from byte 0.
        part.writeBytes(ByteArray(1000))
        assertEquals(0L, download())                    // 200: started over
        ranges = true
        part.writeBytes(body)
        download()                                      // 416: the part was whole
        assertFalse(part.exists())
    }

    @Test
    fun downloadKeepsThePartOnStopAndFailsWhenItEndsEarly() {
        var checks = 0
        // stop answers false on its first check and true after, leaving a 65536-byte part for a
        // later attempt.
        assertThrows(Device.StoppedException::class.java) { download { checks++ > 0 } }
        assertEquals(65536L, part.length())
        part.delete(); cut = true; ranges = false
        // With cut and ranges off the answer ends after 1000 of the promised bytes, which must
        // fail without creating dest.
        assertThrows(IOException::class.java) { download() }
        assertFalse(dest.exists())
    }

    @Test
    fun downloadParallelJoinsRangesOrGoesSerial() {
        Device.downloadParallel(url, dest, body.size.toLong(), { _, _ -> }, { false })
        assertArrayEquals(body, dest.readBytes())
        assertTrue(app.cacheDir.listFiles()!!.none { ".part" in it.name })
        dest.delete(); ranges = false
        Device.downloadParallel(url, dest, body.size.toLong(), { _, _ -> }, { false })
        assertArrayEquals(body, dest.readBytes())
    }

    @Test
    fun verifyRefusesAnythingButThePublishersApp() {
        Host.prepare(app)
        val code = FDROID.floor + 1
        val f = File(app.cacheDir, "a.apk").apply { writeBytes(Device.fetch("https://f-droid.org/repo/${FDROID.id}_$code.apk")) }
        // ok pins FDROID to Publishers.key, which the fetched APK passes; each copy below changes
        // one thing: a digest the file lacks, another version code, another package, the catalog's
        // own certificate, and a file that is only text.
        val ok = Release(FDROID.copy(certSha256 = Publishers.key), code, "", "", null, 0)
        assertNull(Device.verify(app, f, ok))
        assertEquals("the file did not match its publisher's list", Device.verify(app, f, ok.copy(sha256 = "00", size = f.length())))
        assertEquals("the file is a different version", Device.verify(app, f, ok.copy(versionCode = code + 1)))
        assertEquals("the file is a different app", Device.verify(app, f, ok.copy(pkg = Catalog.AURORA)))
        assertEquals("the app is not signed by its publisher", Device.verify(app, f, ok.copy(pkg = FDROID)))
        assertEquals("the file is not an app", Device.verify(app, f.apply { writeText("text") }, ok))
    }

    @Test
    fun netAndSpaceProblems() {
        // Before DeviceStandIn.setUp nothing marks the network validated or registers free space,
        // so both checks report a problem.
        assertEquals("Wi-Fi is connected but not online. Check the network, then try again.", Device.netProblem(app))
        assertEquals("Free up 350 MB, then try again.", Device.spaceProblem(File(app.filesDir, "d"), 100_000_000))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val portal = ShadowNetworkCapabilities.newInstance()
        shadowOf(portal).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, portal)
        assertEquals("This Wi-Fi needs you to sign in. Open Wi-Fi in Settings, sign in, then try again.", Device.netProblem(app))
        // setUp registers validated Wi-Fi and free space on filesDir, which clears both checks.
        DeviceStandIn.setUp(app)
        assertNull(Device.netProblem(app))
        assertNull(Device.spaceProblem(File(app.filesDir, "d"), 100_000_000))
    }

    @Test
    fun workGivesAMessageForEachFailure() {
        // reason is private, so it is fetched by reflection and invoked with the Work object as
        // receiver.
        val reason = Work::class.java.getDeclaredMethod("reason", Exception::class.java).apply { isAccessible = true }
        fun said(e: Exception) = reason.invoke(Work, e) as String
        // SourceException text passes as it is, an IOException's message is embedded, and an
        // unmatched type shows its simple class name.
        assertEquals("As it is.", said(SourceException("As it is.")))
        assertEquals("A publisher's answer could not be read. Try again later.", said(JsonException("j")))
        assertEquals("A publisher's list did not match its signature. Nothing was installed.", said(SecurityException()))
        assertEquals("The server could not be reached. Check Wi-Fi, then try again.", said(ConnectException()))
        assertEquals("The download stopped (HTTP 404). Try again: it continues where it stopped.", said(IOException("HTTP 404")))
        assertEquals("Something went wrong (IllegalStateException). Try again.", said(IllegalStateException()))
    }
}
