package com.garriria.clipper.push

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garriria.clipper.sync.SettingsSyncManager

/**
 * FCM receiver for the push nudge: a `sync_now` data message requests an immediate settings
 * sync; a token rotation is cached and also requests an immediate sync. Any other action is
 * logged and ignored.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d(TAG, "FCM token rotated")
        // The token is persisted before the sync request, even though nothing here reads it back.
        PushTokenStore(this).save(token)
        SettingsSyncManager.requestImmediateSync()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A message without the action key gives null here and falls through to the ignore branch.
        when (message.data[KEY_ACTION]) {
            ACTION_SYNC_NOW -> {
                Log.d(TAG, "Push nudge: sync now")
                SettingsSyncManager.requestImmediateSync()
            }
            else -> Log.d(TAG, "Ignoring unknown push action: ${message.data[KEY_ACTION]}")
        }
    }

    companion object {
        private const val TAG = "PushMessagingService"
        private const val KEY_ACTION = "action"
        private const val ACTION_SYNC_NOW = "sync_now"

        /**
         * Caches the device's current FCM token. No-op until FirebaseApp has been initialized;
         * a failed fetch is only logged.
         */
        fun cacheCurrentToken(context: Context) {
            // FirebaseMessaging.getInstance() throws when no default FirebaseApp exists, so bail
            // out first.
            if (FirebaseApp.getApps(context).isEmpty()) return
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { PushTokenStore(context).save(it) }
                .addOnFailureListener { Log.w(TAG, "FCM token fetch failed", it) }
        }
    }
}
