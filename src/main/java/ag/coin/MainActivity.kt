/*
 * Starts the app's foreground service as soon as the activity is created, and holds settings and
 * state that other classes read and write through the activity instance.
 */
package ag.coin

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

class MainActivity : Activity() {
    val FCM_SERVER_URL: String by lazy { getString(R.string.fcm_server_url) }
    val FCM_API_KEY: String by lazy { getString(R.string.fcm_api_key) }
    val securePrefs: SharedPreferences by lazy { getSharedPreferences("secure_prefs", MODE_PRIVATE) }
    /**
     * Stays at -1 until a download id is stored here.
     */
    var downloadId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startForegroundService(Intent(this, NexusApiService::class.java))
    }
}
