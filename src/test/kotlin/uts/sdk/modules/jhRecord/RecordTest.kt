/*
 * Each test gets its own Host and records every callback's first argument in got, in call order,
 * so index 0 is the first answer the page received.
 */
package uts.sdk.modules.jhRecord

import android.app.Service
import android.os.Environment
import android.os.Looper
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordTest {
	private val host = Host()
	private val got = ArrayList<Any?>()
	private val page = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? = got.add(args[0])
	}

	@Test
	fun startGetsOneOnceRecordingThenTwo() {
		startRecordingByJs(page)
		host.run()
		// After run(), the delivered intent has put the service into the foreground with this
		// notification.
		val notification = shadowOf(host.service).lastForegroundNotification
		assertEquals("recording_channel", notification.channelId)
		assertTrue(notification.contentIntent.isActivity && shadowOf(notification.contentIntent).isImmutable)
		startRecordingByJs(page)
		// The second start queues no service intent, yet got already holds its 2.
		assertNull(shadowOf(host.page.application).peekNextStartedService())
		assertEquals(listOf<Any?>(1, 2), got)
		// After its process is killed, Android restarts the sticky service with a null intent.
		recordSuccess = false
		// Clearing recordSuccess first means the assertion below can only pass if handling the
		// null intent starts recording again.
		val restarted: Service = Robolectric.buildService(SoundRecordService::class.java).create().get()
		assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2))
		assertTrue(recordSuccess)
	}

	@Test
	fun stopHandsBackTheAacPathAndStopsTheService() {
		startRecordingByJs(page)
		host.run()
		val service = host.service!!
		stopRecordingByJs(page)
		host.run()
		val path = got[1] as String
		assertTrue(path, path.startsWith(service.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.path + "/"))
		assertTrue(path, path.endsWith(".aac"))
		// Because the service stopped itself, host.run() destroyed it, so the next start builds a
		// new service and answers 1 again.
		assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
		startRecordingByJs(page)
		host.run()
		assertEquals(1, got[2])
	}

	@Test
	fun startGetsZeroAfterTenTicksWhenTheServiceNeverRecords() {
		// No host.run() here, so the service intent is never delivered and recording never begins.
		startRecordingByJs(page)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999))
		assertEquals(listOf<Any?>(), got)
		// The 0 arrives exactly at the 5000th millisecond, not before it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
		assertEquals(listOf<Any?>(0), got)
	}
}
