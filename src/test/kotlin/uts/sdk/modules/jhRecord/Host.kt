/*
 * A Robolectric test harness that stands in for Android and the runtime: the init block points
 * UTSAndroid at the page and resets the plug-in's shared recording state, and run() drains the
 * queued service intents before letting timers fire.
 */
package uts.sdk.modules.jhRecord

import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Does Android's and the uni-app runtime's part for a freshly loaded plug-in: a started Activity as
// the page, each service intent that the plug-in sent delivered to the one running
// SoundRecordService, and the main looper run on.
class Host {
	val page: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
	/**
	 * The one live SoundRecordService, reused for every intent as Android does; it is null before
	 * the first intent and after the service stops itself.
	 */
	var service: SoundRecordService? = null

	init {
		UTSAndroid.uniActivity = page
		recordSuccess = false
		returnPath = ""
	}

	/**
	 * Delivers every queued service intent, then advances the main looper by ms, so a default call
	 * lets one second of interval ticks run.
	 */
	fun run(ms: Long = 1000) {
		while (true) {
			val intent = shadowOf(page.application).nextStartedService ?: break
			val running = service ?: Robolectric.buildService(SoundRecordService::class.java).create().get()
			running.onStartCommand(intent, 0, 1)
			service = running
			// A self-stopped service is destroyed and dropped, so the next intent builds a fresh
			// one.
			if (shadowOf(running).isStoppedBySelf) {
				running.onDestroy()
				service = null
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
	}
}
