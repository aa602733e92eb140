/*
 * Gives access to the Spring bean named ringContextRefactoringContainer, fetched from the service
 * locator each time the property is read.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.springframework.configuration.runtime.ServiceLocator

val ringContextRefactoringContainer : RingContextRefactoringContainer get() = ServiceLocator.getBean("ringContextRefactoringContainer") as RingContextRefactoringContainer
