// Stand-in for Firebase Messaging's EnhancedIntentService, which is not served: a service that handles
// each intent it is given and then completes the task source of that intent.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.TaskCompletionSource

abstract class EnhancedIntentService : Service() {
    abstract fun handleIntent(intent: Intent)

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @JvmStatic
        fun a(service: EnhancedIntentService, intent: Intent, source: TaskCompletionSource<Void>) {
            try {
                service.handleIntent(intent)
            } finally {
                source.setResult(null)
            }
        }
    }
}
