package com.dorlarex.appsetup.core

/** One version of a package that a source offers, and where its file is. */
data class Release(
    val pkg: Pkg,
    val versionCode: Long,
    val versionName: String,
    val url: String,
    /** Lowercase hex; null when the source publishes no digest. */
    val sha256: String?,
    /** In bytes; 0 when unknown. */
    val size: Long,
)
