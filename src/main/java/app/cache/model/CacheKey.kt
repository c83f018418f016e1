/*
 * Writes a cache key string and its string-to-string extras to a Parcel and reads them back in the
 * same order: the key, the entry count, then alternating key and value strings. CREATOR rebuilds
 * instances through the Parcel constructor, and any null string read back becomes an empty string.
 */
package app.cache.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Cache key with its string extras.
 */
data class CacheKey(
    val key: String,
    val extras: Map<String, String>
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        mutableMapOf<String, String>().apply {
            // The count tells how many key/value pairs follow, and a repeated key keeps its later
            // value.
            val size = parcel.readInt()
            for (i in 0 until size) {
                val k = parcel.readString() ?: ""
                val v = parcel.readString() ?: ""
                put(k, v)
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeInt(extras.size)
        extras.forEach { (k, v) ->
            parcel.writeString(k)
            parcel.writeString(v)
        }
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "Key(key=$key, extras=$extras)"

    companion object CREATOR : Parcelable.Creator<CacheKey> {
        override fun createFromParcel(parcel: Parcel): CacheKey = CacheKey(parcel)
        override fun newArray(size: Int): Array<CacheKey?> = arrayOfNulls(size)
    }
}
