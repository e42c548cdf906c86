package com.dorlarex.appsetup

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.VersionedPackage
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.dorlarex.appsetup.core.Catalog
import com.dorlarex.appsetup.core.OnDevice
import com.dorlarex.appsetup.core.Pkg
import com.dorlarex.appsetup.core.Release
import com.dorlarex.appsetup.core.sha256
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object Device {

    /** Decodes a hex string, two digits per byte. */
    private fun String.hex(): ByteArray {
        val out = ByteArray(length / 2)
        for (i in out.indices) out[i] = substring(i * 2, i * 2 + 2).toInt(16).toByte()
        return out
    }

    fun state(ctx: Context): Map<String, OnDevice> {
        val pm = ctx.packageManager
        // Catalog apps that are not installed are left out of the map.
        return Catalog.ALL.mapNotNull { p ->
            try {
                val info = pm.getPackageInfo(p.id, 0)
                p.id to OnDevice(
                    info.longVersionCode,
                    info.versionName ?: "",
                    pm.hasSigningCertificate(p.id, p.certSha256.hex(), PackageManager.CERT_INPUT_SHA256),
                )
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
        }.toMap()
    }

    /** Whether this app started the install of [id]. */
    fun installedByUs(ctx: Context, id: String): Boolean = try {
        // This throws when the package is not installed, and the catch turns that into false.
        ctx.packageManager.getInstallSourceInfo(id).initiatingPackageName == ctx.packageName
    } catch (_: Exception) {
        false
    }

    /**
     * The reason a download will not start, or null, read off the active network.
     */
    fun netProblem(ctx: Context): String? {
        // Without a ConnectivityManager nothing is known, so no problem is reported.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
        val net = cm.activeNetwork ?: return "Connect to Wi-Fi first, then try again."
        val caps = cm.getNetworkCapabilities(net) ?: return "Connect to Wi-Fi first, then try again."
        // The captive-portal check comes first because such a network is also not validated, and
        // signing in is the more useful message.
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
            return "This Wi-Fi needs you to sign in. Open Wi-Fi in Settings, sign in, then try again."
        }
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return "Wi-Fi is connected but not online. Check the network, then try again."
        }
        return null
    }

    /**
     * The reason this download will not fit, or null. Asks for half as much again
     * plus 200 MB of headroom.
     */
    fun spaceProblem(dir: File, need: Long): String? {
        dir.mkdirs()
        val free = android.os.StatFs(dir.path).availableBytes
        // Example: a 100 MB download asks for 100 + 50 + 200 = 350 MB free.
        val want = need + need / 2 + 200_000_000
        if (free >= want) return null
        // The shortfall is rounded up to whole MB, so a 1-byte shortfall reads as 1 MB.
        return "Free up ${(want - free + 999_999) / 1_000_000} MB, then try again."
    }

    /** A connection with the app's timeouts and user agent, resuming at [from] if it is past 0. */
    private fun open(url: String, method: String = "GET", from: Long = 0L): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 20_000; c.readTimeout = 30_000
        c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", "DorlaRex-AppSetup/1")
        if (from > 0) c.setRequestProperty("Range", "bytes=$from-")
        return c
    }

    fun fetch(url: String, limit: Int = 4_000_000): ByteArray {
        val c = open(url)
        try {
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            val out = java.io.ByteArrayOutputStream()
            c.inputStream.use { input ->
                val buf = ByteArray(32768)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The check runs after each write, so a body of exactly the limit is accepted.
                    if (out.size() > limit) throw IOException("too large")
                }
            }
            return out.toByteArray()
        } finally {
            c.disconnect()
        }
    }

    /** The file's length from a HEAD request, or null when the server does not answer 200. */
    fun size(url: String): Long? {
        val c = open(url, "HEAD")
        // An unknown length reads as -1 and is reported as 0.
        return try { if (c.responseCode == 200) maxOf(0L, c.contentLengthLong) else null } finally { c.disconnect() }
    }

    class StoppedException : Exception("stopped")

    /**
     * Download with resume: a `.part` is kept across tries. Progress is
     * (done, total) in bytes.
     */
    fun download(url: String, dest: File, progress: (Long, Long) -> Unit, stop: () -> Boolean) {
        val part = File(dest.path + ".part")
        val have = if (part.exists()) part.length() else 0L
        val c = open(url, from = have)
        try {
            when (c.responseCode) {
                416 -> { part.renameTo(dest); return }  // we already had all of it
                200, 206 -> Unit
                else -> throw IOException("HTTP ${c.responseCode}")
            }
            // A 200 means Range was ignored. The whole body follows, so counting restarts at 0 and
            // the part is overwritten, not appended.
            val resuming = c.responseCode == 206
            var done = if (resuming) have else 0L
            // Example: 3 MB on disk plus a 206 of 7 MB gives a total of 10 MB.
            val total = if (resuming && c.contentLengthLong >= 0) have + c.contentLengthLong else c.contentLengthLong
            // Appends only when resuming.
            java.io.FileOutputStream(part, done > 0).use { out ->
                c.inputStream.use { input ->
                    val buf = ByteArray(65536)
                    progress(done, total)
                    while (true) {
                        // Stop is checked before each read, and the part stays on disk for the
                        // next try.
                        if (stop()) throw StoppedException()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        progress(done, total)
                    }
                    // Durable before it is renamed into place.
                    out.fd.sync()
                }
            }
            // When the server sends no length, the total is not above 0 and this check is skipped.
            if (total > 0 && done != total) throw IOException("the download ended early")
            if (!part.renameTo(dest)) throw IOException("could not keep the download")
        } finally {
            c.disconnect()
        }
    }

    /**
     * Fetch in parallel ranges, one part file each, then join them in order.
     * If a server will not do ranges we start over and go serial.
     */
    fun downloadParallel(
        url: String, dest: File, size: Long,
        progress: (Long, Long) -> Unit, stop: () -> Boolean,
        parts: Int = 4,
    ) {
        // Small files go the serial way.
        if (size < 8_000_000) return download(url, dest, progress, stop)
        File(dest.path + ".part").delete()  // that file is the serial path's, not ours
        // Equal-sized ranges, the last one clipped to the end of the file.
        val chunk = (size + parts - 1) / parts
        // Example: a size of 10_000_001 with 4 parts gives a chunk of 2_500_001. The last range
        // runs from 7_500_003 to 10_000_000.
        val ranges = (0 until parts).map { Pair(it * chunk, minOf(size, (it + 1) * chunk) - 1) }
        val partFiles = ranges.indices.map { File("${dest.path}.part$it") }
        // Each part resumes from what is already on disk.
        val got = java.util.concurrent.atomic.AtomicLongArray(parts)
        partFiles.forEachIndexed { i, f -> got[i] = if (f.exists()) f.length() else 0L }
        val err = java.util.concurrent.ConcurrentLinkedQueue<Exception>()
        val noRanges = java.util.concurrent.atomic.AtomicBoolean(false)
        fun total() = (0 until parts).sumOf { got[it] }
        val lock = Any()
        progress(total(), size)
        val workers = ranges.indices.map { i ->
            val (lo, hi) = ranges[i]
            Thread({
                try {
                    // A part longer than its range is left over from some other file or split, so
                    // it is dropped and fetched again.
                    if (got[i] > hi - lo + 1) { partFiles[i].delete(); got[i] = 0 }
                    if (got[i] == hi - lo + 1) return@Thread  // this part is already complete
                    val c = open(url)
                    c.setRequestProperty("Range", "bytes=${lo + got[i]}-$hi")
                    try {
                        when (c.responseCode) {
                            // The server ignored Range and is sending the whole file. Every worker
                            // stops and the caller starts over serially.
                            200 -> { noRanges.set(true); return@Thread }
                            206 -> Unit
                            else -> throw IOException("HTTP ${c.responseCode}")
                        }
                        java.io.FileOutputStream(partFiles[i], true).use { out ->
                            c.inputStream.use { input ->
                                val buf = ByteArray(65536)
                                while (true) {
                                    // Stopped, failed elsewhere or gone serial: leave the part as it is.
                                    if (stop() || err.isNotEmpty() || noRanges.get()) return@Thread
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    out.write(buf, 0, n)
                                    got.addAndGet(i, n.toLong())
                                    // The lock keeps the workers from calling progress at the same
                                    // time.
                                    synchronized(lock) { progress(total(), size) }
                                }
                                // Durable before the join reads it.
                                out.fd.sync()
                            }
                        }
                        if (got[i] != hi - lo + 1) throw IOException("the download ended early")
                    } finally {
                        c.disconnect()
                    }
                } catch (e: Exception) {
                    err.add(e)
                }
            }, "appsetup-part$i").apply { isDaemon = true; start() }
        }
        // Every worker is joined, even after one fails, so no thread is still appending to a part
        // when the parts are joined or deleted.
        workers.forEach { it.join() }
        if (stop()) throw StoppedException()
        if (noRanges.get()) {
            partFiles.forEach { it.delete() }
            return download(url, dest, progress, stop)
        }
        // Only the first failure is thrown. The parts stay on disk so a retry resumes them.
        err.peek()?.let { throw it }
        // Join in order, synced before it is kept.
        val joined = File("${dest.path}.joined")
        java.io.FileOutputStream(joined).use { out ->
            partFiles.forEach { f -> f.inputStream().use { it.copyTo(out, 262144) } }
            out.fd.sync()
        }
        // A short or long join means some range did not line up. Everything is dropped so the next
        // try starts from nothing.
        if (joined.length() != size) {
            joined.delete(); partFiles.forEach { it.delete() }
            throw IOException("the parts did not add up")
        }
        if (!joined.renameTo(dest)) throw IOException("could not keep the download")
        // Only now: until the join is on disk and named, the parts are all we have.
        partFiles.forEach { it.delete() }
    }

    /**
     * The same proof twice, because they prove different things. The digest proves
     * the file is the one in the list. The parse proves it is an app that is this
     * app, this version, and signed by its publisher. Both need the whole file, so
     * both finish before anything is installed.
     */
    fun verify(ctx: Context, f: File, r: Release): String? {
        // The digest and size are only checked when the list publishes a sha256.
        if (r.sha256 != null && (f.length() != r.size || f.sha256() != r.sha256))
            return "the file did not match its publisher's list"
        val info = ctx.packageManager.getPackageArchiveInfo(f.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: return "the file is not an app"
        if (info.packageName != r.pkg.id) return "the file is a different app"
        if (info.longVersionCode != r.versionCode) return "the file is a different version"
        val signing = info.signingInfo ?: return "the app is not signed"
        val current = if (signing.hasMultipleSigners()) signing.apkContentsSigners
                      else signing.signingCertificateHistory
        // Any certificate whose SHA-256 matches the catalog key is accepted. With a single signer
        // this includes past certificates in its rotation history.
        if (current.none { it.toByteArray().sha256() == r.pkg.certSha256 })
            return "the app is not signed by its publisher"
        return null
    }

    private const val ACTION = "com.dorlarex.appsetup.SESSION_RESULT"

    /** Wait for the installer's answer, whoever opens the dialog in the end. */
    private fun session(ctx: Context, start: (IntentSender) -> Unit): String? {
        val done = CountDownLatch(1)
        var result: String? = "no answer from the package installer"
        val nonce = System.nanoTime().toString()

        val rx = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.getStringExtra("token") != nonce) return  // another session's answer
                when (val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    PackageInstaller.STATUS_SUCCESS -> {
                        result = null; done.countDown()
                    }
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                            // This opens the platform's confirmation dialog. The latch is left
                            // alone, because the final success or failure arrives in a later
                            // broadcast.
                            c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                    else -> {
                        result = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status"
                        done.countDown()
                    }
                }
            }
        }
        // Not exported, so only broadcasts from inside this app reach the receiver.
        ctx.registerReceiver(rx, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
        try {
            // The request code comes from the nonce so that sessions running together get separate
            // PendingIntents. The intent is mutable so the installer can add its status extras.
            val sender = PendingIntent.getBroadcast(
                ctx, nonce.hashCode(),
                Intent(ACTION).setPackage(ctx.packageName).putExtra("token", nonce),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            ).intentSender
            start(sender)
            // Generous: this waits on a human.
            if (!done.await(15, TimeUnit.MINUTES)) return "the package installer did not answer"
            return result
        } finally {
            // Unregistered on every path, including a timeout or a throw from start.
            ctx.unregisterReceiver(rx)
        }
    }

    fun install(ctx: Context, f: File, p: Pkg): String? = session(ctx) { sender ->
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(p.id)
            setSize(f.length())
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            // Skip the confirmation where the platform allows it.
            setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, f.length()).use { out ->
                    f.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                session.commit(sender)
            }
        } catch (e: Exception) {
            // This abandons the session so its written chunks do not stay behind. The original
            // error is still thrown.
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
    }

    /**
     * A process killed between create and commit leaves the session behind, and a
     * session is chunks on disk that nothing will ever touch again.
     */
    fun abandonStale(ctx: Context) {
        val installer = ctx.packageManager.packageInstaller
        // Only sessions this app created are listed. Committed ones belong to the installer now.
        for (s in installer.getMySessions()) {
            if (!s.isCommitted) runCatching { installer.abandonSession(s.sessionId) }
        }
    }

    fun uninstall(ctx: Context, p: Pkg): String? = session(ctx) { sender ->
        ctx.packageManager.packageInstaller.uninstall(VersionedPackage(p.id, -1), sender)
    }
}
