package unnamed

import android.content.Context

/** Downloads the app's update: TaskRunner type 5 runs it. */
class UpdateDownloader(val context: Context)
