// Stand-in for the persistence library's background job.
package jetbrains.exodus.core.execution

abstract class Job {
    abstract fun execute()
}
