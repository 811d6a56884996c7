package unnamed

import android.content.Context
import com.google.android.gms.tasks.TaskCompletionSource

/** Downloads the app's update: TaskRunner type 5 runs it. */
class UpdateDownloader(val context: Context)

typealias CompletionSource = TaskCompletionSource<Void>
