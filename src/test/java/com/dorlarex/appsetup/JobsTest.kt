/*
 * Drives MainActivity, SetupStepActivity and SetupService through Host as a user would, asserting
 * on the text Host.page renders, with the device and publishers set by Host.prepare. Several tests
 * seed state first, through Work.setForTest for a phase and plan or Journal.write for ownership or
 * an unfinished run, and only then open the activity. open settles, so the app's background work
 * has finished before any assertion. The last test checks Journal's fallback to its previous good
 * copy.
 */
package com.dorlarex.appsetup

import android.app.Activity
import android.net.wifi.WifiManager
import com.dorlarex.appsetup.core.Catalog
import com.dorlarex.appsetup.core.Catalog.AURORA
import com.dorlarex.appsetup.core.Catalog.FDROID
import com.dorlarex.appsetup.core.Catalog.GMS
import com.dorlarex.appsetup.core.Catalog.VENDING
import com.dorlarex.appsetup.core.Group
import com.dorlarex.appsetup.core.Journal
import com.dorlarex.appsetup.core.Pkg
import com.dorlarex.appsetup.core.Release
import com.dorlarex.standin.DeviceStandIn.Held
import com.dorlarex.standin.Publishers
import com.dorlarex.start.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** One test a job, through the activities as the user meets them. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Given as a held package's fingerprint where a page should report a copy signed by someone
     * else.
     */
    private val stranger = "00".repeat(32)

    private fun open(cls: Class<out MainActivity> = MainActivity::class.java): MainActivity =
        Robolectric.buildActivity(cls).setup().get().also { Host.settle() }

    private fun Activity.shows(vararg texts: String) {
        val page = Host.page(this)
        for (t in texts) assertTrue("\"$t\" in\n$page", t in page)
    }

    private fun Activity.lacks(text: String) = assertFalse(text in Host.page(this))

    /** A release begun behind the pin: the package is given the stand-in's own key. */
    private fun behindPin(p: Pkg) = Release(p.copy(certSha256 = Publishers.key), p.floor + 1, "${p.floor + 1}.0",
        "https://f-droid.org/repo/${p.id}_${p.floor + 1}.apk", null, 0)

    @Test
    fun homeShowsEachGroupAsTheDeviceHoldsIt() {
        // GMS held at its floor under the microG key shows as not complete, FDROID under stranger
        // as someone else's copy, and neither the open-source nor the both choice is offered.
        Host.prepare(app, listOf(Held(GMS.id, GMS.floor, Catalog.MICROG_KEY), Held(FDROID.id, FDROID.floor, stranger)))
        val a = open()
        a.shows("Set up", "microG\nNot complete. Install it again to finish.\n[ Install again ]",
            "F-Droid\nA copy signed by someone else is installed. This page leaves it alone.", "Add\n[ Popular apps")
        a.lacks("[ Open-source apps only")
        a.lacks("[ Both")
    }

    @Test
    fun choosingChecksThePublishers() {
        Host.prepare(app)
        val a = open()
        a.shows("Get apps on DorlaRex", "[ Both")
        Host.tap(a, "Open-source apps only")
        a.shows("These apps will be installed", "F-Droid\nVersion ${FDROID.floor + 1}.0, ", "kB, from F-Droid", "[ Install ]")
        Host.tap(a, "Back to App stores & microG")
        Host.tap(a, "Popular apps")
        // Popular apps reads MicrogIndex, whose entry is signed with Publishers.key; the app has
        // no such key, so the check fails with the refusal RulesTest expects when no key is given.
        a.shows("Could not check", "microG's list is signed with a key this device does not know", "[ Try again ]")
    }

    @Test
    fun installRunsThePlan() {
        Host.prepare(app)
        // A READY plan from behindPin lets Install start at once, and the APK, signed with
        // Publishers.key, matches the pinned key.
        Work.setForTest(Work.Phase.READY, plan = listOf(behindPin(FDROID)), groups = listOf(Group.FDROID))
        val a = open()
        Host.tap(a, "Install")
        a.shows("Installed\nF-Droid\nInstalled\n[ Next ]")
        // The new version is on the device and installed by this app; the journal owns FDROID
        // alone and keeps no run.
        assertEquals(FDROID.floor + 1, app.packageManager.getPackageInfo(FDROID.id, 0).longVersionCode)
        assertTrue(Device.installedByUs(app, FDROID.id))
        val j = Work.journal()
        assertEquals(setOf(FDROID.id), j.owned.keys)
        assertNull(j.run)
    }

    @Test
    fun stopEndsTheRunWithItsMessage() {
        Host.prepare(app)
        // The first install waits for the main looper, so the stop always comes before the second.
        Work.setForTest(Work.Phase.READY, plan = listOf(behindPin(FDROID), behindPin(AURORA)),
            groups = listOf(Group.FDROID, Group.AURORA), rows = listOf(FDROID, AURORA).associate { it.id to Work.Row(Work.Step.WAITING) })
        val a = open()
        // Without settling, the run is still in progress when Stop is tapped.
        Host.tap(a, "Install", settle = false)
        Host.tap(a, "Stop")
        a.shows("Setup stopped", "Stopped. Continue picks up where it left off.", "Aurora Store\nWaiting", "[ Try again ]")
        assertTrue(app.packageManager.getInstalledPackages(0).none { it.packageName == AURORA.id })
    }

    @Test
    fun finishListsAStepForEachGroup() {
        Host.prepare(app)
        Work.setForTest(Work.Phase.DONE, groups = listOf(Group.MICROG, Group.AURORA))
        val a = open()
        // The finish page lists one step per chosen group and none for FDROID; Done returns Work
        // to IDLE.
        a.open(MainActivity.Page.FINISH)
        a.shows("Finish setting up", "Open Self-Check", "[ Open microG settings ]", "[ Open Aurora Store ]")
        a.lacks("F-Droid")
        Host.tap(a, "Done")
        assertEquals(Work.Phase.IDLE, Work.phase)
    }

    @Test
    fun checkForUpdates() {
        // FDROID is held at its floor under the client key while the publisher offers floor + 1
        // named "new", so the check finds an update.
        Host.prepare(app, listOf(Held(FDROID.id, FDROID.floor, Catalog.FDROID_CLIENT_KEY)),
            listOf(Publishers.Carried(FDROID.id, FDROID.floor + 1, "new")))
        val a = open()
        a.shows("F-Droid\nInstalled, version ${FDROID.floor}\n[ Open F-Droid ]")
        Host.tap(a, "Check for updates")
        a.shows("Updates available", "Version new", "[ Install updates ]")
        // The offer is swapped mid-test to the held version, and the next check reads the new one.
        Publishers.carry(listOf(Publishers.Carried(FDROID.id, FDROID.floor, "same")))
        Host.tap(a, "Back to App stores & microG")
        Host.tap(a, "Check for updates")
        a.shows("No newer versions", "F-Droid list nothing newer than what is installed.")
    }

    @Test
    fun removeDropsOwnershipAndLeavesAStrangersCopy() {
        // Both are marked owned; AURORA is held under FDROID_BUILD_KEY and FDROID under stranger.
        Host.prepare(app, listOf(Held(AURORA.id, 80, Catalog.FDROID_BUILD_KEY), Held(FDROID.id, FDROID.floor, stranger)))
        Journal.write(Work.journalFile, Journal(owned = listOf(AURORA, FDROID).associate { it.id to Journal.Owned(1, 1) }))
        val a = open()
        Host.tap(a, "Remove")
        Host.tap(a, "Remove")
        a.shows("Remove Aurora Store?")
        Host.tap(a, "Remove Aurora Store")
        assertNull(app.packageManager.getInstalledPackages(0).find { it.packageName == AURORA.id })
        Host.tap(a, "Remove")
        Host.tap(a, "Remove F-Droid")
        Host.tap(a, "Done")
        // FDROID is reported as left alone and stays in the journal's owned set, while AURORA's
        // entry is dropped.
        a.shows("F-Droid is now a copy signed by someone else and was left alone")
        assertEquals(setOf(FDROID.id), Work.journal().owned.keys)
    }

    @Test
    fun unfinishedRunContinues() {
        Host.prepare(app)
        Journal.write(Work.journalFile, Journal(run = listOf(FDROID.id)))
        val a = open()
        a.shows("Setup did not finish", "F-Droid: Continue picks up where it stopped.")
        Host.tap(a, "Continue setup")
        // Continue fetches FDROID under its catalog key; the APK is signed with Publishers.key, so
        // the check refuses it and deletes the file.
        a.shows("Setup stopped", "F-Droid: the app is not signed by its publisher. It was deleted; try again.")
    }

    @Test
    fun setupStepHandsBackItsResult() {
        Host.prepare(app)
        var a = open(SetupStepActivity::class.java)
        // Skip then Next finishes with RESULT_OK; a fresh activity's Back finishes with
        // RESULT_CANCELED.
        Host.tap(a, "Skip")
        Host.tap(a, "Next")
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        a = open(SetupStepActivity::class.java)
        Host.tap(a, "Back")
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        a = open(SetupStepActivity::class.java)
        Host.tap(a, "Open-source apps only")
        a.onBackPressed()                               // the system back, as the header's
        a.shows("Get apps on DorlaRex")
        Host.tap(a, "Open-source apps only")
        // Install from the setup step leaves the work running in the background and offers Next.
        Host.tap(a, "Install")
        a.shows("Installing in the background", "[ Next ]")
    }

    @Test
    fun setupStepWithNothingToOfferMovesOn() {
        // Each package held under its catalog key leaves nothing to offer, so the step finishes at
        // once with RESULT_OK.
        Host.prepare(app, listOf(GMS, VENDING, AURORA, FDROID).map { Held(it.id, it.floor, it.certSha256) })
        val a = open(SetupStepActivity::class.java)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun serviceHoldsItsLocksWhileStarted() {
        // Starting puts the service in the foreground with notification 1 and takes a wake lock
        // and the private wifi lock, read by reflection; destroy releases both.
        val c = Robolectric.buildService(SetupService::class.java).create().startCommand(0, 1)
        assertEquals(1, shadowOf(c.get()).lastForegroundNotificationId)
        val wake = ShadowPowerManager.getLatestWakeLock()
        val wifi = ReflectionHelpers.getField<WifiManager.WifiLock>(c.get(), "wifi")
        assertTrue(wake.isHeld && wifi.isHeld)
        c.destroy()
        assertFalse(wake.isHeld || wifi.isHeld)
    }

    @Test
    fun journalFallsBackToItsLastGoodCopy() {
        val f = File(app.filesDir, "j.json")
        Journal.write(f, Journal(floors = mapOf("a" to 1)))
        Journal.write(f, Journal(floors = mapOf("a" to 2)))
        // After two writes the fallback holds the content before the last write, so the broken
        // file reads as 1, not 2.
        f.writeText("{broken")
        assertEquals(1L, Journal.read(f).floors["a"])
        // Writing over the broken file keeps 1 as the fallback, so a read after deleting the file
        // still gives 1.
        Journal.write(f, Journal(floors = mapOf("a" to 3)))
        f.delete()
        assertEquals(1L, Journal.read(f).floors["a"])
    }
}
