package com.dorlarex.appsetup.core

enum class GroupState {
    NONE,        // nothing installed
    PARTLY,      // some, not all
    READY,
    OTHER_KEY,   // present, signed with another key
}
