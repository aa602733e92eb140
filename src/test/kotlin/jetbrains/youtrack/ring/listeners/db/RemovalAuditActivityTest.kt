package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.TestHost.tx
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.MDC
import org.slf4j.helpers.BasicMDCAdapter

class RemovalAuditActivityTest {

    @Test
    fun `a replicated removal is audited as removed`() {
        val group = tx { XdUserGroup.new("Audited ${System.nanoTime()}") }
        // the test log binding keeps no MDC: record the audit activities the module puts there
        val activities = mutableListOf<String?>()
        val adapter = MDC::class.java.getDeclaredField("mdcAdapter").apply { isAccessible = true }
        val old = adapter.get(null)
        adapter.set(null, object : BasicMDCAdapter() {
            override fun put(key: String, value: String?) = super.put(key, value).also { activities += value }
        })
        try {
            tx { group.delete() }
        } finally {
            adapter.set(null, old)
        }
        assertTrue("Entity listener: UserGroup removed" in activities, activities.toString())
    }
}
