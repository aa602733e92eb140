package jetbrains.youtrack.ring

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import jetbrains.exodus.database.TransientEntity
import jetbrains.jetpass.dao.api.permissionCache.StringInterner
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.query.asSequence

import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope

/**
 * Beans the module looks up by name that no class of its own registers.
 */
@Configuration(proxyBeanMethods = false)
class RingBeansConfiguration {
    /**
     * A ConcurrentHashMap, so threads can read and write markers without outside locking. Keys may
     * be of any type.
     */
    @Bean
    fun mergeMarkers() = ConcurrentHashMap<Any, String>()

    /**
     * This counter and the three below start at zero with each context. Every bean that injects
     * one by name shares that instance.
     */
    @Bean
    fun receivedHubEventsCounter() = AtomicInteger(0)

    @Bean
    fun processedHubEventsCounter() = AtomicInteger(0)

    @Bean
    fun failedHubEventsCounter() = AtomicInteger(0)

    @Bean
    fun ignoredHubEventsCounter() = AtomicInteger(0)

    /**
     * One interner shared by every rebuild of the custom field permission cache.
     */
    @Bean
    fun customFieldPermissionCacheInterner() = StringInterner()

    /**
     * The system user Hub events are applied as; looked up on every access, so the entity belongs
     * to the caller's transaction.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    fun hubEventSyncUser() = XdUser.all().asSequence().first { it.isSystem }.entity as TransientEntity
}
