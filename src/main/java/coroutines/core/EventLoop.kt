package coroutines.core

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.Continuation

/**
 * Per-thread loop for unconfined resumes: while one runs, further tasks are queued and drained
 * after it instead of nesting.
 */
internal class EventLoop {
    /**
     * Unconfined uses are counted in the high 32 bits and others in the low bits. For example, one
     * unconfined user and two others give 2^32 + 2.
     */
    private var useCount = 0L
    private val unconfinedQueue = ArrayDeque<DispatchedTask<*>>()

    private fun delta(unconfined: Boolean) = if (unconfined) 1L shl 32 else 1L

    fun incrementUseCount(unconfined: Boolean) {
        useCount += delta(unconfined)
    }

    fun decrementUseCount(unconfined: Boolean) {
        useCount -= delta(unconfined)
    }

    /**
     * True while at least one unconfined use is registered, whatever the low count is.
     */
    fun isUnconfinedLoopActive(): Boolean = useCount >= delta(true)

    fun dispatchUnconfined(task: DispatchedTask<*>) {
        unconfinedQueue.addLast(task)
    }

    fun processUnconfinedEvent(): Boolean {
        // Tasks run first in, first out. An empty queue returns false so a drain loop stops.
        val task = unconfinedQueue.removeFirstOrNull() ?: return false
        task.run()
        return true
    }
}

internal object ThreadLocalEventLoop {
    /**
     * Each thread gets its own loop on first access, so the unsynchronised queue and count stay
     * per thread.
     */
    private val loops = ThreadLocal.withInitial { EventLoop() }

    val eventLoop: EventLoop get() = loops.get()
}

/**
 * Runs block with the thread context elements of the continuation's context installed, and
 * restores the thread's previous values afterwards. countOrElement is not needed here: the
 * elements are read from the context.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal inline fun <T> withContinuationContext(continuation: Continuation<*>, countOrElement: Any?, block: () -> T): T {
    val context = continuation.context
    val elements = context.fold(ArrayList<ThreadContextElement<Any?>>()) { list, element ->
        if (element is ThreadContextElement<*>) list.add(element as ThreadContextElement<Any?>)
        list
    }
    // All elements are updated before block and restored in reverse order afterwards, so they
    // unwind like a stack.
    val states = elements.map { it.updateThreadContext(context) }
    try {
        return block()
    } finally {
        for (i in elements.indices.reversed()) elements[i].restoreThreadContext(context, states[i])
    }
}
