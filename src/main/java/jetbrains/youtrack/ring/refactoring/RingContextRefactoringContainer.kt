/*
 * Groups the Hub-context refactorings under one named container, with its lists supplied by
 * Spring.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.refactoring.RefactoringContainer
import jetbrains.youtrack.refactoring.RingContextRefactoringList
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("ringContextRefactoringContainer")
open class RingContextRefactoringContainer : RefactoringContainer {
    override val name: String = "Hub context aware refactorings"

    /**
     * Spring fills this with every RingContextRefactoringList bean, such as
     * RingContextRefactoringListImpl.
     */
    @Autowired lateinit var refactoringLists: List<RingContextRefactoringList>
}
