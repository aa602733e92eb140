package jetbrains.youtrack.ring

/**
 * Root-level API that marks threads where YouTrack -> Hub synchronization takes place. It suspends
 * event publication to Ring for the marked thread.
 */
object HubReplicatingMarker {

    /**
     * The flag is per thread and starts false, so suspending it on one thread never affects
     * others; a pooled thread keeps it until resumed.
     */
    private val notificationsSuspended: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    fun suspendRingNotificationsForThread() =
        notificationsSuspended.set(true)

    fun areRingNotificationsForThreadSuspended(): Boolean =
        notificationsSuspended.get()

    fun resumeRingNotificationsForThread() =
        notificationsSuspended.set(false)
}
