/*
 * Base for handler nodes attached to a JobSupport. job must be assigned before dispose or toString
 * is called, and dispose removes the node from that job.
 */
package coroutines.core

abstract class JobBoundContinuation : CompletionHandlerBase(), DisposableHandle, Incomplete {

    lateinit var job: JobSupport

    override val isActive: Boolean get() = true

    override val list: NodeList? get() = null

    override fun dispose() {
        job.removeNode(this)
    }

    override fun toString(): String = "${classSimpleName(this)}@${hexAddress(this)}[job@${hexAddress(job)}]"
}
