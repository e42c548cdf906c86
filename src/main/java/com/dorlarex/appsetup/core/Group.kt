package com.dorlarex.appsetup.core

// The groups of apps setup can install.
enum class Group(val title: String) {
    /**
     * Catalog assigns each package to one of these; title is the display name.
     */
    MICROG("microG"),
    AURORA("Aurora Store"),
    FDROID("F-Droid"),
}
