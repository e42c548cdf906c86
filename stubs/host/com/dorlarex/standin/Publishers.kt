// Stand-in for the publishers' servers, f-droid.org and repo.microg.org, which can't be reached
// here: one HTTPS server on 127.0.0.1:443 in this JVM (stubs/hosts maps both names to it; the
// build makes its certificate and key). Its answers are computed from the real small APKs it
// carries, built with aapt2 and apksigner under the stand-in's own key, so the app's key pins
// refuse them as they would any stranger's.
package com.dorlarex.standin

import com.dorlarex.appsetup.core.Catalog
import com.dorlarex.appsetup.core.Json
import com.dorlarex.appsetup.core.sha256
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import jdk.security.jarsigner.JarSigner
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Publishers {
    /** A package version the stand-in carries. */
    data class Carried(val id: String, val versionCode: Long, val versionName: String, val minSdk: Int = 24)

    private val dir = File(System.getProperty("stub.dir", "target"))
    private val pass = System.getProperty("stub.pass", "stubpass").toCharArray()
    private val store = KeyStore.getInstance("PKCS12").apply { File(dir, "stub.p12").inputStream().use { load(it, pass) } }
    private val cert = store.getCertificate("stub") as X509Certificate

    /** SHA-256 of the stand-in's signing certificate, the fingerprint its APKs and list carry. */
    val key: String = cert.encoded.sha256()

    /** Path to bytes for each host. */
    private val files = mutableMapOf<String, Map<String, ByteArray>>()
    private var server: HttpsServer? = null

    /** One version of each catalog package above its floor. */
    fun defaults() = Catalog.ALL.map { Carried(it.id, it.floor + 1, "${it.floor + 1}.0") }

    /** Carries [carried] from now on, microG's packages on its repository and the rest on F-Droid's. */
    fun carry(carried: List<Carried> = defaults(), timestamp: Long = System.currentTimeMillis()) {
        val apks = carried.associateWith { apk(it) }
        val (microg, fdroid) = apks.keys.partition { Catalog.byId(it.id)?.signatureSpoof == true }

        val f = mutableMapOf<String, ByteArray>()
        for ((id, versions) in fdroid.groupBy { it.id }) {
            f["/api/v1/packages/$id"] = Json.write(linkedMapOf(
                "packageName" to id,
                "suggestedVersionCode" to versions.maxOf { it.versionCode },
                "packages" to versions.map { linkedMapOf("versionName" to it.versionName, "versionCode" to it.versionCode) },
            )).toByteArray()
            for (c in versions) f["/repo/${c.id}_${c.versionCode}.apk"] = apks.getValue(c)
        }

        val m = mutableMapOf<String, ByteArray>()
        val packages = linkedMapOf<String, Any?>()
        for (c in microg) {
            val bytes = apks.getValue(c)
            val sha = bytes.sha256()
            val name = "/${c.id}_${c.versionCode}.apk"
            m["/fdroid/repo$name"] = bytes
            @Suppress("UNCHECKED_CAST")
            val versions = (packages.getOrPut(c.id) { linkedMapOf("versions" to linkedMapOf<String, Any?>()) }
                as Map<String, MutableMap<String, Any?>>).getValue("versions")
            versions[sha] = linkedMapOf(
                "file" to linkedMapOf("name" to name, "sha256" to sha, "size" to bytes.size.toLong()),
                "manifest" to linkedMapOf(
                    "versionName" to c.versionName, "versionCode" to c.versionCode,
                    "usesSdk" to linkedMapOf("minSdkVersion" to c.minSdk.toLong()),
                ),
            )
        }
        val index = Json.write(linkedMapOf("packages" to packages)).toByteArray()
        m["/fdroid/repo/index-v2.json"] = index
        m["/fdroid/repo/entry.jar"] = entryJar(Json.write(linkedMapOf(
            "timestamp" to timestamp,
            "index" to linkedMapOf("name" to "/index-v2.json", "sha256" to index.sha256(), "size" to index.size.toLong()),
        )))
        synchronized(files) { files["f-droid.org"] = f; files["repo.microg.org"] = m }
    }

    /** Starts serving, once per JVM class loader. */
    fun start() {
        if (server != null) return
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { serve(it) }
            executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "publishers").apply { isDaemon = true } }
            start()
        }
    }

    /** HEAD gives the length; GET with Range gives 206 and the part, 416 past the end; else 404. */
    private fun serve(x: HttpExchange) {
        x.use {
            val host = x.requestHeaders.getFirst("Host")?.substringBefore(':')
            val body = synchronized(files) { files[host]?.get(x.requestURI.path) }
            if (body == null) return x.sendResponseHeaders(404, -1)
            if (x.requestMethod == "HEAD") {
                x.responseHeaders.set("Content-Length", body.size.toString())
                return x.sendResponseHeaders(200, -1)
            }
            val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(x.requestHeaders.getFirst("Range") ?: "")
            if (range == null) {
                x.sendResponseHeaders(200, body.size.toLong())
                return x.responseBody.write(body)
            }
            val from = range.groupValues[1].toLong()
            if (from >= body.size) return x.sendResponseHeaders(416, -1)
            val to = range.groupValues[2].toLongOrNull()?.coerceAtMost(body.size - 1L) ?: (body.size - 1L)
            x.responseHeaders.set("Content-Range", "bytes $from-$to/${body.size}")
            x.sendResponseHeaders(206, to - from + 1)
            x.responseBody.write(body, from.toInt(), (to - from + 1).toInt())
        }
    }

    /** A real APK of [c], signed with the stand-in's key; kept in the build folder once made. */
    private fun apk(c: Carried): ByteArray {
        val out = File(dir, "standin-apks/${key.take(12)}/${c.id}_${c.versionCode}_${c.minSdk}_${c.versionName.hashCode()}.apk")
        if (!out.exists()) {
            out.parentFile.mkdirs()
            val manifest = File(out.path + ".xml")
            manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
                package="${c.id}" android:versionCode="${c.versionCode}" android:versionName="${c.versionName}">
                <uses-sdk android:minSdkVersion="${c.minSdk}" android:targetSdkVersion="${maxOf(c.minSdk, 29)}"/>
                <application android:hasCode="false"/></manifest>""")
            val unsigned = File(out.path + ".unsigned")
            run("aapt2", "link", "-o", unsigned.path, "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--manifest", manifest.path)
            run("apksigner", "sign", "--ks", File(dir, "stub.p12").path, "--ks-pass", "pass:${String(pass)}",
                "--v4-signing-enabled", "false", "--out", out.path, unsigned.path)
            manifest.delete(); unsigned.delete()
        }
        return out.readBytes()
    }

    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val said = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) throw IllegalStateException("${cmd[0]} failed: $said")
    }

    /** entry.json in a jar signed with the stand-in's key. */
    private fun entryJar(json: String): ByteArray {
        val unsigned = File.createTempFile("entry", ".jar", dir)
        JarOutputStream(FileOutputStream(unsigned)).use {
            it.putNextEntry(ZipEntry("entry.json")); it.write(json.toByteArray()); it.closeEntry()
        }
        val signed = File(unsigned.path + ".signed")
        val path = CertificateFactory.getInstance("X.509").generateCertPath(listOf(cert))
        JarSigner.Builder(store.getKey("stub", pass) as PrivateKey, path).digestAlgorithm("SHA-256").build()
            .let { s -> ZipFile(unsigned).use { z -> FileOutputStream(signed).use { s.sign(z, it) } } }
        return signed.readBytes().also { unsigned.delete(); signed.delete() }
    }
}
