package fennevio.apps.undelete.util

import android.app.Service
import android.content.Intent
import android.os.IBinder
import tiny.lib.misc.events.EventBus

/**
 * Carries the scan notification's actions to the scan: started with ACTION_PAUSE or
 * ACTION_RESUME, it posts that action on the event bus, which ScanActivity hears.
 */
class UndeleteService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == ACTION_PAUSE || action == ACTION_RESUME) EventBus.post(action)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_PAUSE = "fennevio.apps.undelete.action.PAUSE"
        const val ACTION_RESUME = "fennevio.apps.undelete.action.RESUME"
    }
}
