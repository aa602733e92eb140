/*
 * Exposes Spring beans as top-level properties; each getter looks its bean up by name in
 * ServiceLocator on every access and casts it, failing with ClassCastException if the bean has
 * another type.
 */
package jetbrains.youtrack.ring.client

import java.util.concurrent.atomic.AtomicReference
import jetbrains.springframework.configuration.runtime.ServiceLocator

val hubClientFactory: HubClientFactory
    get() = ServiceLocator.getBean("hubClientFactory") as HubClientFactory

val ringApiFactory: HubRemoteApiFactory
    get() = ServiceLocator.getBean("remoteApiFactory") as HubRemoteApiFactory

val ringApi: HubRemoteApiFactory.Api
    get() = ServiceLocator.getBean("ringApi") as HubRemoteApiFactory.Api

val hubApiStatus: AtomicReference<RemoteApiStatus>
    get() = ServiceLocator.getBean("hubApiStatus") as AtomicReference<RemoteApiStatus>

val hubClient: AuthClientWrapper
    get() = ServiceLocator.getBean("hubClient") as AuthClientWrapper
