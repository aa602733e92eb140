package jetbrains.youtrack.ring.export

import org.springframework.stereotype.Component

/**
 * Registered under the name sync/Beans.kt looks up; it has no members yet.
 */
@Component("incrementalExporter")
class IncrementalExporter
