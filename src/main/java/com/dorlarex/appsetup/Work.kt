package com.dorlarex.appsetup

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.dorlarex.appsetup.core.Catalog
import com.dorlarex.appsetup.core.FdroidApi
import com.dorlarex.appsetup.core.Group
import com.dorlarex.appsetup.core.Journal
import com.dorlarex.appsetup.core.JsonException
import com.dorlarex.appsetup.core.MicrogIndex
import com.dorlarex.appsetup.core.OnDevice
import com.dorlarex.appsetup.core.Release
import com.dorlarex.appsetup.core.SourceException
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the state of the current job outside any screen; what has been done is recorded in a
 * journal on disk.
 */
object Work {
    private lateinit var app: Context

    /** Stores the application context, once. */
    fun init(ctx: Context) {
        // Only the first context is kept; later calls are ignored.
        if (!::app.isInitialized) app = ctx.applicationContext
    }

    /** The journal of what has been done, kept on disk. */
    val journalFile: File get() = File(app.filesDir, "journal.json")
    fun journal(): Journal = Journal.read(journalFile)
    private fun save(j: Journal) = Journal.write(journalFile, j)

    /** Where a package stands in the current job. */
    data class Row(val step: Step, val done: Long = 0, val total: Long = 0, val reason: String? = null)
    enum class Step { WAITING, DOWNLOADING, CHECKING, INSTALLING, INSTALLED, ALREADY, STOPPED }

    enum class Phase { IDLE, CHECKING, READY, RUNNING, DONE, FAILED, REMOVING }

    /** Called back on the main thread whenever something changes. */
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<() -> Unit>()
    fun listen(l: () -> Unit) { listeners += l }
    fun unlisten(l: () -> Unit) { listeners -= l }
    /**
     * Listeners run on a copy, so one may unlisten itself while being called.
     */
    private fun changed() = main.post { listeners.toList().forEach { it() } }

    /** Set when the user asks to stop; checked between packages and during downloads. */
    @Volatile private var stop = false

    @Volatile var phase: Phase = Phase.IDLE ; private set
    @Volatile var message: String? = null ; private set

    /** The releases the current check found to need installing. */
    @Volatile var plan: List<Release> = emptyList() ; private set
    /** The selection the current task was started from. */
    @Volatile var groups: List<Group> = emptyList() ; private set
    /** True when the current check was started for updates. */
    @Volatile var updates = false ; private set
    val rows = ConcurrentHashMap<String, Row>()

    /** Timestamp of the microG index read by the last check. */
    @Volatile var microgListDate = 0L ; private set

    /** False when the foreground service could not be started for the current job. */
    @Volatile var shielded = true ; private set

    /** Replaces the live device reading in tests. */
    var deviceForTest: Map<String, OnDevice>? = null

    fun device(): Map<String, OnDevice> = deviceForTest ?: Device.state(app)
    private val dlDir: File get() = File(app.filesDir, "downloads")

    /** Runs a job on a daemon worker thread, never on the one drawing the screen. */
    private fun thread(body: () -> Unit) = Thread(body, "appsetup").apply { isDaemon = true }.start()

    /** Clears the state of a finished job; does nothing while a job is busy. */
    fun reset() {
        if (busy) return
        phase = Phase.IDLE; plan = emptyList(); message = null; rows.clear(); changed()
    }

    /**
     * READY and FAILED are not busy, so a finished plan can be reset or checked again.
     */
    private val busy get() = phase == Phase.RUNNING || phase == Phase.CHECKING || phase == Phase.REMOVING

    // ── Holding the foreground service while a job is busy. ──
    @Volatile private var held = false

    /** Stops the foreground service, if held, and ends the job in [p]. */
    private fun rest(p: Phase) {
        if (held) { held = false; SetupService.stop(app) }
        phase = p; changed()
    }

    private fun hold() {
        if (held) return
        // If the service fails to start, held stays false, rest() does not try to stop it, and
        // shielded reports the failure.
        held = SetupService.start(app)
        shielded = held
    }

    /**
     * Works out which releases of the selected groups need installing. It installs nothing
     * itself; with [thenRun] the plan is run right away.
     */
    fun check(want: List<Group>, forUpdates: Boolean = false, thenRun: Boolean = false) {
        if (busy) return
        groups = want
        updates = forUpdates
        phase = Phase.CHECKING; message = null; plan = emptyList(); rows.clear(); hold(); changed()
        thread {
            try {
                Device.netProblem(app)?.let { throw SourceException(it) }
                // Bring the journal in line with what is installed now.
                val dev = device()
                var j = journal().reconcile(dev, System.currentTimeMillis()) { Device.installedByUs(app, it) }

                // A copy signed by someone else cannot be updated; refuse before fetching anything.
                Catalog.of(want).firstOrNull { dev[it.id]?.rightKey == false }?.let {
                    throw SourceException("A copy of ${it.name} signed by someone else is installed. Remove it in Settings > Apps, then try again.")
                }

                // Resolve every selected package before offering anything.
                val resolved = mutableListOf<Release>()

                if (Group.MICROG in want) {
                    val entryFile = File(app.cacheDir, "microg-entry.jar")
                    entryFile.writeBytes(Device.fetch("${Catalog.MICROG_REPO}/entry.jar"))
                    // The index entry is given the timestamp recorded so far in the journal.
                    val e = MicrogIndex.entry(entryFile, notBefore = j.microgStamp)
                    val idx = Device.fetch("${Catalog.MICROG_REPO}/" +
                        e.indexName.removePrefix("/"))
                    resolved += MicrogIndex.releases(e, idx, Catalog.of(Group.MICROG),
                        Build.VERSION.SDK_INT, j.floors)
                    // Keep the newest index timestamp seen.
                    j = j.copy(microgStamp = maxOf(j.microgStamp, e.timestamp))
                    // Shows the timestamp of this index, not the newest one kept in the journal.
                    microgListDate = e.timestamp
                }

                // Record the microG builds that were resolved.
                for (r in resolved) j = j.seen(r)

                for (pkg in Catalog.of(want).filter { !it.signatureSpoof }) {
                    val json = Device.fetch(Catalog.FDROID_API + pkg.id)
                    val r = FdroidApi.release(String(json), pkg, j.floors)
                    // A release whose file F-Droid cannot serve is refused.
                    val size = Device.size(r.url)
                        ?: throw SourceException("F-Droid does not have ${pkg.name} ${r.versionName} right now. Try again later.")
                    // The size reported by the server replaces the one in the release. It feeds
                    // the space check and the progress display.
                    resolved += r.copy(size = size)
                }

                // A package absent from the device counts as version -1, so any release of it is
                // needed.
                val needing = resolved.filter {
                    (dev[it.pkg.id]?.versionCode ?: -1L) < it.versionCode
                }
                // When nothing is left to install and every package of the last run is in
                // place, that run is finished.
                val allDone = j.run?.all {
                    // An id that is no longer in the catalog counts as in place. With no recorded
                    // run, allDone is false and the journal is never marked finished here.
                    dev[it]?.rightKey == true || Catalog.byId(it) == null
                } == true
                if (needing.isEmpty() && allDone) j = j.finished()
                save(j)

                // Whatever is already correct is shown as done before anything is fetched.
                for (r in resolved - needing.toSet()) rows[r.pkg.id] = Row(Step.ALREADY)
                for (r in needing) rows[r.pkg.id] = Row(Step.WAITING)
                plan = needing
                if (thenRun && needing.isNotEmpty()) {
                    // Go straight on to running the plan.
                    phase = Phase.READY; changed()
                    // Phase is set to READY first so the guard in run() passes. The foreground
                    // service is not released in between, and hold() in run() then returns at
                    // once.
                    main.post { run() }
                } else if (thenRun) rest(Phase.DONE)
                else rest(Phase.READY)
            } catch (e: Exception) {
                // The message is set before the phase changes, so listeners called by rest()
                // already see it.
                message = reason(e)
                rest(Phase.FAILED)
            }
        }
    }

    /** Runs the plan: download, verify, install. */
    fun run() {
        // Calls outside READY are ignored, including a second call made while a job is running.
        if (phase != Phase.READY) return
        val todo = plan
        // An empty plan ends at once, without starting a thread or the service.
        if (todo.isEmpty()) { rest(Phase.DONE); return }

        stop = false
        phase = Phase.RUNNING; message = null; hold(); changed()

        thread {
            try {
                // The run's package ids are recorded before anything is downloaded, so a later
                // check can tell when that run is complete.
                save(journal().begin(todo.map { it.pkg.id }))

                // Clear what an earlier run abandoned.
                Device.abandonStale(app)
                // Space for everything still to be installed is checked before downloading.
                val required = todo.filter { rows[it.pkg.id]?.step != Step.INSTALLED }
                    .sumOf { it.size }
                Device.spaceProblem(dlDir, required)?.let { throw SourceException(it) }

                for (r in todo) {
                    // A package already installed in an earlier, stopped run is not fetched
                    // twice.
                    if (rows[r.pkg.id]?.step == Step.INSTALLED) continue
                    // Checked only between packages. A stop during a download is seen through
                    // shouldStop instead.
                    if (stop) throw Device.StoppedException()

                    // The version code is part of the name, so a file left over from another
                    // version is never taken for this one.
                    val file = File(dlDir, "${r.pkg.id}-${r.versionCode}.apk")
                    // A file left by an earlier run is not fetched again.
                    if (!file.exists()) download(r, file)

                    rows[r.pkg.id] = Row(Step.CHECKING); changed()
                    // Verified before anything reaches the installer: a file that fails is
                    // deleted here.
                    Device.verify(app, file, r)?.let {
                        file.delete()
                        throw SourceException("${r.pkg.name}: $it. It was deleted; try again.")
                    }

                    // Record that it was seen, and that it was new if that is what it was, before
                    // it is installed.
                    val isNew = device()[r.pkg.id] == null
                    // The journal is re-read from disk because earlier packages in this loop have
                    // already saved their own records.
                    var rec = journal().seen(r)
                    if (isNew) rec = rec.introducing(r.pkg.id)
                    save(rec)

                    rows[r.pkg.id] = Row(Step.INSTALLING); changed()
                    Device.install(app, file, r.pkg)?.let {
                        throw SourceException("${r.pkg.name} was not installed: $it")
                    }
                    // The file is deleted only after a successful install. After a failed install
                    // it stays and the next run skips the download, but it is verified again.
                    file.delete()
                    save(journal().installed(r, System.currentTimeMillis()))
                    rows[r.pkg.id] = Row(Step.INSTALLED); changed()
                }

                // Bring the journal in line with the device and close the run.
                save(journal().reconcile(device(), System.currentTimeMillis()) {
                    Device.installedByUs(app, it)
                }.finished())

                // Remove whatever is left in the download folder.
                dlDir.listFiles()?.forEach { it.delete() }
                rest(Phase.DONE)
            } catch (e: Exception) {
                val msg = if (e is Device.StoppedException)
                    "Stopped. Continue picks up where it left off."
                else reason(e)
                // The package that was being worked on is marked stopped.
                todo.firstOrNull {
                    // Picks the first package that had left WAITING without reaching INSTALLED or
                    // ALREADY. A failure before the loop, such as too little space, leaves every
                    // row WAITING, so no row is marked stopped.
                    val step = rows[it.pkg.id]?.step
                    step != Step.INSTALLED && step != Step.ALREADY && step != Step.WAITING
                }?.let { stalled ->
                    rows[stalled.pkg.id] = Row(Step.STOPPED, reason = "Stopped")
                }
                message = msg
                rest(Phase.FAILED)
            } catch (t: Throwable) {
                // Errors also end the job with a message.
                message = "Something went wrong (${t.javaClass.simpleName}). Try again."
                // Errors that are not Exceptions end the job the same way, without passing through
                // reason().
                rest(Phase.FAILED)
            }
        }
    }

    /** Retries by round, not forever: three tries over a lengthening pause. */
    private fun download(r: Release, f: File) {
        // Kept across attempts, so a retry that resumes in the same tenth does not post the same
        // row again.
        var last = -1L
        repeat(3) { attempt ->
            try {
                Device.downloadParallel(r.url, f, r.size, { done, total ->
                    val size = if (total > 0) total else r.size
                    // Progress is keyed by tenths of the size, or by 10,000,000-byte steps when no
                    // size is known, so the screen is told at most about eleven times per attempt.
                    // For example, 23,000,000 of 50,000,000 bytes gives key 4.
                    val key = if (size > 0) 10 * done / size else done / 10_000_000
                    if (key != last) {
                        last = key
                        // The shown count is rounded down to the tenth. With key 4 of 50,000,000
                        // it reads 20,000,000, not the exact byte count.
                        rows[r.pkg.id] = Row(Step.DOWNLOADING, if (size > 0) size * key / 10 else done, size)
                        changed()
                    }
                }, stop = { stop })
                return
            } catch (e: IOException) {
                // The third failure is rethrown to the job. Earlier failures pause 3 s and then 6
                // s before trying again.
                if (attempt == 2) throw e
                // Keeps the bytes already shown so the bar does not jump back to zero while
                // retrying.
                rows[r.pkg.id] = Row(Step.DOWNLOADING, rows[r.pkg.id]?.done ?: 0, r.size,
                    reason = "Retrying")
                changed()
                Thread.sleep(3_000L * (attempt + 1))
            }
        }
    }

    /** Asks the running job to stop. */
    fun stop() { stop = true }

    /** Removal is separate work and removes only what this program's journal records as owned. */
    fun remove(g: Group) {
        // A removal never starts while a check, run or other removal is busy.
        if (busy) return
        phase = Phase.REMOVING; message = null; hold(); changed()
        thread {
            val problems = mutableListOf<String>()
            try {
                var j = journal()
                val dev = device()
                // Removed in reverse catalog order.
                val ours = Catalog.of(g).reversed().filter { it.id in j.owned }
                for (pkg in ours) {
                    // The lambda drops ownership, saves, and yields null, so the elvis falls
                    // through to continue; a package missing from the device is never passed to
                    // uninstall.
                    val here = dev[pkg.id] ?: run {
                        // Already gone by another route: ownership is simply dropped.
                        j = j.removed(listOf(pkg.id)); save(j); return@run null
                    } ?: continue
                    // A package signed by someone else is reported and kept, and stays owned in
                    // the journal.
                    if (!here.rightKey) {
                        // The name now belongs to someone else's signature: this is not ours to
                        // remove and the user is told so instead.
                        problems += "${pkg.name} is now a copy signed by someone else and was left alone"
                        continue
                    }
                    val failure = Device.uninstall(app, pkg)
                    if (failure != null) {
                        problems += "${pkg.name}: $failure"
                        continue
                    }
                    // Only a confirmed removal drops ownership; a declined removal leaves the
                    // record as it was.
                    j = j.removed(listOf(pkg.id)); save(j)
                }
            } catch (t: Throwable) {
                // Whatever was removed stays recorded; the message says what is left.
                problems += "Could not finish: ${if (t is Exception) reason(t) else t.javaClass.simpleName}. " +
                    "Open this page again to see what is left."
            } finally {
                // The message is null when every removal went through.
                message = problems.takeIf { it.isNotEmpty() }?.joinToString("\n")
                // Removal always ends in IDLE, even after problems; these are reported only
                // through the message.
                rest(Phase.IDLE)
            }
        }
    }

    /** Turns a failure into a message for the user. */
    private fun reason(e: Exception): String = when (e) {
        is SourceException -> e.message ?: "Something went wrong."
        is JsonException ->
            "A publisher's answer could not be read. Try again later."
        is SecurityException ->
            "A publisher's list did not match its signature. Nothing was installed."
        is UnknownHostException, is SocketTimeoutException, is ConnectException ->
            "The server could not be reached. Check Wi-Fi, then try again."
        is IOException -> "The download stopped (${e.message}). Try again: it continues where it stopped."
        else -> "Something went wrong (${e.javaClass.simpleName}). Try again."
    }

    // ── Test support. ──

    fun initForTest(ctx: Context) { app = ctx.applicationContext }

    fun setForTest(
        p: Phase,
        plan: List<Release> = emptyList(),
        groups: List<Group> = emptyList(),
        rows: Map<String, Row> = emptyMap(),
        message: String? = null,
        updates: Boolean = false,
    ) {
        phase = p
        this.plan = plan
        this.groups = groups
        this.message = message
        this.updates = updates
        this.rows.clear(); this.rows.putAll(rows)
        changed()
    }

    fun resetForTest() {
        phase = Phase.IDLE; plan = emptyList(); groups = emptyList(); message = null
        rows.clear(); listeners.clear(); deviceForTest = null
    }

    /** One line of what is happening, on whichever screen asks rather than each of them guessing. */
    fun line(r: Row): String = when (r.step) {
        Step.WAITING -> "Waiting"
        // The percentage is rounded down to tens.
        Step.DOWNLOADING -> (r.reason?.plus(": ") ?: "") + if (r.total > 0)
            "Downloading ${(r.done * 100 / r.total / 10 * 10).coerceIn(0, 100)}%"
        else "Downloading"
        Step.CHECKING -> "Checking the publisher's signature"
        Step.INSTALLING -> "Installing"
        Step.INSTALLED -> "Installed"
        Step.ALREADY -> "Already installed"
        Step.STOPPED -> r.reason ?: "Stopped"
    }
}
