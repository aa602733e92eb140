package jetbrains.youtrack.ring.rest

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.ring.maintenance.HubIntegrationUserActionJob

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

// Holds every HubIntegrationUserActionJob bean injected by Spring.
@Service("hubJobsContainer")
@LocalScoped
class HubJobsContainer @Autowired constructor(val jobs: List<HubIntegrationUserActionJob>)
