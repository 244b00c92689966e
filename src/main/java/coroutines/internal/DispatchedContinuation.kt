package coroutines.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * A continuation bound to a dispatcher: resuming it runs the inner continuation through the
 * dispatcher when one is needed, else in place.
 */
internal class DispatchedContinuation<T>(
    @JvmField val dispatcher: CoroutineDispatcher,
    @JvmField val continuation: Continuation<T>,
    @JvmField val countOrElement: Any? = null
) : Continuation<T> {
    override val context: CoroutineContext get() = continuation.context

    override fun resumeWith(result: Result<T>) {
        // When no dispatch is needed, the continuation resumes in place on the caller's thread and
        // may nest.
        if (dispatcher.isDispatchNeeded(context)) {
            // The Runnable captures the result, and the dispatcher picks the thread that resumes.
            dispatcher.dispatch(context, Runnable { continuation.resumeWith(result) })
        } else {
            continuation.resumeWith(result)
        }
    }
}
