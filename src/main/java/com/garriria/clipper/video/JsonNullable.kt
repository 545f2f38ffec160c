/*
 * Nullable readers for JSONObject: each returns null when the key is absent or holds JSON null,
 * and otherwise the opt* value.
 */
package com.garriria.clipper.video

import org.json.JSONObject

internal fun JSONObject.optNullableString(name: String): String? {
    return if (!has(name) || isNull(name)) {
        null
    } else {
        // A non-string value is returned in its string form.
        optString(name)
    }
}

internal fun JSONObject.optNullableInt(name: String): Int? {
    return if (!has(name) || isNull(name)) {
        null
    } else {
        optInt(name)
    }
}

internal fun JSONObject.optNullableDouble(name: String): Double? {
    return if (!has(name) || isNull(name)) {
        null
    } else {
        optDouble(name)
    }
}
