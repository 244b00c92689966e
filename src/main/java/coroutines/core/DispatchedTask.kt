/*
 * Decides how a DispatchedTask resumes its continuation. dispatchResume sends the task to the
 * continuation's dispatcher when one is needed, and otherwise runs it on the thread's event loop.
 * It falls back to runResume when the mode or the delegate type rules out dispatching; runResume
 * turns the task's state into a Result and resumes the delegate with it.
 */
package coroutines.core

import coroutines.internal.DispatchedContinuation
import kotlin.coroutines.Continuation

internal fun <T> DispatchedTask<T>.dispatchResume(mode: Int) {
    val delegate = delegate()
    // mode 4 resumes in place without dispatching
    val isUndispatched = mode == 4
    // Dispatch happens only when the new mode and resumeMode agree on cancellability. For example,
    // mode 1 with resumeMode 2 dispatches, while mode 0 with resumeMode 1 resumes directly.
    if (!isUndispatched && delegate is DispatchedContinuation<*> &&
        isCancellableMode(mode) == isCancellableMode(resumeMode)
    ) {
        val dispatcher = delegate.dispatcher
        val context = delegate.context
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, this)
        } else {
            dispatchInEventLoop(this)
        }
    } else {
        runResume(this, delegate, isUndispatched)
    }
}

internal fun isCancellableMode(mode: Int): Boolean =
    mode == 1 || mode == 2

internal fun isCancellableModeStrict(mode: Int): Boolean = mode == 2

internal fun <T> runResume(task: DispatchedTask<T>, delegate: Continuation<T>, undispatched: Boolean) {
    val state: Any? = task.takeState()
    val exception = task.getExceptionalResult(state)
    val result: Result<T> = if (exception != null) {
        Result.failure(exception)
    } else {
        Result.success(task.getSuccessfulResult(state))
    }
    // An undispatched resume calls the inner continuation inside its own context through
    // withContinuationContext, bypassing the dispatching wrapper.
    if (undispatched) {
        delegate as DispatchedContinuation<T>
        val continuation = delegate.continuation
        withContinuationContext(continuation, delegate.countOrElement) {
            continuation.resumeWith(result)
        }
    } else {
        delegate.resumeWith(result)
    }
}

private fun <T> dispatchInEventLoop(task: DispatchedTask<T>) {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    // If an unconfined loop is already running on this thread, the task is only queued. Otherwise
    // this call runs the task and then drains queued events, and the finally block releases the
    // use count even after handleFatalException.
    if (eventLoop.isUnconfinedLoopActive()) {
        eventLoop.dispatchUnconfined(task)
    } else {
        eventLoop.incrementUseCount(true)
        try {
            runResume(task, task.delegate(), true)
            while (eventLoop.processUnconfinedEvent()) { }
        } catch (e: Throwable) {
            task.handleFatalException(e, null)
        } finally {
            eventLoop.decrementUseCount(true)
        }
    }
}
