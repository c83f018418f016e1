package app.cache.model

import android.graphics.Bitmap

/**
 * Cached bitmap with its string extras.
 */
data class CacheValue(
    val bitmap: Bitmap,
    val extras: Map<String, String>
) {
    /**
     * The bitmap is printed by its own toString, not by its pixels.
     */
    override fun toString(): String = "Value(bitmap=$bitmap, extras=$extras)"
}
