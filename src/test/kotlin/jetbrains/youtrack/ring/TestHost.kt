package jetbrains.youtrack.ring

import jetbrains.charisma.main.ExampleHost
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.ring.client.hubClient
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * The module started once per test run as the host starts it (ExampleHost), against the Hub stand-in server on a
 * free port. Test data should use unique names: every test class shares this host.
 */
object TestHost {
    /**
     * Lazy, so the first access from any test starts the host once. The shutdown hook closes it
     * when the JVM exits.
     */
    val host: ExampleHost by lazy {
        ExampleHost.start().also { started -> Runtime.getRuntime().addShutdownHook(Thread { started.close() }) }
    }

    val hubUrl: String get() = host.hub!!.url

    /** Changes made through this client come from no service, so the module's Hub listeners take them. */
    val hubSide: BaseAccountsClient get() = host.let { hubClient.anonymousAccountsClient }

    /**
     * host.let makes sure the host is started before the transaction opens.
     */
    fun <T> tx(block: () -> T): T = host.let { transactional { block() } }

    /** One Hub event sync as the scheduler runs it (in a transaction): pull events, run the queued handlers. */
    fun syncHub() = tx { (ServiceLocator.getBean("remoteApiSyncService") as RemoteApiSyncService).execute() }

    /** Waits (up to [timeoutMs]) until [condition] holds, syncing Hub events between tries. */
    fun awaitSynced(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not reached in $timeoutMs ms" }
            // Syncs between checks, so the wait does not depend on the scheduler's timing.
            syncHub()
            Thread.sleep(100)
        }
    }

    /** The log lines (as the host's logging configuration writes them to standard error) while [block] runs. */
    fun captureLog(block: () -> Unit): List<String> {
        val out = ByteArrayOutputStream()
        val err = System.err
        // Autoflush, so each line reaches the buffer as it is written. The original stream is
        // restored even if block throws.
        System.setErr(PrintStream(out, true))
        try {
            block()
        } finally {
            System.setErr(err)
        }
        return out.toString().lines()
    }
}
