// Stand-in for the host's creation of external-service users (called by ExternalServiceUserImpl).
package jetbrains.charisma.persistence.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdExternalServiceUser

/** Creates the user of a Hub service in the current transaction. */
fun newExternalServiceUser(serviceId: String, homeUrl: String?): Entity = XdExternalServiceUser.new {
    login = "service-$serviceId"
    fullName = "Service $serviceId"
    isService = true
    this.serviceId = serviceId
    this.homeUrl = homeUrl
}.entity
