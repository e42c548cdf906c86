// Stand-in for the device, which is not rebuilt here: Robolectric shadows that give its package
// installer, its signing-certificate check and its APK parsing real work to do, and the device's
// online Wi-Fi and free storage. Used by the start (host/) and the tests; listed in
// robolectric.properties.
package com.dorlarex.standin

import android.app.ApplicationPackageManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.content.pm.VersionedPackage
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.dorlarex.appsetup.core.sha256
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.OutputStream
import java.nio.ByteBuffer

object DeviceStandIn {
    /** The SHA-256 of each held package's signing certificate, by package id. */
    val keys = mutableMapOf<String, String>()

    /** A package the device holds at the start: id, version code, signing fingerprint. */
    data class Held(val id: String, val versionCode: Long, val certSha256: String)

    /** Online Wi-Fi, room for the app's files, and [held] installed (not by this app). */
    fun setUp(ctx: Context, held: List<Held> = emptyList()) {
        keys.clear()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        ShadowStatFs.registerStats(ctx.filesDir, 4_000_000, 2_000_000, 2_000_000)
        for (h in held) put(ctx, PackageInfo().apply {
            packageName = h.id; longVersionCode = h.versionCode; versionName = "${h.versionCode}"
        }, h.certSha256)
    }

    fun put(ctx: Context, info: PackageInfo, certSha256: String) {
        info.applicationInfo = (info.applicationInfo ?: ApplicationInfo()).apply { packageName = info.packageName }
        shadowOf(ctx.packageManager).installPackage(info)
        keys[info.packageName] = certSha256
    }

    fun answer(sender: IntentSender, status: Int) {
        sender.sendIntent(RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
    }
}

/** hasSigningCertificate answers from the held package's certificate fingerprint. */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class StandInPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        type == PackageManager.CERT_INPUT_SHA256 && DeviceStandIn.keys[packageName] == certificate.hex()

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}

/** Uninstall removes the package and answers STATUS_SUCCESS. */
@Implements(PackageInstaller::class)
class StandInInstaller : ShadowPackageInstaller() {
    @Implementation
    override fun uninstall(pkg: VersionedPackage, sender: IntentSender) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).removePackage(pkg.packageName)
        DeviceStandIn.keys.remove(pkg.packageName)
        DeviceStandIn.answer(sender, PackageInstaller.STATUS_SUCCESS)
    }
}

/**
 * A committed session's APK is parsed and put on the device, with this app recorded as the
 * package that initiated the install, and answered through the session's IntentSender.
 */
@Implements(PackageInstaller.Session::class)
class StandInSession : ShadowPackageInstaller.ShadowSession() {
    private val written = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offset: Long, length: Long): OutputStream = written

    @Implementation
    override fun commit(sender: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val apk = File.createTempFile("session", ".apk", app.cacheDir)
        apk.writeBytes(written.toByteArray())
        val info = app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
        val signer = info?.signingInfo?.apkContentsSigners?.firstOrNull()
        apk.delete()
        if (info == null || signer == null) return DeviceStandIn.answer(sender, PackageInstaller.STATUS_FAILURE_INVALID)
        DeviceStandIn.put(app, info, signer.toByteArray().sha256())
        shadowOf(app.packageManager).setInstallSourceInfo(info.packageName, app.packageName, app.packageName)
        DeviceStandIn.answer(sender, PackageInstaller.STATUS_SUCCESS)
    }
}

/** The real SigningInfo code runs, so an APK's signers are kept. */
@Implements(SigningInfo::class)
class StandInSigningInfo

/** APK digests read the file through a FileChannel, since memory mapping can't work on a JVM. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class StandInApkData {
    @RealObject private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buf = ByteBuffer.allocate(size)
        // Not closed: the descriptor belongs to the caller.
        val ch = FileInputStream(fd).channel
        while (buf.hasRemaining() && ch.read(buf, start + buf.position()) >= 0) Unit
        buf.flip()
        val consume = digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }
        consume.invoke(digester, buf)
    }
}
