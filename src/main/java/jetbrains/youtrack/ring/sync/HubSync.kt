/*
 * Runs a block while the current thread is muted for Hub notifications, the rule engine, system
 * apply events and the issue event listener.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.maintenance.eventIssueListener

inline fun <R> muteEverything(block: () -> R): R {
  return try {
    HubReplicatingMarker.suspendRingNotificationsForThread()
    ruleEngine.addIgnoreThread()
    systemApplyEventMarker.add()
    eventIssueListener.addIgnoreThread()
    block()
  } finally {
    HubReplicatingMarker.resumeRingNotificationsForThread()
    ruleEngine.removeIgnoreThread()
    systemApplyEventMarker.remove()
    eventIssueListener.removeIgnoreThread()
  }
}
