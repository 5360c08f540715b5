/*
 * Starts a recording service and reports its outcome to a callback by polling two top-level flags
 * that SoundRecordService writes: recordSuccess becomes true once the recorder has started, and
 * returnPath holds the output file path. startRecording must come before stopRecording, because
 * the stop side only hands back whatever path is stored at that moment and then resets both flags.
 * The ByJs functions adapt the same calls to UTSCallback.
 */
package uts.sdk.modules.jhRecord

import android.content.Intent
import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.clearInterval
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.setInterval

var recordSuccess = false
var returnPath = ""

/**
 * Callback codes are 2 when a recording is already running, 1 when the service confirms it
 * started, and 0 on timeout.
 */
fun startRecording(success: (code: Int) -> Unit) {
	if (recordSuccess === true) {
		success(2)
		return
	}
	val intent = Intent(UTSAndroid.uniActivity, SoundRecordService::class.java)
	// Android O and later require startForegroundService for a service started from the
	// background; the service then calls startForeground.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		UTSAndroid.appContext!!.startForegroundService(intent)
	} else {
		UTSAndroid.appContext!!.startService(intent)
	}
	console.log("startRecording returnPath: " + returnPath)
	// The count starts at 1 and rises before each check, so the tenth tick (about 5 s) makes it 11
	// and reports 0.
	var count: Number = 1
	var taskId: Number = -1;
	// Poll every 500 ms until the service reports success, giving up after 10 ticks
	taskId = setInterval({
		count++
		console.log("startRecording Interval count: " + count + " recordSuccess: " + recordSuccess)
		if (recordSuccess === true) {
			console.log("startRecording recordSuccess")
			success(1)
			clearInterval(taskId);
		} else if (count > 10) {
			success(0)
			clearInterval(taskId);
		}
	}, 500);
}

fun stopRecording(success: (ossPath: String) -> Unit) {
	val intent = Intent(UTSAndroid.uniActivity, SoundRecordService::class.java)
	intent.setAction("STOP_RECORDING")
	UTSAndroid.appContext!!.startService(intent)
	console.log("returnPath 1: " + returnPath)
	// The path is read here because the service's own stop step also clears returnPath.
	success(returnPath)
	returnPath = ""
	recordSuccess = false
	console.log("returnPath 2: " + returnPath)
}

fun startRecordingByJs(success: UTSCallback) {
	startRecording({ code: Int ->
		success.invoke(code)
	})
}

fun stopRecordingByJs(success: UTSCallback) {
	stopRecording({ res: String ->
		success.invoke(res)
	})
}
