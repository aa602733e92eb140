/*
 * Registers, as a Spring component, the list of Hub-context refactorings to run.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.refactoring.RingContextRefactoringList
import org.springframework.stereotype.Component
import javax.annotation.PostConstruct

@Component
class RingContextRefactoringListImpl : RingContextRefactoringList() {
    @PostConstruct
    fun init() {
        // Built in @PostConstruct, after Spring has created the bean, and given new instances of
        // each refactoring in this order.
        refactorings = listOf(
                RefactoringAddCreateWorkItemPermission(),
                RefactoringAddReportPermissions(),
                RefactoringGrantArticlesPermissions(),
                RefactoringRemoveProfilePermissions(),
                RefactoringGrantSilentApplyPermission()
        )
    }
}
