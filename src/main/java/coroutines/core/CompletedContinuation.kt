/*
 * Holds the final state of a cancellable continuation: its result, optional cancellation
 * callbacks, an idempotency token and an optional cancellation cause.
 */
package coroutines.core

internal data class CompletedContinuation(
    @JvmField val result: Any?,
    @JvmField val cancelHandler: CancelHandler? = null,
    @JvmField val onCancellation: ((cause: Throwable) -> Unit)? = null,
    @JvmField val idempotentResume: Any? = null,
    @JvmField val cancelCause: Throwable? = null
) {

    val hasCancelCause: Boolean get() = cancelCause != null

    /**
     * Calls the cancel handler first and then onCancellation, each through cont; whichever one is
     * null is skipped.
     */
    fun invokeHandlers(cont: CancellableContinuation<*>, cause: Throwable) {
        cancelHandler?.let { cont.callCancelHandler(it, cause) }
        onCancellation?.let { cont.callOnCancellation(it, cause) }
    }
}
