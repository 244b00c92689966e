/*
 * Aliases the kotlinx CancellableContinuation and adds helpers that pass the cancellation cause to
 * a CancelHandler or to an onCancellation lambda.
 */
package coroutines.core

typealias CancellableContinuation<T> = kotlinx.coroutines.CancellableContinuation<T>

/**
 * A handler run when a continuation is cancelled.
 */
internal interface CancelHandler {
    fun invoke(cause: Throwable?)
}

internal fun CancellableContinuation<*>.callCancelHandler(handler: CancelHandler, cause: Throwable) {
    handler.invoke(cause)
}

internal fun CancellableContinuation<*>.callOnCancellation(onCancellation: (cause: Throwable) -> Unit, cause: Throwable) {
    onCancellation(cause)
}
