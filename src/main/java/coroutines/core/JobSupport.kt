package coroutines.core

import java.util.concurrent.CopyOnWriteArraySet

typealias DisposableHandle = kotlinx.coroutines.DisposableHandle

abstract class CompletionHandlerBase

/**
 * A job state that is not final yet.
 */
interface Incomplete {
    val isActive: Boolean
    val list: NodeList?
}

/**
 * The completion nodes registered on a job.
 */
class NodeList : CopyOnWriteArraySet<JobBoundContinuation>()

open class JobSupport {
    /**
     * Copy-on-write set: it holds no duplicates, and iteration sees a snapshot, so removeNode
     * during iteration is allowed.
     */
    val nodes = NodeList()

    fun removeNode(node: JobBoundContinuation) {
        nodes.remove(node)
    }
}

fun classSimpleName(x: Any): String = x::class.java.simpleName

/**
 * This is an identity hash, not a memory address, and two objects may share it.
 */
fun hexAddress(x: Any): String = Integer.toHexString(System.identityHashCode(x))
