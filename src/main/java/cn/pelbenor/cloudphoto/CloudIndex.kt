/*
 * Splits the given entries into active and suppressed groups, each with a fingerprint-to-id map
 * and an id set, all filled once at construction.
 */
package cn.pelbenor.cloudphoto

import java.util.concurrent.ConcurrentHashMap

class CloudIndex(entries: List<CloudEntry>) {
    val active = ConcurrentHashMap<String, String>()
    val suppressed = HashMap<String, String>()
    val activeIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    val suppressedIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    init {
        for (entry in entries) {
            if (entry.suppressed) {
                // putIfAbsent keeps the first id for a repeated fingerprint, though later
                // duplicates' ids still join the id set.
                suppressed.putIfAbsent(entry.fingerprint, entry.id)
                suppressedIds.add(entry.id)
            } else {
                active.putIfAbsent(entry.fingerprint, entry.id)
                activeIds.add(entry.id)
            }
        }
    }
}
