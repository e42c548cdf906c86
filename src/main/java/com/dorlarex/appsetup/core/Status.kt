package com.dorlarex.appsetup.core

import java.util.Locale

/** What the device holds of each group, and sizes as the pages show them. */
object Status {

    fun of(group: Group, device: Map<String, OnDevice>): GroupState {
        val pkgs = Catalog.of(group)
        val here = pkgs.mapNotNull { device[it.id] }
        return when {
            here.isEmpty() -> GroupState.NONE
            here.any { !it.rightKey } -> GroupState.OTHER_KEY
            here.size == pkgs.size -> GroupState.READY
            else -> GroupState.PARTLY
        }
    }

    /** Empty for 0 or an unknown size. */
    fun size(bytes: Long): String = when {
        bytes <= 0 -> ""
        bytes < 1_000_000 -> "${(bytes + 999) / 1000} kB"
        else -> String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)
    }
}
