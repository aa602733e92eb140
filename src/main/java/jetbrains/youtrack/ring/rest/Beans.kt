/*
 * Looks up two Spring beans by name through ServiceLocator on every access and casts each one to
 * its type, so a missing or mistyped bean fails at the point of use.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.ring.maintenance.HubIntegrationJobRunner
import jetbrains.youtrack.ring.sync.RedirectUriRegistry

val hubIntegrationJobRunner: HubIntegrationJobRunner
    get() = ServiceLocator.getBean("hubIntegrationJobRunner") as HubIntegrationJobRunner

val redirectUriRegistry: RedirectUriRegistry
    get() = ServiceLocator.getBean("redirectUriRegistry") as RedirectUriRegistry
