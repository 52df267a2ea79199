/*
 * Holds one cloud item's fingerprint, id and suppressed flag.
 */
package cn.pelbenor.cloudphoto

data class CloudEntry(
    val fingerprint: String,
    val id: String,
    val suppressed: Boolean,
)
