/*
 * Keeps a merge marker per entity in mergeMarkers, keyed by the entity. MergeIterable writes the
 * markers, and the checks compare them with "MERGE" or "DELETE".
 */
package jetbrains.youtrack.ring.sync

import jetbrains.youtrack.ring.mergeMarkers
import kotlinx.dnq.XdEntity

fun XdEntity.setMergeMarker(type: String) {
    mergeMarkers.put(this, type)
}

fun XdEntity.getMergeMarker(): String? = mergeMarkers[this]

/**
 * An entity with no marker answers false to both checks below.
 */
fun XdEntity.clearMergeMarker() {
    mergeMarkers.remove(this)
}

fun XdEntity.shouldBeMerged() = "MERGE" == mergeMarkers[this]

fun XdEntity.shouldBeDeleted() = "DELETE" == mergeMarkers[this]
