package com.garriria.clipper.livestream

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.garriria.clipper.sync.LivestreamOverride
import com.garriria.clipper.sync.SettingsSyncManager
import org.json.JSONObject

/**
 * Dev hook: sets or clears the sync-response livestream override from a broadcast.
 *
 * The `directive` extra carries the same JSON a sync response holds under
 * `livestream`, unwrapped
 * (`{"protocol":"srt","url":"srt://host:port?passphrase=..","video":{...}}`).
 * An empty or missing directive clears the override and lets the server's answer
 * apply; `none` or `null` sets an explicit "not authorized".
 */
class LivestreamDebugReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Trimmed first, so an all-whitespace extra counts as empty and clears the override.
        val raw = intent.getStringExtra(EXTRA_DIRECTIVE)?.trim()
        if (raw.isNullOrEmpty()) {
            LivestreamOverride.clear()
            Log.i(TAG, "override cleared; the server's answer applies again")
        } else if (raw.equals("none", ignoreCase = true) || raw.equals("null", ignoreCase = true)) {
            LivestreamOverride.set(null)
            Log.i(TAG, "override set to NOT authorized")
        } else {
            // Malformed JSON throws, and a grant that is not usable parses to null; both end in
            // the same warning.
            val directive = try {
                LivestreamDirective.parse(JSONObject(raw))
            } catch (e: Exception) {
                null
            }
            if (directive == null) {
                Log.w(TAG, "could not parse a directive from: $raw")
                // Returning here leaves the current override as it was and skips the immediate
                // sync.
                return
            }
            LivestreamOverride.set(directive)
            Log.i(
                TAG,
                "override set to ${directive.url} " +
                    "(${directive.width}x${directive.height}@${directive.fps}, " +
                    "${directive.bitrateBps / 1_000_000.0} Mbps)"
            )
        }
        // Sync now instead of waiting for the next sync tick.
        SettingsSyncManager.requestImmediateSync()
    }

    private companion object {
        const val TAG = "LivestreamDebug"

        /** String extra carrying the unwrapped livestream directive JSON. */
        const val EXTRA_DIRECTIVE = "directive"
    }
}
