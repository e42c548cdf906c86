package com.dorlarex.appsetup.core

object FdroidApi {

    // Reads F-Droid's package resource by the fields this code names, ignoring the rest.
    fun release(
        json: String,
        pkg: Pkg,
        floors: Map<String, Long> = emptyMap(),
        repo: String = Catalog.FDROID_REPO,
    ): Release {
        val root = Json.parse(json) as? Map<String, Any?>
            ?: throw SourceException("F-Droid's answer for ${pkg.name} was not readable")
        // Refuses an answer whose packageName does not match, such as one for another app.
        if (root["packageName"] != pkg.id) throw SourceException("F-Droid answered for a different app")

        // A version parsed as anything other than Long counts as missing.
        val version = root["suggestedVersionCode"] as? Long
            ?: throw SourceException("F-Droid gave no version of ${pkg.name}")
        // Anything below the package's floor, or below the version this device has already seen,
        // is refused as a downgrade.
        val min = maxOf(pkg.floor, floors[pkg.id] ?: 0L)
        // Example: floor 76 and a seen version of 80 give min 80, so an offer of 79 is refused.
        if (version < min) throw SourceException("F-Droid offered an older ${pkg.name} than this device has already seen")

        val entry = (root["packages"] as? List<*>)?.filterIsInstance<Map<*, *>>()
            ?.find { it["versionCode"] == version }
        // Falls back to the version code as text when no entry matches; Aurora Store 80 gives the
        // file com.aurora.store_80.apk.
        val name = entry?.get("versionName") as? String ?: version.toString()

        // The file is taken from the repository by package id and version code.
        return Release(pkg, version, name, "$repo/${pkg.id}_$version.apk", null, 0L)
    }
}
