// Stand-in for the host's external-service user factory.
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;

public final class ExternalServiceUserImpl {
    private ExternalServiceUserImpl() {
    }

    public static Entity constructor(String serviceId, String homeUrl) {
        return ExternalServiceUsersKt.newExternalServiceUser(serviceId, homeUrl);
    }
}
