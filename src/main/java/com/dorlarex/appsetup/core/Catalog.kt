package com.dorlarex.appsetup.core

// What we ship, written out rather than fetched, with each package pinned to one signing key.
object Catalog {

    // The microG signing key fingerprint.
    const val MICROG_KEY = "9bd06727e62796c0130eb6dab39b73157451582cbd138e86c468acc395d14165"

    // f-droid.org's repository and the F-Droid client's signing key fingerprint.
    const val FDROID_REPO = "https://f-droid.org/repo"
    /**
     * Fingerprints are SHA-256 digests of the signing certificate, written as 64 lowercase hex
     * characters.
     */
    const val FDROID_CLIENT_KEY = "43238d512c1e5eb2d6569f4a3afbf5523418b82e0a3ed1552770abb9a9c9ccab"

    // The key f-droid.org signs its own builds with.
    const val FDROID_BUILD_KEY = "5c83c7672b929955dc0a1db89a5e6ae4389e2eae7ec939956041694e5815f532"

    // The repository the microG packages are downloaded from.
    const val MICROG_REPO = "https://repo.microg.org/fdroid/repo"

    /**
     * Ends in a slash so a package id can be appended directly.
     */
    const val FDROID_API = "https://f-droid.org/api/v1/packages/"

    /**
     * floor is the lowest version code accepted for a package; FdroidApi refuses any offer below
     * it as a downgrade.
     */
    val GMS = Pkg(
        id = "com.google.android.gms",
        name = "microG Services",
        group = Group.MICROG,
        certSha256 = MICROG_KEY,
        floor = 252_432_036,
        signatureSpoof = true,
    )
    val VENDING = Pkg(
        id = "com.android.vending",
        name = "microG Companion",
        group = Group.MICROG,
        certSha256 = MICROG_KEY,
        floor = 84_022_636,
        signatureSpoof = true,
    )
    /**
     * Aurora Store is pinned to f-droid.org's build key, not to the F-Droid client's key.
     */
    val AURORA = Pkg(
        id = "com.aurora.store",
        name = "Aurora Store",
        group = Group.AURORA,
        certSha256 = FDROID_BUILD_KEY,
        floor = 76,
        signatureSpoof = false,
    )
    val FDROID = Pkg(
        id = "org.fdroid.fdroid",
        name = "F-Droid",
        group = Group.FDROID,
        certSha256 = FDROID_CLIENT_KEY,
        floor = 2_000_053,
        signatureSpoof = false,
    )

    /**
     * of() keeps this order whatever order the groups are asked for in; ids are unique, so byId
     * finds at most one.
     */
    val ALL = listOf(GMS, VENDING, AURORA, FDROID)

    fun of(group: Group): List<Pkg> = ALL.filter { it.group == group }
    fun of(groups: Collection<Group>): List<Pkg> = ALL.filter { it.group in groups }
    fun byId(id: String): Pkg? = ALL.find { it.id == id }
}
