// Stand-in for the uni-app runtime (io.dcloud.uts) that loads this plug-in: only the members that
// the plug-in calls. The host sets the page's Activity in UTSAndroid.uniActivity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UTSAndroid {
	var uniActivity: Activity? = null
	val appContext: Context? get() = uniActivity?.applicationContext
	val topPageActivity: Activity? get() = uniActivity
}

// What a page hands in for the plug-in to call back.
abstract class UTSCallback {
	abstract fun invoke(vararg args: Any?): Any?
}

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

private val handler = Handler(Looper.getMainLooper())
private val timers = HashMap<Int, Runnable>()
private var lastTimerId = 0

// Runs callback every timeout ms on the main looper until clearInterval gets the returned id.
fun setInterval(callback: () -> Unit, timeout: Number): Number {
	val id = ++lastTimerId
	val tick = object : Runnable {
		override fun run() {
			handler.postDelayed(this, timeout.toLong())
			callback()
		}
	}
	timers[id] = tick
	handler.postDelayed(tick, timeout.toLong())
	return id
}

fun clearInterval(id: Number) {
	timers.remove(id.toInt())?.let { handler.removeCallbacks(it) }
}

operator fun Number.inc(): Number = if (this is Int) this + 1 else toDouble() + 1

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
