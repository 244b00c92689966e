/*
 * Wraps the Throwable a computation failed with, together with a handled flag that can be set once
 * from any thread.
 */
package coroutines.core

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

open class CompletedExceptionally(
    @JvmField public val cause: Throwable,
    handled: Boolean = false
) {
    @Volatile
    private var _handled = if (handled) 1 else 0

    val isHandled: Boolean get() = handledUpdater.get(this) != 0

    /**
     * The compare-and-set from 0 to 1 returns true only to the first caller. Later calls, and any
     * call on an instance created as handled, return false.
     */
    fun makeHandled(): Boolean = handledUpdater.compareAndSet(this, 0, 1)

    override fun toString(): String = "${classSimpleName(this)}[$cause]"

    companion object {
        private val handledUpdater = AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally::class.java, "_handled")

    }
}
