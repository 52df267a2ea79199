/*
 * Holds one upload's account, media identifiers, file details, thumbnail bytes, byte progress,
 * state and error text.
 */
package cn.pelbenor.cloudphoto

data class PendingUpload(val account: String, val mediaId: Long, val signature: String, val cloudId: String, val name: String, val path: String, val metadata: String, val thumbnail: ByteArray, val originalSize: Long, val thumbnailSize: Long, val doneBytes: Long, val state: String, val error: String)
