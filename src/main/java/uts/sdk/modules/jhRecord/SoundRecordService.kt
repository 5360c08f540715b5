/*
 * Runs microphone recording as a foreground service that writes AAC audio to a timestamped file in
 * the app's external music directory. onStartCommand dispatches on the intent: a STOP_RECORDING
 * action tears everything down, and any other intent starts a recording unless one is already
 * running. startRecording publishes the file path to the shared returnPath and sets recordSuccess
 * only after the recorder has started, which is what Index's poll waits for. Any failure during
 * setup, an explicit stop, or destruction resets the shared flags and releases the recorder.
 */
package uts.sdk.modules.jhRecord

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

class SoundRecordService : Service() {

	/**
	 * Blocks a second start while a recorder is live; only stopRecording clears it.
	 */
	private var isRecording = false

	private var mediaRecorder: MediaRecorder? = null
	private var outputFile = ""

	override fun onBind(intent: Intent): IBinder? {
		return null
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		console.log("SoundRecordService onStartCommand")
		if (intent?.action == "STOP_RECORDING") {
			closeService()
			console.log("SoundRecordService STOP")
			return Service.START_NOT_STICKY
		} else if (!isRecording) {
			startRecording()
			console.log("SoundRecordService START")
		} else {
			console.log("录音正在进行中，请勿重复启动")
			return Service.START_STICKY
		}
		return Service.START_STICKY
	}

	private fun startRecording() {
		try {
			showForegroundNotification()
			// If setup fails, the catch path resets this through closeService.
			isRecording = true

			// 准备文件路径
			val fileStoreDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC)
			if (fileStoreDir != null) {
				if (!fileStoreDir.exists()) {
					fileStoreDir.mkdirs()
				}
			}
			// Example name: sound_record_1700000000000.aac, using the current epoch milliseconds.
			outputFile =
				fileStoreDir?.absolutePath + "/sound_record_" + System.currentTimeMillis() + ".aac"
			returnPath = outputFile

			// 初始化 MediaRecorder
			mediaRecorder = MediaRecorder()
			mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
			mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
			mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
			mediaRecorder?.setOutputFile(outputFile)
			mediaRecorder?.prepare()
			mediaRecorder?.start()
			console.log("SoundRecordService START 2")
			// This is set last, so the poll in Index only sees true once start has returned
			// without throwing.
			recordSuccess = true
		} catch (e: Throwable) {
			// This clears the shared flags, so Index's poll never sees success and reports 0 after
			// its timeout.
			closeService()
			console.error("录音失败: " + e.message)
		}
	}

	private fun closeService() {
		stopRecording()
		stopForeground(true)
		stopSelf()
	}

	private fun stopRecording() {
		// The shared state is cleared first, so it is reset even if stop throws.
		returnPath = ""
		recordSuccess = false
		isRecording = false
		try {
			// stop() can throw if little or no audio was captured; the error is only logged and
			// the recorder is still released.
			mediaRecorder?.stop()
		} catch (e: Throwable) {
			console.error("stopRecording error: " + e.message)
		} finally {
			mediaRecorder?.release()
		}
		// Nulling the recorder makes a later call, such as onDestroy after closeService, skip stop
		// and release.
		mediaRecorder = null
	}

	private fun showForegroundNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 创建通知渠道
			val channel = NotificationChannel(
				"recording_channel",
				"录音服务",
				NotificationManager.IMPORTANCE_DEFAULT
			)
			val notificationManager: NotificationManager =
				UTSAndroid.appContext!!.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.createNotificationChannel(channel)
		}

		// Tapping the notification opens the activity class of the current top page;
		// FLAG_IMMUTABLE is required on Android 12 and later.
		val intent = Intent(this, UTSAndroid.topPageActivity!!.javaClass)
		val pendingIntent = PendingIntent.getActivity(
			this,
			0,
			intent,
			PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)

		val notification: Notification = NotificationCompat.Builder(this, "recording_channel")
			.setPriority(NotificationCompat.PRIORITY_HIGH) // 提高优先级
			.setContentTitle("后台录音中")
			.setContentText("正在持续录音...")
			.setCategory(Notification.CATEGORY_SERVICE) // 服务类通知
			// 通知显示的时间
			.setWhen(System.currentTimeMillis())
			.setContentIntent(pendingIntent)
			.build()

		console.log("SoundRecordService notification")
		// Meets the requirement that a service started with startForegroundService call
		// startForeground soon after.
		startForeground(1, notification)
	}

	override fun onDestroy() {
		stopRecording()
		super.onDestroy()
	}
}
