// Stand-in for the host's Spring configuration: the host beans the module looks up by name, the service locator hook, and
// the JMX export of the annotated beans.
package jetbrains.charisma.main

import jetbrains.charisma.installation.LocalizationService
import jetbrains.charisma.persistent.EventIssueListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.HubProjectTeamListener
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.security.SecurityCacheContainer
import jetbrains.youtrack.security.YouTrackSecurityImpl
import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableMBeanExport
import org.springframework.context.annotation.Import
import org.springframework.context.annotation.Scope

@Configuration(proxyBeanMethods = false)
@EnableMBeanExport
@Import(HostConfiguration.ServiceLocatorInstaller::class)
class HostConfiguration {
    /** Hands the bean factory to ServiceLocator before any singleton is created. */
    class ServiceLocatorInstaller : BeanFactoryPostProcessor {
        override fun postProcessBeanFactory(beanFactory: ConfigurableListableBeanFactory) = ServiceLocator.setBeanFactory(beanFactory)
    }

    @Bean("youtrackSecurityInternal")
    fun youtrackSecurityInternal() = YouTrackSecurityImpl()

    @Bean("teamToAssigneeListener")
    fun teamToAssigneeListener(): HubProjectTeamListener = object : HubProjectTeamListener {}

    @Bean("eventIssueListener")
    fun eventIssueListener() = EventIssueListener()

    @Bean("securityCacheContainer")
    fun securityCacheContainer() = SecurityCacheContainer()

    @Bean("localizationService")
    fun localizationService() = LocalizationService()

    /** The Jira integration settings entity, read in the caller's transaction. */
    @Bean("jiraIntegrationSettings")
    @Scope("prototype")
    fun jiraIntegrationSettings(): Entity = transactional { XdJiraIntegrationSettings.get().entity }
}
