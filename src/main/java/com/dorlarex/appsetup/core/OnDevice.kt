package com.dorlarex.appsetup.core

/** A package as it is installed on the device. */
data class OnDevice(
    val versionCode: Long,
    val versionName: String,
    /** The installed package is signed with the expected key. */
    val rightKey: Boolean,
)
