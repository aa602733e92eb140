// Stand-in for the host application's start: the host's part for the module (Hub, configuration, Spring, lifecycle) and no more.
package jetbrains.charisma.main

import jetbrains.charisma.persistent.UserActionJob
import jetbrains.jetpass.standin.HubStandInServer
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.persistence.XdExportLog
import jetbrains.youtrack.ring.persistence.XdExportMessage
import jetbrains.youtrack.ring.persistence.XdMessageSeverity
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings
import jetbrains.youtrack.ring.persistence.XdRingSettings
import jetbrains.youtrack.ring.persistence.quickfix.XdGroupMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdHubMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdOrganizationMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdProjectMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdResourceLocationQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdRoleMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdUnknownResourceQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdUserMappingQuickFix
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner
import kotlinx.dnq.XdModel
import mu.KotlinLogging
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.util.UUID
import java.util.concurrent.CountDownLatch

/** The module running in a host: the Spring context, and the Hub stand-in server when the host started one. */
class ExampleHost(val context: AnnotationConfigApplicationContext, val hub: HubStandInServer?) : AutoCloseable {
    override fun close() {
        HostApplication.stop(context)
        context.close()
        hub?.stop()
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        /** Starts the Hub stand-in server on 127.0.0.1 unless [hubUrl] is given, then the module as the host does. */
        fun start(hubUrl: String? = null): ExampleHost {
            val hub = if (hubUrl == null) HubStandInServer(0).start() else null
            System.setProperty("jetbrains.youtrack.ring.enabled", "true")
            System.setProperty("jetbrains.youtrack.ring.url", hubUrl ?: hub!!.url)
            System.setProperty(XdRingSettings.RING_SERVICE_ID, System.getProperty(XdRingSettings.RING_SERVICE_ID, UUID.randomUUID().toString()))
            System.setProperty(XdRingSettings.RING_SERVICE_SECRET, System.getProperty(XdRingSettings.RING_SERVICE_SECRET, UUID.randomUUID().toString()))
            System.setProperty("jetbrains.youtrack.baseUrl", System.getProperty("jetbrains.youtrack.baseUrl", "http://127.0.0.1:8080"))
            logger.info("Hub: ${System.getProperty("jetbrains.youtrack.ring.url")}")

            HostApplication.registerEntityTypes()
            XdModel.register(XdRingSettings, XdRingBundleSettings, XdExportLog, XdExportMessage, XdMessageSeverity,
                XdHubMappingQuickFix, XdGroupMappingQuickFix, XdOrganizationMappingQuickFix, XdProjectMappingQuickFix,
                XdResourceLocationQuickFix, XdRoleMappingQuickFix, XdUnknownResourceQuickFix, XdUserMappingQuickFix)
            HostApplication.createInitialData()
            val context = AnnotationConfigApplicationContext()
            context.register(HostConfiguration::class.java)
            context.scan("jetbrains.youtrack.ring")
            context.refresh()
            HostApplication.start(context)
            // the remote API init job (submitted at SPRING_INITIALIZED) ends before the integration starts
            CountDownLatch(1).also { done ->
                hubIntegrationJobRunner.submitJob(object : UserActionJob("Host start") { override fun executeAction() = done.countDown() })
            }.await()
            ringConfig.initHubIntegration()
            HostApplication.startScheduling(context)
            return ExampleHost(context, hub)
        }

        /** Arguments: an optional Hub URL. Runs until stopped (Ctrl+C). */
        @JvmStatic
        fun main(args: Array<String>) {
            val host = start(args.firstOrNull())
            Runtime.getRuntime().addShutdownHook(Thread { host.close() })
            logger.info("Started; press Ctrl+C to stop")
            Thread.currentThread().join()
        }
    }
}
