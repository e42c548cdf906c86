/*
 * Tests the parsing rules the jobs rest on: MicrogIndex's signed entry and its choice of release,
 * FdroidApi's answer, Journal's state changes and JSON form, and Json with Fields. refused runs a
 * call and requires its exception message to contain a phrase, so each case pins the wording a
 * page would show. Only the entry test needs the device and publishers, through Host.prepare.
 */
package com.dorlarex.appsetup.core

import com.dorlarex.appsetup.Device
import com.dorlarex.appsetup.core.Catalog.AURORA
import com.dorlarex.appsetup.core.Catalog.GMS
import com.dorlarex.standin.Publishers
import com.dorlarex.start.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

/** The rules the jobs rest on: the publishers' lists, the journal, JSON. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Any Exception type passes; only the message is checked.
     */
    private fun refused(part: String, call: () -> Unit) {
        val e = assertThrows(Exception::class.java) { call() }
        assertTrue("\"$part\" in \"${e.message}\"", part in e.message!!)
    }

    @Test
    fun microgEntryIsTakenOnlyUnderItsKey() {
        Host.prepare(app)
        val jar = File(app.cacheDir, "entry.jar").apply { writeBytes(Device.fetch("https://repo.microg.org/fdroid/repo/entry.jar")) }
        // The key is passed uppercase and still accepted, so the fingerprint comparison ignores
        // case.
        val e = MicrogIndex.entry(jar, Publishers.key.uppercase())
        assertEquals("/index-v2.json", e.indexName)
        // A notBefore equal to the entry's own timestamp is accepted; one later is refused as
        // older.
        MicrogIndex.entry(jar, Publishers.key, notBefore = e.timestamp)
        refused("signed with a key this device does not know") { MicrogIndex.entry(jar) }
        refused("older than one this device has already seen") { MicrogIndex.entry(jar, Publishers.key, e.timestamp + 1) }
        // A jar holding only a bare entry.json, with no signature files, is refused as unsigned.
        JarOutputStream(jar.outputStream()).use { it.putNextEntry(ZipEntry("entry.json")); it.write("{}".toByteArray()) }
        refused("microG's list is not signed") { MicrogIndex.entry(jar, Publishers.key) }
    }

    @Test
    fun microgReleasesKeepTheNewestUsable() {
        fun v(code: Long, name: String = "/g_$code.apk", sdk: Long = 30) = mapOf(
            "file" to mapOf("name" to name, "sha256" to "AB", "size" to 5L),
            "manifest" to mapOf("versionCode" to code, "versionName" to "v$code", "usesSdk" to mapOf("minSdkVersion" to sdk)))
        val f = GMS.floor
        // Of a to f, a is below the floor, c needs SDK 99 above the 35 passed in, d's name climbs
        // out with /../ and f has no manifest; b and e are usable and e, at floor + 2, is newest.
        val index = Json.write(mapOf("packages" to mapOf(GMS.id to mapOf("versions" to mapOf(
            "a" to v(f - 1), "b" to v(f + 1), "c" to v(f + 9, sdk = 99), "d" to v(f + 8, name = "/../x.apk"), "e" to v(f + 2),
            "f" to mapOf("file" to mapOf("name" to "/n.apk"))))))).toByteArray()
        // The entry's digest and size come from these exact bytes, so changing either one is
        // refused as not matching the signature.
        val entry = MicrogIndex.Entry(1, "/i.json", index.sha256(), index.size.toLong())
        val r = MicrogIndex.releases(entry, index, listOf(GMS), 35).single()
        // The expected release carries the digest lowercased from AB and a URL of the repo base
        // plus the file name.
        assertEquals(Release(GMS, f + 2, "${f + 2}", "https://repo.microg.org/fdroid/repo/g_${f + 2}.apk", "ab", 5), r)
        // A journal floor of floor + 3 also rules out e, leaving no usable version.
        refused("no usable version of microG Services") { MicrogIndex.releases(entry, index, listOf(GMS), 35, mapOf(GMS.id to f + 3)) }
        refused("did not match its signature") { MicrogIndex.releases(entry.copy(indexSize = 1), index, listOf(GMS), 35) }
        refused("did not match its signature") { MicrogIndex.releases(entry.copy(indexSha256 = "00"), index, listOf(GMS), 35) }
    }

    @Test
    fun fdroidReleaseIsTheSuggestedVersionAboveTheFloors() {
        fun api(json: String, floors: Map<String, Long> = emptyMap()) = FdroidApi.release(json, AURORA, floors)
        // Refused in turn: another packageName, a code sent as text, 75 below AURORA's floor, and
        // 80 under a journal floor of 81; since 80 passes with no floors, the catalog floor lies
        // above 75 and at most 80.
        refused("answered for a different app") { api("""{"packageName":"x","suggestedVersionCode":80}""") }
        refused("gave no version of Aurora Store") { api("""{"packageName":"com.aurora.store","suggestedVersionCode":"80"}""") }
        refused("older Aurora Store") { api("""{"packageName":"com.aurora.store","suggestedVersionCode":75}""") }
        refused("older Aurora Store") { api("""{"packageName":"com.aurora.store","suggestedVersionCode":80}""", mapOf(AURORA.id to 81)) }
        // versionName comes from the packages entry with the suggested code, here 4.6; without a
        // packages list it falls back to the code as text.
        val r = api("""{"packageName":"com.aurora.store","suggestedVersionCode":80,
            "packages":[{"versionCode":79,"versionName":"4.5"},{"versionCode":80,"versionName":"4.6"}]}""")
        assertEquals(Release(AURORA, 80, "4.6", "https://f-droid.org/repo/com.aurora.store_80.apk", null, 0), r)
        assertEquals("80", api("""{"packageName":"com.aurora.store","suggestedVersionCode":80}""").versionName)
    }

    @Test
    fun journalRules() {
        fun rel(code: Long) = Release(AURORA, code, "", "", null, 0)
        val j = Journal(floors = mapOf(AURORA.id to 12))
        // seen keeps the higher of floor and version: 10 leaves 12, while 15 raises it to 15.
        assertEquals(12L, j.seen(rel(10)).floors[AURORA.id])
        assertEquals(15L, j.seen(rel(15)).floors[AURORA.id])
        // Ownership only for a piece introduced in this run or already owned.
        assertEquals(emptyMap<String, Journal.Owned>(), j.installed(rel(80), 5).owned)
        assertEquals(Journal.Owned(80, 5), j.introducing(AURORA.id).installed(rel(80), 5).owned[AURORA.id])
        // Reconcile takes fresh pieces held under the right key that the device says we installed.
        val fresh = Journal(fresh = setOf("a", "b", "c", "d"), owned = mapOf("d" to Journal.Owned(1, 1)))
        val dev = mapOf("a" to OnDevice(7, "", true), "b" to OnDevice(7, "", false), "c" to OnDevice(7, "", true), "d" to OnDevice(9, "", true))
        // a is owned at its device version 7 with the given 3; b lacks the right key, c fails the
        // predicate, and d, already owned, keeps (1, 1) though the device holds 9.
        assertEquals(mapOf("a" to Journal.Owned(7, 3), "d" to Journal.Owned(1, 1)), fresh.reconcile(dev, 3) { it != "c" }.owned)
        // A resumed run keeps its fresh pieces; a new one starts without.
        assertEquals(setOf("a"), Journal(run = listOf("a"), fresh = setOf("a")).begin(listOf("b")).fresh)
        assertEquals(emptySet<String>(), Journal(fresh = setOf("a")).begin(listOf("b")).fresh)
        val whole = Journal(mapOf("a" to Journal.Owned(1, 2)), mapOf("a" to 3), 4, listOf("a"), setOf("a"))
        assertEquals(whole, Journal.parse(whole.toJson()))
        // parse keeps what it can read: an owned entry without a second number gets 0, while a
        // non-object owned entry, a text floor, a non-text run item and a text microg_stamp are
        // ignored.
        assertEquals(Journal(owned = mapOf("a" to Journal.Owned(3, 0)), floors = mapOf("a" to 5), run = listOf("a")), Journal.parse(
            """{"owned":{"a":{"version":3},"b":7},"floors":{"a":5,"b":"x"},"run":["a",1],"microg_stamp":"x"}"""))
        refused("journal is not an object") { Journal.parse("[]") }
    }

    @Test
    fun jsonAndFields() {
        // Key order b, a survives; whole numbers come back as Long, decimals as Double and JSON
        // null as null.
        val v = Json.parse("""{"b":1,"a":[2.5,null,true,"s"]}""") as Map<*, *>
        assertEquals(listOf("b", "a"), v.keys.toList())
        assertEquals(listOf(2.5, null, true, "s"), v["a"])
        assertEquals(1L, v["b"])
        for (bad in listOf("{", "{\"a\":1} x", "")) assertThrows(JsonException::class.java) { Json.parse(bad) }

        // Every Fields message starts with the name passed here; absent keys give the default or
        // an empty list, a present null is not text, 1.5 is not a whole number, and only names the
        // one key it was not given, d.
        val f = Fields.of(Json.parse("""{"s":"t","n":2,"l":[1],"x":null,"d":1.5}"""), "thing")
        assertEquals("t", f.stringOr("s", "-"))
        assertEquals("-", f.stringOr("absent", "-"))
        assertEquals(3L, f.longOr("absent", 3))
        assertEquals(emptyList<Any?>(), f.listOr("absent"))
        assertEquals(listOf(1L), f.listOr("l"))
        refused("thing: \"x\" must be text") { f.stringOr("x", "-") }
        refused("thing: \"d\" must be a whole number") { f.longOr("d", 0) }
        refused("thing: \"n\" must be a list") { f.list("n") }
        refused("thing: unknown field \"d\"") { f.only("s", "n", "l", "x") }
        refused("thing must be an object") { Fields.of(listOf(1), "thing") }
    }
}
