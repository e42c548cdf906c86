package com.dorlarex.appsetup.core

/** An app to set up and what a source must offer for it. */
data class Pkg(
    val id: String,
    val name: String,
    val group: Group,
    val key: String,
    /** Refuse anything below this versionCode whatever a source offers. */
    val floor: Long,
    /** Comes from microG's repository. */
    val fromMicrog: Boolean,
)
