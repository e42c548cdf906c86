package com.dorlarex.appsetup.core

/** An app to set up and what a source must offer for it. */
data class Pkg(
    val id: String,
    val name: String,
    val group: Group,
    /** SHA-256 of the signing certificate, 64 lowercase hex characters. */
    val certSha256: String,
    /** Refuse anything below this versionCode whatever a source offers. */
    val floor: Long,
    /** Needs signature spoofing: microG's own packages, which come from microG's repository. */
    val signatureSpoof: Boolean,
)
