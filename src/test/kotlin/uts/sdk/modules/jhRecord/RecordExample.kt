// The start: the host's part (see Host), then both jobs as a page calls them, printing what the page
// gets back. Run with: mvn -B test -Dtest=RecordExample
package uts.sdk.modules.jhRecord

import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordExample {
	@Test
	fun run() {
		val host = Host()
		val page = object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? = println("page got: " + args[0])
		}
		// The first start answers 1 once the delivered intent has started recording.
		startRecordingByJs(page)
		host.run()
		// While recording, a second start answers 2 without sending an intent.
		startRecordingByJs(page)
		host.run()
		// Stop answers with the recorded file's path.
		stopRecordingByJs(page)
		host.run()
	}
}
