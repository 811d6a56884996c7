/*
 * Runs the app as it would start on a device, under Robolectric: it builds MainActivity, starts
 * the service the activity requested, and pumps the main looper every 100 ms for the number of
 * seconds in the seconds property, before destroying the service.
 */
package ag.coin

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start (README): MainActivity launched, then the service it started, for -Dseconds (0: until stopped). */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(NexusApiService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        val seconds = System.getProperty("seconds", "0").toLong()
        // With 0, Long.MAX_VALUE keeps the loop going until the process is stopped.
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        service.destroy()
    }
}
