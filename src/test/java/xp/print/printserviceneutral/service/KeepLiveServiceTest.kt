/*
 * Robolectric tests of KeepLiveService. Each test starts the service through create and
 * startCommand after swapping the RxJava computation scheduler for a TestScheduler, so any timer
 * the service sets runs only when the test advances virtual time. The After hook stops Koin and
 * resets RxJava's hooks so the next test starts fresh.
 */
package xp.print.printserviceneutral.service

import android.content.Intent
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.KeepLiveSettings
import xp.print.printserviceneutral.R
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KeepLiveServiceTest {
    private val clock = TestScheduler()

    @After
    fun stop() {
        stopKoin()
        RxJavaPlugins.reset()
    }

    private fun start(): KeepLiveService {
        // Set before the service is built so any computation-scheduler timer it schedules lands on
        // clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        return Robolectric.buildService(KeepLiveService::class.java, Intent()).create().startCommand(0, 1).get()
    }

    @Test
    fun aStartPostsTheForegroundNotificationAndKeepsRunning() {
        val service = start()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notificationContent), shadowOf(notification).contentText)
        assertEquals(101, shadowOf(service).lastForegroundNotificationId)
        // With keepLive left at its default, twenty virtual seconds pass without the service
        // stopping itself.
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun withKeepLiveOffTheServiceStopsItselfAfterTwentySeconds() {
        KeepLiveSettings.putBoolean("keepLive", false)
        val service = start()
        clock.advanceTimeBy(19, TimeUnit.SECONDS)
        assertFalse(shadowOf(service).isStoppedBySelf)
        // One more second reaches the 20-second mark: 19 s is not enough, 20 s is.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun tappingTheNotificationStopsTheService() {
        val service = start()
        shadowOf(service).lastForegroundNotification.contentIntent.send()
        // Runs the main looper so the stop triggered by the notification's intent is handled
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(KeepLiveService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
    }
}
