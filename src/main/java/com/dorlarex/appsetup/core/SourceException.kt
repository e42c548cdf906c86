package com.dorlarex.appsetup.core

/** A source refused, or offered nothing usable; the message is shown to the user as it is. */
class SourceException(message: String) : Exception(message)
