package com.dorlarex.appsetup.core

// What the user can choose to install; line is its one-sentence description.
enum class Choice(val title: String, val line: String, val groups: List<Group>) {
    PLAY(
        "Popular apps",
        "microG and Aurora Store. Most popular apps work, no account needed.",
        listOf(Group.MICROG, Group.AURORA),
    ),
    OPEN(
        "Open-source apps only",
        "F-Droid. Free and open-source apps.",
        listOf(Group.FDROID),
    ),
    /**
     * The union of PLAY's and OPEN's groups.
     */
    BOTH(
        "Both",
        "microG, Aurora Store and F-Droid.",
        listOf(Group.MICROG, Group.AURORA, Group.FDROID),
    ),
}
