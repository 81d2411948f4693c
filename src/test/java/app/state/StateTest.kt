/*
 * Plain JUnit tests of small helpers: an ordinal-indexed enum list, property loading with its
 * count, the scope attribute of a request, and the entry lookup of ResourceCache.
 */
package app.state

import app.enums.EnumEntriesKt
import app.settings.PropertyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Properties

class StateTest {
    private enum class Paper { GAP, MARK }
    private enum class Other { GAP }

    @Test
    fun enumEntriesLookUpByOrdinal() {
        // Other.GAP has ordinal 0 like Paper.GAP, so the contains and indexOf checks show that a
        // lookup also checks the constant's type, not the ordinal alone.
        val entries = EnumEntriesKt.enumEntries(Paper.values() as Array<Enum<*>>)
        assertEquals(listOf(Paper.GAP, Paper.MARK), entries.toList())
        assertTrue(entries.contains(Paper.MARK))
        assertFalse(entries.contains(Other.GAP))
        assertEquals(-1, entries.indexOf(Other.GAP))
        assertEquals(1, entries.lastIndexOf(Paper.MARK))
        assertThrows(IndexOutOfBoundsException::class.java) { entries[2] }
    }

    @Test
    fun loadPropertiesCountsEntriesReadAndNeedsStringKeys() {
        val store = PropertyStore()
        val properties = Properties().apply { setProperty("a", "1"); setProperty("b", "true") }
        assertEquals(2, store.loadProperties(properties))
        // Loading the same two entries again still returns 2, so the count is of entries read, not
        // of new ones.
        assertEquals(2, store.loadProperties(properties))
        // An Integer key gives the table a non-String key, and loadProperties fails on it with
        // ClassCastException.
        properties[3] = "x"
        assertThrows(ClassCastException::class.java) { store.loadProperties(properties) }
    }

    @Test
    fun scopeIsTheStringAttributeOrEmpty() {
        val request = RequestState()
        assertEquals("", RequestScopeKt.getScope(request))
        // A non-String scope attribute reads as empty, the same as a missing one.
        request.attributes["scope"] = 5 as Any
        assertEquals("", RequestScopeKt.getScope(request))
        request.attributes["scope"] = "print" as Any
        assertEquals("print", RequestScopeKt.getScope(request))
    }

    @Test
    fun findEntryHandsBackTheStoredEntry() {
        val cache = ResourceCache()
        val entry = CacheEntry()
        // entriesById is private, so the entry is placed by reflection and findEntry is checked on
        // its own.
        @Suppress("UNCHECKED_CAST")
        val entries = ResourceCache::class.java.getDeclaredField("entriesById").apply { isAccessible = true }.get(cache) as HashMap<String, Any>
        entries["id"] = entry
        assertSame(entry, cache.findEntry("id"))
        assertNull(cache.findEntry("other"))
    }
}
