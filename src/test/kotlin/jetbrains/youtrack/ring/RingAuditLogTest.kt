/*
 * Checks that audit lines name the activities they run under. Lines inside withActivity carry its
 * name. A failing nested activity rethrows without disturbing the outer one. Lines after the outer
 * activity carry none. An entity listener's export nests its own activity in front of the test's.
 */
package jetbrains.youtrack.ring

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.TestHost.captureLog
import jetbrains.youtrack.ring.TestHost.tx
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RingAuditLogTest {

    @Test
    fun `audit lines carry the nested activity`() {
        TestHost.host
        // The nanoTime suffix keeps these messages unique, since every test class shares one host
        // and its log.
        val n = System.nanoTime()
        val lines = captureLog {
            ringAuditLog.withActivity("Test $n") {
                ringAuditLog.log("Audited $n")
                tx { XdUserGroup.new("Audited $n") }
                assertThrows<IllegalStateException> { ringAuditLog.withActivity("Failing") { error("fails") } }
                ringAuditLog.log("Still $n")
            }
            ringAuditLog.log("After $n")
        }.map { it.substringAfter("] ") }
        val audit = "INFO jetbrains.youtrack.ring.audit"
        assertTrue(lines.containsAll(listOf("$audit [Test $n] - Audited $n", "$audit [Test $n] - Still $n", "$audit - After $n")), lines.toString())
        // the entity listener's export to Hub is audited under its own activity within ours
        assertTrue(lines.any { it.startsWith("$audit [Entity listener: UserGroup created | Test $n] - POST ") && "/usergroups" in it }, lines.toString())
    }
}
