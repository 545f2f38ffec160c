package com.garriria.clipper.sync

import com.garriria.clipper.livestream.LivestreamDirective

/**
 * In-memory directive override that supersedes whatever the server returns. Lives in
 * memory (not disk) so it survives only the current process — once the app is
 * closed/restarted the override is gone and the server's directive is used again.
 *
 * The override has no expiry timer; clearing it requires an explicit call to
 * [LivestreamOverride.clear].
 */
object LivestreamOverride {
    /**
     * Holds the active override. Null = no override (server's directive is used).
     */
    @Volatile private var holder: Holder? = null

    /** Set an override. */
    fun set(directive: LivestreamDirective?) {
        // A Holder is stored even for a null directive, so isActive() is true after set(null).
        holder = Holder(directive)
    }

    /** Clear the override — server's directive is used again. */
    fun clear() {
        holder = null
    }

    fun isActive(): Boolean = holder != null

    /**
     * Returns the override-aware directive to render in the UI: the override's
     * directive if one is set, otherwise [fromServer].
     */
    fun resolve(fromServer: LivestreamDirective?): LivestreamDirective? {
        // Reads the volatile field once so the null check and the use see the same holder.
        val h = holder
        return if (h != null) h.directive else fromServer
    }

    private class Holder(val directive: LivestreamDirective?)
}
