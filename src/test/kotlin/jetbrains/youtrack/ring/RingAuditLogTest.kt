package jetbrains.youtrack.ring

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.TestHost.tx
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.slf4j.MDC
import org.slf4j.helpers.BasicMDCAdapter
import java.io.PrintStream

class RingAuditLogTest {
    private val key = "ring.audit.activity"

    @Test
    fun `audit lines carry the nested activity`() {
        TestHost.host
        // slf4j-simple keeps no MDC: a working adapter for this test, and each log line recorded with the activity
        val adapter = MDC::class.java.getDeclaredField("mdcAdapter").apply { isAccessible = true }
        val nop = adapter.get(null)
        val err = System.err
        val lines = java.util.Collections.synchronizedList(mutableListOf<Pair<String, String?>>())
        adapter.set(null, BasicMDCAdapter())
        System.setErr(object : PrintStream(err, true) {
            override fun println(x: String?) {
                lines += (x ?: "") to MDC.get(key)
                super.println(x)
            }
        })
        try {
            val n = System.nanoTime()
            ringAuditLog.withActivity("Test $n") {
                ringAuditLog.log("Audited $n")
                tx { XdUserGroup.new("Audited $n") }
                assertThrows<IllegalStateException> { ringAuditLog.withActivity("Failing") { error("fails") } }
                assertEquals("Test $n", MDC.get(key))
            }
            assertNull(MDC.get(key))
            assertTrue(lines.any { (line, activity) -> line.endsWith("INFO jetbrains.youtrack.ring.audit - Audited $n") && activity == "Test $n" })
            // the entity listener's export to Hub is audited under its own activity within ours
            assertTrue(lines.any { (line, activity) -> line.contains("INFO jetbrains.youtrack.ring.audit - POST ") &&
                    line.contains("/usergroups") && activity == "Entity listener: UserGroup created | Test $n" }, lines.toString())
        } finally {
            System.setErr(err)
            adapter.set(null, nop)
        }
    }
}
