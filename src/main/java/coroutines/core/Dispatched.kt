package coroutines.core

import kotlin.coroutines.Continuation

/**
 * A task that resumes its delegate with the state it holds; run() is what a dispatcher or the
 * event loop calls.
 */
internal abstract class DispatchedTask<T>(@JvmField var resumeMode: Int) : Runnable {
    abstract fun delegate(): Continuation<T>

    abstract fun takeState(): Any?

    open fun getExceptionalResult(state: Any?): Throwable? = (state as? CompletedExceptionally)?.cause

    /**
     * Unchecked cast: any state that is not exceptional is taken to hold an R.
     */
    @Suppress("UNCHECKED_CAST")
    open fun <R> getSuccessfulResult(state: Any?): R = state as R

    override fun run() {
        try {
            runResume(this, delegate(), true)
        } catch (e: Throwable) {
            handleFatalException(e, null)
        }
    }

    /**
     * Reports a failure of the resume machinery itself to the context's exception handler.
     */
    @OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
    fun handleFatalException(e: Throwable, finallyException: Throwable?) {
        // The failure from the finally block travels as suppressed, so both stack traces reach the
        // handler.
        if (finallyException != null) e.addSuppressed(finallyException)
        kotlinx.coroutines.handleCoroutineException(delegate().context,
            Error("Fatal exception in coroutines machinery for $this", e))
    }
}
