// Stand-in for the maker's UI library's link to the device's display daemon, a device that is not
// rebuilt here: it only redraws a view's region, and only while the activity says it is shown.
package com.dorlarex.ui

import android.app.Activity
import android.view.View

class DaemonRegion(private val activity: Activity, private val shown: () -> Boolean) {
    private var attached = false

    fun attach() { attached = true }

    fun region(view: View) {
        if (attached && shown() && !activity.isDestroyed) view.invalidate()
    }
}
