/*
 * Drives a page-by-page screen for adding, updating and removing app groups, with every page drawn
 * from the state that Work holds. onCreate builds a fixed frame (header, scrolling-free body,
 * action row) and picks the first page from the saved instance state or from Work's phase. While
 * the activity is resumed, Work calls the listener, and render compares a fingerprint of the
 * visible state with the last one. When the fingerprint changes, render rebuilds the body;
 * otherwise it only refreshes the progress lines. Page builders call Work.check, run, remove or
 * reset and then open the next page, which shares the page, removing, shape and rowLines fields
 * with render.
 */
package com.dorlarex.appsetup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.dorlarex.appsetup.core.Catalog
import com.dorlarex.appsetup.core.Choice
import com.dorlarex.appsetup.core.Group
import com.dorlarex.appsetup.core.GroupState
import com.dorlarex.appsetup.core.Journal
import com.dorlarex.appsetup.core.OnDevice
import com.dorlarex.appsetup.core.Status
import com.dorlarex.ui.ActionRow
import com.dorlarex.ui.DaemonRegion
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Ui
import java.text.DateFormat
import java.util.Date

/**
 * Installs, updates and removes the app stores and microG, page by page.
 *
 * The device state comes from [Status]; what this tool installed is kept in [Journal].
 */
open class MainActivity : Activity() {

    /**
     * Each page's title is what the header shows, except that render retitles CONFIRM during an
     * update check; HOME, SKIPPED and QUEUED share one title.
     */
    enum class Page(val title: String) {
        HOME("App stores & microG"),
        CONFIRM("Install apps"),
        PROGRESS("Installing"),
        FINISH("Finish setting up"),
        REMOVE("Remove apps"),
        /** Shown after Skip: tells where to find this page later. */
        SKIPPED("App stores & microG"),
        /** Setup goes on while the apps install in the background. */
        QUEUED("App stores & microG"),
    }

    /**
     * Changed by open, by render's jump away from CONFIRM, and by the restore in onCreate; other
     * classes can read it but not set it.
     */
    var page: Page = Page.HOME
        private set

    /** True when run as part of device setup, which is where Skip is offered. */
    protected open val inSetup: Boolean
        get() = false

    /**
     * Reports RESULT_OK to the caller; used where the setup flow ends normally: setupHome with
     * nothing to offer, and Next on SKIPPED and QUEUED.
     */
    private fun done() {
        setResult(RESULT_OK)
        finish()
    }

    private lateinit var header: HeaderView
    private lateinit var body: LinearLayout
    private lateinit var actions: ActionRow
    /**
     * Recomputed from the display density on each access; every section uses it as its left and
     * right padding.
     */
    private val margin get() = Ui.dp(this, 20f)

    /**
     * Kept in a field so the same instance goes to Work.listen and Work.unlisten; the shown check
     * means a call that arrives while paused draws nothing.
     */
    private val listener: () -> Unit = { if (shown) render() }
    /**
     * True only between onResume and onPause; DaemonRegion reads it through the lambda given in
     * onCreate.
     */
    private var shown = false
    /** What was on screen last time. See [render]. */
    private var shape: String? = null

    /**
     * Work.init runs before the first page is chosen below, because that choice reads Work.phase.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Palette.apply(this)
        Work.init(this)

        header = HeaderView(this)
        body = Ui.vertical(this)
        actions = ActionRow(this)

        val root = Ui.vertical(this).apply {
            setBackgroundColor(Palette.PAPER)
            addView(header)
            // The middle fills the space left between the header and the action row.
            addView(FrameLayout(this@MainActivity).apply {
                layoutParams = Ui.fill()
                // The body fills the frame, so pages get the whole height between the header and
                // the action row.
                addView(body, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            })
            addView(actions)
        }
        // Keeps the pages clear of the system bars.
        Ui.insetForSystemBars(root)
        setContentView(root)
        // The lambda is read live, so the region sees the current shown value; updateRows hands it
        // each progress line whose text changed.
        region = DaemonRegion(this) { shown }
        region.attach()
        // back is a property initializer, and those all run during construction, so it is already
        // set here; onDestroy unregisters the same instance.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, back)

        // A saved name wins; a name that Page.valueOf rejects throws, runCatching turns it into
        // null, and Work.phase decides instead. Example: nothing saved, phase RUNNING and inSetup
        // true gives QUEUED; phase READY gives CONFIRM.
        page = savedInstanceState?.getString("page")
            ?.let { runCatching { Page.valueOf(it) }.getOrNull() } ?: when (Work.phase) {
            // A check in progress or finished goes back to its list.
            Work.Phase.CHECKING, Work.Phase.READY -> Page.CONFIRM
            Work.Phase.RUNNING -> if (inSetup) Page.QUEUED else Page.PROGRESS
            else -> Page.HOME
        }
    }

    /**
     * Only the page is saved, so a removal waiting for its second tap (removing) starts over after
     * recreation.
     */
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("page", page.name)
    }

    /**
     * Listening starts before the first render, so changes that arrive from here on redraw the
     * page.
     */
    override fun onResume() {
        super.onResume()
        shown = true
        shape = null // force a full redraw
        Work.listen(listener)
        render()
    }

    /**
     * After this, the listener is removed and any late call is ignored by the shown check.
     */
    override fun onPause() {
        super.onPause()
        shown = false
        Work.unlisten(listener)
    }

    override fun onDestroy() {
        onBackInvokedDispatcher.unregisterOnBackInvokedCallback(back)
        super.onDestroy()
    }

    /**
     * Clearing removing drops a pending removal confirmation when the page changes; clearing shape
     * makes render rebuild even when the same page is opened again.
     */
    fun open(p: Page) {
        page = p; removing = null; shape = null
        render()
    }

    /** The system back gesture, routed to [navigateBack]. */
    private val back = OnBackInvokedCallback { navigateBack() }

    /** Without the manifest's opt-in to [back], the system back arrives here. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = navigateBack()

    /**
     * In setup, back from HOME or QUEUED ends with RESULT_CANCELED, while done() reports
     * RESULT_OK. Outside setup, HOME finishes with no result set. CONFIRM and FINISH always reset
     * Work. PROGRESS resets it only after a DONE or FAILED run, so a running install keeps going
     * while HOME is shown.
     */
    fun navigateBack() {
        if (inSetup && (page == Page.HOME || page == Page.QUEUED)) { setResult(RESULT_CANCELED); finish(); return }

        when (page) {
            Page.HOME -> { finish(); return }

            Page.PROGRESS ->
                // A finished or failed run is cleared on the way out.
                if (Work.phase == Work.Phase.DONE || Work.phase == Work.Phase.FAILED) Work.reset()

            Page.CONFIRM -> Work.reset()
            Page.FINISH -> Work.reset()

            Page.REMOVE, Page.SKIPPED, Page.QUEUED -> {}
        }
        // Every other page goes back to the home page.
        open(Page.HOME)
    }

    private lateinit var region: DaemonRegion

    // Progress lines by package id, updated in place while the page itself stays the same.
    private val rowLines = HashMap<String, TextView>()

    /**
     * The group whose Remove was tapped once and now shows the confirming button; cleared by open
     * and by the confirming tap.
     */
    private var removing: Group? = null

    fun render() {
        // A run already going moves past the confirm page.
        if (page == Page.CONFIRM && Work.phase == Work.Phase.RUNNING) {
            // Set directly, not through open, so removing and shape stay as they are; page is part
            // of the fingerprint, so the page is still rebuilt.
            page = if (inSetup) Page.QUEUED else Page.PROGRESS
        }
        // The page is rebuilt only when what it shows changes; progress lines are updated in place.
        val device = Work.device()
        val journal = Work.journal()
        // The fingerprint is the toString of a list: page, phase, planned package ids, message,
        // removing, each device package's versionCode and rightKey, the journal's owned ids and
        // its unfinished run. Progress text is not in it, so progress alone only goes through
        // updateRows. Example: an install that raises a versionCode changes the string and
        // rebuilds the page.
        val now = listOf(page, Work.phase, Work.plan.map { it.pkg.id }, Work.message, removing,
            device.mapValues { it.value.versionCode to it.value.rightKey },
            journal.owned.keys, journal.run).toString()
        if (now == shape) { updateRows(); return }
        shape = now

        // An update check reuses the CONFIRM page with its own title.
        header.setTitle(if (page == Page.CONFIRM && Work.updates) "Check for updates" else page.title)
        val backLabel = if (page == Page.HOME || inSetup) "Back" else "Back to App stores & microG"
        header.setNavigation(backLabel) { navigateBack() }

        // The old line views leave the screen here, so their map entries are dropped; progress()
        // registers the new ones.
        body.removeAllViews()
        rowLines.clear()

        when (page) {
            Page.HOME -> if (inSetup) setupHome(device) else home(device, journal)
            Page.PROGRESS -> progress()
            Page.CONFIRM -> confirm()
            Page.FINISH -> finishPage()
            Page.REMOVE -> removePage(journal, device)
            Page.SKIPPED -> skipped()
            Page.QUEUED -> queued()
        }
    }

    /**
     * Rows that Work no longer knows, rows without a line and unchanged text are skipped, so only
     * real changes reach the view and the region.
     */
    private fun updateRows() {
        for ((id, view) in rowLines) {
            val row = Work.rows[id] ?: continue
            val text = Work.line(row) ?: continue
            if (view.text.toString() == text) continue
            view.text = text
            // Posted to the view's queue, so the region call runs after this pass instead of
            // inline with the text change.
            view.post { region.region(view) }
        }
    }

    // --- pieces -------------------------------------------------------------

    /** Every piece of content goes through this: one margin, never stacked on another's. */
    private fun section(topDp: Float = 0f) = Ui.vertical(this).apply {
        // Every section is added straight to body with the same side margin, so margins never
        // nest; bottom padding is zero and spacing comes from the next section's top.
        setPadding(margin, Ui.dp(context, topDp), margin, 0)
    }.also { body.addView(it) }

    /**
     * Titles are capped at three lines; each sub-line is its own text view 8dp below the one
     * before.
     */
    private fun heading(title: String, subs: List<String> = emptyList()): LinearLayout {
        val box = section(12f)
        box.addView(Ui.text(box.context, title, 26f, 700).apply {
            isAccessibilityHeading = true; maxLines = 3
        })
        for (s in subs) {
            box.addView(
                Ui.text(box.context, s, 17f).apply { setLineSpacing(0f, 1.2f) },
                Ui.matchWrap().apply { topMargin = Ui.dp(box.context, 8f) }
            )
        }
        return box
    }

    /** A failure keeps the page it happened on and says what to do next. */
    private fun error(text: String?) {
        // A null message draws nothing, so callers can pass Work.message directly.
        if (text == null) return
        val box = section(14f)
        box.addView(Ui.text(this, text, 17f, 500).apply {
            setPadding(
                Ui.dp(context, 14f), Ui.dp(context, 12f),
                Ui.dp(context, 14f), Ui.dp(context, 12f)
            )
            background = Ui.rounded(context, Palette.PAPER, Palette.INK, 10f, 2f)
            setLineSpacing(0f, 1.2f)
            // Polite live region, so accessibility services announce the message when it appears.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        })
    }

    /**
     * Returns the subtitle view, or null when sub is null; progress() keeps it so the line can
     * change in place. A button appears only when both a label and onClick are given.
     */
    private fun item(
        title: String,
        sub: String?,
        button: String? = null,
        primary: Boolean = false,
        topDp: Float = 18f,
        onClick: (() -> Unit)? = null,
    ): TextView? {
        val box = section(topDp)
        box.addView(Ui.text(box.context, title, 19f, 700).apply { maxLines = 2 })
        val line = sub?.let { Ui.text(box.context, it, 16f).apply { setLineSpacing(0f, 1.2f) } }
        if (line != null) {
            box.addView(line, Ui.matchWrap().apply { topMargin = Ui.dp(box.context, 4f) })
        }
        if (button != null && onClick != null) {
            box.addView(
                Ui.button(box.context, button, primary, heightDp = 48f, textSp = 15f, onClick = { onClick() })
                    .apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dpText(context, 48f)
                        ).apply { topMargin = Ui.dp(context, 10f) }
                    }
            )
        }
        return line
    }

    /**
     * The whole bordered box is the touch target, at least 48dp high, and is announced by its
     * title.
     */
    private fun card(title: String, sub: String, onClick: () -> Unit) {
        val box = section(14f)
        box.addView(Ui.vertical(box.context).apply {
            setPadding(
                Ui.dp(context, 16f), Ui.dp(context, 14f),
                Ui.dp(context, 16f), Ui.dp(context, 14f)
            )
            background = Ui.rounded(context, Palette.PAPER, Palette.INK, 12f, 1.5f)
            minimumHeight = Ui.dp(context, 48f)
            isClickable = true; isFocusable = true
            contentDescription = title
            setOnClickListener { onClick() }
            addView(Ui.text(context, title, 19f, 700))
            addView(
                Ui.text(context, sub, 16f).apply { setLineSpacing(0f, 1.2f) },
                Ui.matchWrap().apply { topMargin = Ui.dp(context, 4f) }
            )
        })
    }

    /**
     * Uses the first package that Catalog lists for the group. With no launch intent the call
     * returns quietly, and runCatching drops a failure from startActivity.
     */
    private fun launch(g: Group) {
        // microG opens at its settings screen by component; the others by their launch intent.
        val intent = when (g) {
            Group.MICROG -> Intent().setClassName(Catalog.GMS.id, "org.microg.gms.ui.SettingsActivity")
            else -> packageManager.getLaunchIntentForPackage(Catalog.of(g).first().id)
        } ?: return
        runCatching { startActivity(intent) }
    }

    // --- pages --------------------------------------------------------------

    private fun home(device: Map<String, OnDevice>, journal: Journal) {
        // Status per group, computed from the device's packages.
        val states = Group.entries.associateWith { Status.of(it, device) }
        val any = states.values.any { it != GroupState.NONE }
        // A run recorded in the journal and not cleared is offered again, but only when no run or
        // check is active.
        val stuck = journal.run

        if (stuck != null && Work.phase != Work.Phase.RUNNING && Work.phase != Work.Phase.CHECKING) {
            // Journal ids that Catalog does not know are dropped, and distinct keeps one entry per
            // group.
            val groups = stuck.mapNotNull { Catalog.byId(it)?.group }.distinct()
            heading("Setup did not finish", listOf(
                "${names(groups)}: " +
                "Continue picks up where it stopped. What is already installed is kept."
            ))
            if (Work.phase == Work.Phase.IDLE) error(Work.message)
            actions.set(ActionRow.Action("Continue setup", primary = true) {
                // thenRun makes the check go straight into installing, so this opens PROGRESS, not
                // CONFIRM.
                Work.check(groups, thenRun = true)
                open(Page.PROGRESS)
            })
            return
        }
        if (!any) {
            heading("Get apps on DorlaRex", listOf(
                "DorlaRex has no app store built in. Choose what you want; each app comes " +
                "straight from its publisher.",
                RISK,
            ))
        } else {
            heading(if (states.values.all { it == GroupState.READY }) "Everything is set up" else "Set up", emptyList())
        }
        if (Work.phase == Work.Phase.REMOVING) error("Removing…")
        // The message is shown only while idle; other phases have pages of their own for it.
        if (Work.phase == Work.Phase.IDLE) error(Work.message)

        // What is already on the device.
        for (g in Group.entries) {
            val state = states.getValue(g)
            if (state == GroupState.NONE) continue
            // The version shown comes from the group's first Catalog package.
            val pkg = device[Catalog.of(g).first().id]
            when (state) {
                GroupState.READY -> item(g.title, "Installed, version ${pkg?.versionName}",
                    openLabel(g)) { launch(g) }
                GroupState.PARTLY -> item(g.title,
                    "Not complete. Install it again to finish.",
                    "Install again") { start(listOf(g)) }
                GroupState.OTHER_KEY -> item(g.title,
                    "A copy signed by someone else is installed. This page leaves it alone.")
                GroupState.NONE -> {}
            }
        }

        // Choices that add something missing; the combined choice only while at least three groups
        // are missing.
        val missing = Choice.entries.filter { c -> c.groups.any { states.getValue(it) == GroupState.NONE } }
            .filterNot { it == Choice.BOTH && states.values.count { s -> s == GroupState.NONE } < 3 }
        // The Add heading appears only when something is already installed; on an empty device the
        // welcome heading leads.
        if (missing.isNotEmpty() && any) {
            section(22f).addView(Ui.text(this, "Add", 18f, 700).apply { isAccessibilityHeading = true })
        }
        for (c in missing) card(c.title, c.line) {
            // Only the missing groups of the choice are checked, so installed ones are not
            // installed again.
            start(c.groups.filter { states.getValue(it) == GroupState.NONE })
        }

        // Updates cover READY and PARTLY groups. Remove is offered only when the journal owns one
        // of them.
        val installed = Group.entries.filter { val s = states.getValue(it); s == GroupState.READY || s == GroupState.PARTLY }
        val owned = installed.any { journal.owns(it) }

        // When neither action applies, the spread is empty and the action row is cleared.
        actions.set(
            *listOfNotNull(
                installed.takeIf { it.isNotEmpty() }?.let {
                    ActionRow.Action("Check for updates") {
                        Work.check(it, forUpdates = true); open(Page.CONFIRM)
                    }
                },
                if (owned) ActionRow.Action("Remove") { open(Page.REMOVE) } else null,
            ).toTypedArray()
        )
    }

    private fun start(groups: List<Group>) { Work.check(groups); open(Page.CONFIRM) }

    private fun confirm() {
        // CHECKING shows only Skip (in setup); FAILED retries with the same groups and update
        // flag; any other phase shows the plan or its empty result.
        when (Work.phase) {
            Work.Phase.CHECKING -> {
                heading("Checking the latest versions", listOf("Asking ${sources()} for what is current."))
                actions.set(*skip())
            }

            Work.Phase.FAILED -> {
                heading("Could not check", emptyList()); error(Work.message)
                actions.set(*skip(),
                    ActionRow.Action("Try again", primary = true) { Work.check(Work.groups, Work.updates) }
                )
            }

            else -> {
                val plan = Work.plan
                if (plan.isEmpty()) {
                    if (Work.updates) {
                        // The date of microG's list is shown only when microG was checked.
                        val date = Work.microgListDate.takeIf { it > 0L && Work.groups.contains(Group.MICROG) }
                        heading("No newer versions", listOfNotNull(
                            "${sources()} list nothing newer than what is installed.",
                            date?.let {
                                val f = DateFormat.getDateInstance(DateFormat.MEDIUM)
                                "microG's list is dated ${f.format(Date(it))}."
                            },
                        ))
                    } else {
                        heading("Already installed", emptyList())
                    }
                    actions.set(ActionRow.Action("Done", primary = true) { Work.reset(); open(Page.HOME) })
                } else {
                    heading(if (Work.updates) "Updates available" else "These apps will be installed", emptyList())

                    // groupBy keeps first-seen order. For microG, three items read "3 apps,
                    // version X" using the first item's version, and one item reads its name and
                    // version. Other groups show the first item's version. Empty parts, such as an
                    // empty size, are filtered out before joining.
                    for ((g, items) in plan.groupBy { it.pkg.group }) {
                        val size = Status.size(items.sumOf { it.size })
                        val detail = if (g == Group.MICROG) listOf(
                            if (items.size > 1) "${items.size} apps, version ${items.first().versionName}"
                            else "${items[0].pkg.name} ${items[0].versionName}",
                            size,
                            "from microG",
                        ) else listOf("Version ${items[0].versionName}", size, "from F-Droid")
                        item(g.title, detail.filter { it.isNotEmpty() }.joinToString(", "), topDp = 14f)
                    }

                    // Warnings sit beside the Install button.
                    val warnings = buildList {
                        // The first three warnings apply to first installs only; RISK is added
                        // every time.
                        if (!Work.updates && plan.any { it.pkg.group == Group.MICROG })
                            add("microG connects only for what you turn on in it: sign-in, device registration, push messages. All start off.")
                        if (!Work.updates && plan.any { it.pkg.group == Group.AURORA })
                            add("Aurora Store's shared anonymous sign-in can be blocked at any time; your own account works too.")
                        if (!Work.updates && plan.any { it.pkg.group != Group.FDROID })
                            add("Banking apps and some streaming apps that check device integrity do not work on this device.")
                        add(RISK)
                    }
                    if (warnings.isNotEmpty()) {
                        val box = section(20f)
                        box.addView(Ui.hairline(box.context))
                        for (w in warnings) box.addView(
                            Ui.text(box.context, w, 15f).apply { setLineSpacing(0f, 1.2f) },
                            Ui.matchWrap().apply { topMargin = Ui.dp(box.context, 10f) }
                        )
                    }

                    actions.set(ActionRow.Action(if (Work.updates) "Install updates" else "Install", primary = true) {
                        // In setup the user moves on while the run continues; otherwise progress
                        // is shown.
                        Work.run(); open(if (inSetup) Page.QUEUED else Page.PROGRESS)
                    })
                }
            }
        }
    }

    /**
     * Names the sources for the checked groups. Example: microG plus any other group gives "microG
     * and F-Droid"; no groups gives an empty string.
     */
    private fun sources() = listOfNotNull(
        "microG".takeIf { Work.groups.any { it == Group.MICROG } },
        "F-Droid".takeIf { Work.groups.any { it != Group.MICROG } },
    ).joinToString(" and ")

    private fun progress() {
        val phase = Work.phase
        // The sub-line appears only while running or checking; Work.shielded picks whether leaving
        // the page is allowed.
        heading(when (phase) {
            Work.Phase.CHECKING, Work.Phase.READY -> "Getting ready"
            Work.Phase.RUNNING -> "Installing"
            Work.Phase.FAILED -> "Setup stopped"
            Work.Phase.DONE -> "Installed"
            else -> "Installing"
        }, if (phase == Work.Phase.RUNNING || phase == Work.Phase.CHECKING) listOf(
            if (Work.shielded) "Keep Wi-Fi on. You can leave this page; setup carries on."
            else "Keep Wi-Fi on and keep this page open until setup finishes."
        ) else emptyList())

        if (phase == Work.Phase.FAILED) error(Work.message)

        // Each row's line is remembered so updateRows can change it in place.
        for (r in Work.plan) {
            // A row with no line yet starts as "Waiting".
            val view = item(r.pkg.name, Work.rows[r.pkg.id]?.let { Work.line(it) } ?: "Waiting", topDp = 14f)
            if (view != null) rowLines[r.pkg.id] = view
        }

        when (phase) {
            Work.Phase.RUNNING -> actions.set(ActionRow.Action("Stop") { Work.stop() })
            // Retrying checks again with the same groups and flag and then runs at once.
            Work.Phase.FAILED -> actions.set(ActionRow.Action("Try again", primary = true) {
                Work.check(Work.groups, Work.updates, thenRun = true)
            })
            Work.Phase.DONE -> actions.set(ActionRow.Action("Next", primary = true) { open(Page.FINISH) })
            else -> actions.set()
        }
    }

    private fun finishPage() {
        // With no groups recorded, every group is listed.
        val listed = Work.groups.ifEmpty { Group.entries }
        heading("Finish setting up", listOf("Each app has a step of its own. Open each one below."))
        for (g in listed) {
            item(g.title, when (g) {
                Group.MICROG -> "Open Self-Check and tap each line it marks (pass over Services Framework: Android 17 does not allow it, and apps no longer need it). Then turn on only what you want: sign-in, device registration, push messages."
                Group.AURORA -> "Choose how to sign in: anonymous (a shared account) or your own account. This page never signs in for you."
                Group.FDROID -> "It loads its list of apps the first time it opens."
            }, openLabel(g)) { launch(g) }
        }
        actions.set(ActionRow.Action("Done", primary = true) { Work.reset(); open(Page.HOME) })
    }

    /**
     * A when expression over the enum must be exhaustive, so a new Group needs a branch here and
     * in finishPage.
     */
    private fun openLabel(g: Group) = when (g) {
        Group.MICROG -> "Open microG settings"
        Group.AURORA -> "Open Aurora Store"
        Group.FDROID -> "Open F-Droid"
    }

    private fun removePage(journal: Journal, device: Map<String, OnDevice>) {
        // Lists groups with at least one package that the journal owns and that is still on the
        // device.
        val groups = Group.entries.filter { g -> Catalog.of(g).any { it.id in journal.owned && it.id in device } }
        heading("Remove apps", listOf(
            if (groups.isEmpty()) "Nothing this page installed is left."
            else "Only apps this page installed are listed."
        ))
        if (Work.phase == Work.Phase.REMOVING) error("Removing…")
        for (g in groups) {
            val why = if (g == Group.MICROG) "Apps that use it for sign-in, push messages or maps stop working. Its sign-ins and settings are erased."
                      else "Apps you installed with it stay, but they no longer update."
            // Removal asks twice: the first tap only shows the confirmation.
            if (removing == g) item("Remove ${g.title}?", why, button = "Remove ${g.title}",
                 primary = true) {
                // The confirming tap clears removing and starts removal; this handler itself does
                // not call render.
                removing = null; Work.remove(g)
            }
            else item(g.title, why, "Remove") { removing = g; shape = null; render() }
        }
        // Done returns home; open also clears any half-confirmed removal.
        actions.set(ActionRow.Action("Done") { open(Page.HOME) })
    }

    /**
     * Skip exists only during setup; it resets Work before the SKIPPED page is shown.
     */
    private fun skip(): Array<ActionRow.Action> = if (inSetup) arrayOf(ActionRow.Action("Skip") {
        Work.reset(); open(Page.SKIPPED)
    }) else emptyArray()

    /**
     * Uses the same choice filter as home.
     */
    private fun setupHome(device: Map<String, OnDevice>) {
        val states = Group.entries.associateWith { Status.of(it, device) }
        val missing = Choice.entries.filter { c -> c.groups.any { states.getValue(it) == GroupState.NONE } }
            .filterNot { it == Choice.BOTH && states.values.count { s -> s == GroupState.NONE } < 3 }
        // With nothing to add, or with an unfinished run in the journal, setup moves on at once
        // through done().
        if (missing.isEmpty() || Work.journal().run != null) { done(); return }

        heading("Get apps on DorlaRex", listOf(
            "DorlaRex has no app store built in. Choose what you want; each app comes " +
            "straight from its publisher.",
            RISK,
        ))
        // Each card checks only its missing groups, then shows CONFIRM.
        for (c in missing) card(c.title, c.line) { start(c.groups.filter { states.getValue(it) == GroupState.NONE }) }
        actions.set(*skip())
    }

    private fun skipped() {
        heading("Nothing installed", listOf(
            "You can add them at any time:",
            "1. Open Settings.",
            "2. Tap Apps.",
            "3. Tap App stores & microG, then choose what you want.",
        ))
        // Next ends the setup step with RESULT_OK.
        actions.set(ActionRow.Action("Next", primary = true) { done() })
    }

    private fun queued() {
        heading("Installing in the background", listOf(
            "Keep Wi-Fi on. The apps install while you finish setup.",
            "Then finish setting up each one: open Settings, tap Apps, then App stores & microG.",
        ))
        // Leaving here ends the activity while the run continues; back from this page cancels
        // instead.
        actions.set(ActionRow.Action("Next", primary = true) { done() })
    }

    /**
     * Examples: one name stays as it is; three names give "A, B and C"; an empty list gives an
     * empty string.
     */
    private fun names(g: List<Group>) = g.map { it.title }
        .let { if (it.size < 2) it.joinToString() else it.dropLast(1).joinToString(", ") + " and " + it.last() }

    companion object {
        /**
         * Shared by the welcome headings and by the warnings on the confirm page.
         */
        const val RISK = "This tool accesses third-party services; use at your own risk."
    }
}
