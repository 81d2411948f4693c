/*
 * Tests RoomQuery's static pool, CACHE, which is keyed by capacity. obtain takes the smallest
 * pooled query that fits or makes a new one, release returns it, and the pool is trimmed when it
 * grows too large. The last test covers SharedQueryStatement's reuse of one compiled statement.
 * Tests clear the pool under its lock, since it is shared static state.
 */
package app.db.statement

import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteProgram
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xp.print.printserviceneutral.model.AppDatabase

@RunWith(RobolectricTestRunner::class)
class StatementTest {
    @After
    fun close() {
        stopKoin()
        synchronized(RoomQuery.CACHE) { RoomQuery.CACHE.clear() }
    }

    @Test
    fun obtainReusesTheSmallestPooledQueryThatFits() {
        synchronized(RoomQuery.CACHE) { RoomQuery.CACHE.clear() }
        val two = RoomQuery.obtain("q", 2)
        val five = RoomQuery.obtain("q", 5)
        val nine = RoomQuery.obtain("q", 9)
        // Pools capacities 2, 5 and 9.
        listOf(two, five, nine).forEach { it.release() }

        val reused = RoomQuery.obtain("SELECT ?", 3)
        // A request for 3 arguments takes the smallest pooled capacity not below 3, which is 5,
        // and rebinds it to the new SQL and count.
        assertSame(five, reused)
        assertEquals("SELECT ?", reused.sql)
        assertEquals(3, reused.argCount)
        // No pooled capacity reaches 10, so obtain makes a new query.
        assertNotSame(nine, RoomQuery.obtain("q", 10))
    }

    @Test
    fun thePoolTrimsToTenPastFifteen() {
        synchronized(RoomQuery.CACHE) { RoomQuery.CACHE.clear() }
        val queries = (1..15).map { RoomQuery.obtain("q", it) }
        queries.forEach { it.release() }
        assertEquals(15, RoomQuery.CACHE.size)
        // The sixteenth release takes the pool past fifteen, and it keeps only the ten smallest
        // capacities.
        RoomQuery.obtain("q", 16).release()
        // the six largest capacities go
        assertEquals((1..10).toList(), RoomQuery.CACHE.keys.toList())
    }

    @Test
    fun bindToReplaysOnlyArgCountBindings() {
        synchronized(RoomQuery.CACHE) { RoomQuery.CACHE.clear() }
        // Pooling capacity 4 lets the query obtained for two arguments accept a third binding.
        RoomQuery.obtain("q", 4).release()
        val query = RoomQuery.obtain("q", 2)
        query.bindString(1, "a")
        query.bindLong(2, 7)
        query.bindDouble(3, 1.5)
        val calls = mutableListOf<String>()
        query.bindTo(object : SupportSQLiteProgram {
            override fun bindNull(index: Int) { calls += "null $index" }
            override fun bindLong(index: Int, value: Long) { calls += "long $index $value" }
            override fun bindDouble(index: Int, value: Double) { calls += "double $index $value" }
            override fun bindString(index: Int, value: String) { calls += "string $index $value" }
            override fun bindBlob(index: Int, value: ByteArray) { calls += "blob $index" }
            override fun clearBindings() {}
            override fun close() {}
        })
        // Binding 3 was stored but lies past argCount 2, so only the first two reach the program.
        assertEquals(listOf("string 1 a", "long 2 7"), calls)
    }

    @Test
    fun aSecondAcquireWhileHeldCompilesAFreshStatement() {
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries().build()
        val statement = object : SharedQueryStatement(db) {
            override fun createQuery() = "DELETE FROM PrinterAttr"
        }
        val first = statement.acquire()
        val second = statement.acquire()
        // While the first statement is held, a second acquire compiles a new one.
        assertNotSame(first, second)
        statement.release(second)
        // Releasing a statement that is not the shared one does not make it reusable.
        assertNotSame(first, statement.acquire())
        statement.release(first)
        // Releasing the shared statement makes the next acquire hand it back.
        assertSame(first, statement.acquire())
        db.close()
    }
}
