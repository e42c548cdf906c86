package com.dorlarex.appsetup.core

import java.io.File
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.jar.JarFile

/**
 * Sideloading for the apps the F-Droid repositories do not carry.
 *
 * entry.json names the current package list and must be signed by the expected
 * key; the list it names is checked against what that entry promised.
 */
object MicrogIndex {

    /** What entry.json promises about the package list. */
    data class Entry(
        val timestamp: Long,
        val indexName: String,
        val indexSha256: String,
        val indexSize: Long,
    )

    private const val NAME = "entry.json"
    private const val BASE = Catalog.MICROG_REPO

    /** SHA-256 of the certificate expected to sign entry.json. */
    private const val REPO_PIN = "9bd06727e62796c0130eb6dab39b73157451582cbd138e86c468acc395d14165"

    /** Reads and verifies entry.json; an entry older than [notBefore] has been seen already. */
    fun entry(jar: File, key: String = REPO_PIN, notBefore: Long = 0): Entry {
        JarFile(jar, true).use { j ->
            val e = j.getJarEntry(NAME) ?: throw SourceException("microG's list has no $NAME")
            // The entry must be read to the end before its certificates are available, and a
            // verifying JarFile throws if the bytes do not match the signature.
            val json = j.getInputStream(e).use { it.readBytes() }
            // Only each signer's own certificate counts: the others sent along with it prove nothing.
            val signers = e.codeSigners?.map { it.signerCertPath.certificates[0] }?.filterIsInstance<X509Certificate>()
                ?.map { it.encoded.sha256() } ?: throw SourceException("microG's list is not signed")
            // Only the lowercased pin is compared, so the pin may be given in either case; any one
            // matching signer is enough.
            if (key.lowercase(Locale.US) !in signers)
                throw SourceException("microG's list is signed with a key this device does not know")

            val parsed = Json.parse(String(json, Charsets.UTF_8))
            val top = Fields.of(parsed, NAME)
            val index = Fields.of((parsed as Map<*, *>)["index"], "$NAME index")
            val timestamp = top.long("timestamp")
            // An equal timestamp passes, so the same entry can be read again; only an older one is
            // refused.
            if (timestamp < notBefore)
                throw SourceException("microG's list is older than one this device has already seen")

            return Entry(
                timestamp = timestamp,
                indexName = index.string("name"),
                indexSha256 = index.string("sha256").lowercase(Locale.US),
                indexSize = index.long("size"),
            )
        }
    }

    /** The newest usable release for each package. */
    fun releases(
        entry: Entry,
        index: ByteArray,
        wanted: List<Pkg>,
        sdk: Int,
        floors: Map<String, Long> = emptyMap(),
        base: String = BASE,
    ): List<Release> {
        // The size is compared first, which skips hashing when the length already differs.
        if (index.size.toLong() != entry.indexSize || index.sha256() != entry.indexSha256)
            throw SourceException("microG's app list did not match its signature")

        val packages = Json.parse(String(index, Charsets.UTF_8)).let {
            (it as? Map<*, *>)?.get("packages") as? Map<*, *>
        } ?: throw SourceException("microG's app list has no packages")

        return wanted.map { pkg ->
            val versions = (packages[pkg.id] as? Map<*, *>)?.get("versions") as? Map<*, *>
            // The higher floor wins: a floor of 100 with a stored floor of 120 refuses anything
            // below 120.
            val floor = maxOf(pkg.floor, floors[pkg.id] ?: 0L)
            val releases = (versions?.values ?: emptyList<Any?>()).mapNotNull { v ->
                val version = v as? Map<*, *> ?: return@mapNotNull null
                val file = version["file"] as? Map<*, *>
                val manifest = version["manifest"] as? Map<*, *>
                val code = manifest?.get("versionCode") as? Long
                val name = file?.get("name") as? String
                if (file == null || manifest == null || code == null || name == null)
                    return@mapNotNull null
                val needs = ((manifest["usesSdk"] as? Map<*, *>)?.get("minSdkVersion") as? Long) ?: 1L
                // Without a minSdkVersion the release counts as needing 1. A name containing ".."
                // is skipped, so the download URL cannot step out of the repository path.
                if (code < floor || needs > sdk || ".." in name) return@mapNotNull null
                Release(
                    pkg = pkg,
                    versionCode = code,
                    versionName = (manifest["versionName"] as? String ?: code.toString())
                        .removePrefix("v"),
                    url = "$base/${name.removePrefix("/")}",
                    sha256 = (file["sha256"] as? String)?.lowercase(Locale.US),
                    size = file["size"] as? Long ?: 0L,
                )
            }
            // One package with no usable release fails the whole call.
            releases.maxByOrNull { it.versionCode }
                ?: throw SourceException("microG's list has no usable version of ${pkg.name}")
        }
    }
}
