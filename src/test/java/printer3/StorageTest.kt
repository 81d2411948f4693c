/*
 * Robolectric tests of the two DAOs on an in-memory AppDatabase, opened before and closed after
 * every test. They check that every PrinterAttr field round-trips and that an insert under an
 * existing name replaces that row. They also check that settings are found by name, that an
 * unknown name emits nothing, and that getAll emits again after a change.
 */
package printer3

import androidx.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xp.print.printserviceneutral.model.AppDatabase
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        // AppDatabase_Impl builds the schema and validates it on open
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries().build()
    }

    @After
    fun close() {
        db.close()
        // Stops any Koin context started with the application, so the next test can start one.
        stopKoin()
    }

    /**
     * blockingFirst takes the table's current contents from the getAll stream.
     */
    private fun attrs() = db.printerAttrDao().getAll().blockingFirst() as List<PrinterAttr>

    private fun fields(a: PrinterAttr) = listOf(a.name, a.mediaName, a.mediaWidth, a.mediaHeight, a.dpi, a.type, a.address, a.units)

    @Test
    fun printersAreStoredReadBackAndReplacedByName() {
        val dao = db.printerAttrDao()
        dao.insert(PrinterAttr("a", "2.0", 2000.0, 1000.0, 203, 1, "127.0.0.1:9100", 0)).blockingAwait()
        dao.insert(PrinterAttr("b", "4.0", 4000.0, 6000.0, 300, 2, "8211&1155", 1)).blockingAwait()
        assertEquals(listOf(listOf("a", "2.0", 2000.0, 1000.0, 203, 1, "127.0.0.1:9100", 0),
            listOf("b", "4.0", 4000.0, 6000.0, 300, 2, "8211&1155", 1)), attrs().sortedBy { it.name }.map(::fields))

        // A second insert named "a" replaces that row in every field, so the count stays 2.
        dao.insert(PrinterAttr("a", "3.0", 3000.0, 1500.0, 600, 0, "00:11:22:33:44:55", 1)).blockingAwait()
        assertEquals(listOf("a", "3.0", 3000.0, 1500.0, 600, 0, "00:11:22:33:44:55", 1), fields(attrs().single { it.name == "a" }))
        assertEquals(2, attrs().size)

        // deleteByName returns the number of rows removed, so repeating it gives 0.
        assertEquals(1, dao.deleteByName("a"))
        assertEquals(0, dao.deleteByName("a"))
        assertEquals(listOf("b"), attrs().map { it.name })
    }

    @Test
    fun settingsAreFoundByNameOnly() {
        val dao = db.printerSettingsDao()
        dao.insert(PrinterSettings("a", true, false, true, false, 1, 8, 3, 2, 4, 3, 1, 30)).blockingAwait()
        val found = dao.getByName("a").blockingFirst() as PrinterSettings
        // The two are compared through toString, so every field must match.
        assertEquals(PrinterSettings("a", true, false, true, false, 1, 8, 3, 2, 4, 3, 1, 30).toString(), found.toString())

        val unknown = dao.getByName("x").test()
        // await with a timeout returns false when the stream has neither completed nor failed, so
        // an unknown name gives a silent open stream, not an error or an empty value.
        assertFalse(unknown.await(300, TimeUnit.MILLISECONDS))
        unknown.assertNoValues()
        unknown.dispose()

        assertEquals(1, dao.deleteByName("a"))
    }

    @Test
    fun getAllEmitsAgainWhenTheTableChanges() {
        val dao = db.printerAttrDao()
        val observer = dao.getAll().test()
        observer.awaitCount(1)
        dao.insert(PrinterAttr("a", "2.0", 2000.0, 1000.0, 203, 1, "h", 0)).blockingAwait()
        observer.awaitCount(2)
        // The first emission is the empty table, and the second follows the insert.
        assertEquals(listOf(0, 1), observer.values().map { (it as List<*>).size })
        observer.dispose()
    }
}
