/*
 * Holds photo ids chosen for local deletion with their creation time.
 */
package cn.pelbenor.cloudphoto

data class LocalDeleteIntent(val ids: List<String>, val createdAt: Long)
