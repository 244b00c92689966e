/*
 * Exercises the dispatched-task machinery. It covers how a task hands its state to a continuation
 * through a dispatcher, a per-thread event loop or in place. It also covers the one-shot handled
 * flag of an exceptional completion and how a node leaves its job. Recording queues blocks instead
 * of running them, and its fixed isDispatchNeeded answer chooses the path. Task supplies a fixed
 * continuation and state, and record builds a continuation that logs each result, then runs a
 * follow-up.
 */
package coroutines.core

import coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class DispatchedTaskTest {
    /**
     * Queued blocks run only when a test calls run() on them, so the test decides when dispatched
     * work happens.
     */
    private class Recording(private val needed: Boolean) : CoroutineDispatcher() {
        val queued = ArrayList<Runnable>()
        override fun isDispatchNeeded(context: CoroutineContext) = needed
        override fun dispatch(context: CoroutineContext, block: Runnable) { queued.add(block) }
    }

    /**
     * The constructor's mode is 1, but each test passes the mode it exercises to dispatchResume.
     */
    private class Task(val cont: Continuation<String>, val state: Any?) : DispatchedTask<String>(1) {
        override fun delegate() = cont
        override fun takeState() = state
    }

    /**
     * A failure is logged as "failed <message>", so one log shows both outcomes; the follow-up
     * runs after the result is logged.
     */
    private fun record(log: MutableList<String>, context: CoroutineContext = EmptyCoroutineContext, then: () -> Unit = {}) =
        Continuation<String>(context) { log.add(it.getOrElse { e -> "failed ${e.message}" }); then() }

    @Test fun makeHandledOnlyOnce() {
        val state = CompletedExceptionally(IllegalStateException("x"))
        assertTrue(state.makeHandled())
        assertFalse(state.makeHandled())
        assertTrue(state.isHandled)
        // A state created already handled reports false on its first makeHandled call.
        assertFalse(CompletedExceptionally(IllegalStateException("y"), true).makeHandled())
    }

    @Test fun resumesThroughTheDispatcherWhenItNeedsTo() {
        val log = ArrayList<String>()
        val dispatcher = Recording(true)
        Task(DispatchedContinuation(dispatcher, record(log)), "done").dispatchResume(1)
        assertEquals(emptyList<String>(), log)
        dispatcher.queued.single().run()
        assertEquals(listOf("done"), log)
    }

    /**
     * With no dispatch needed, the resume issued inside first's continuation waits on the thread's
     * event loop. It runs only after first returns, giving first, first returns, second, and the
     * dispatcher is never used.
     */
    @Test fun queuesNestedResumesInTheThreadsEventLoop() {
        val log = ArrayList<String>()
        val dispatcher = Recording(false)
        val second = Task(DispatchedContinuation(dispatcher, record(log)), "second")
        val first = Task(DispatchedContinuation(dispatcher, record(log) {
            second.dispatchResume(1)
            log.add("first returns")
        }), "first")
        first.dispatchResume(1)
        assertEquals(listOf("first", "first returns", "second"), log)
        assertTrue(dispatcher.queued.isEmpty())
    }

    /**
     * Mode 4 resumes on the calling thread even though the dispatcher asks to dispatch. The
     * thread-local holds "installed" during the resume and is null again after it, and the
     * exceptional state arrives as a failure.
     */
    @Test fun undispatchedModeResumesInPlaceWithTheContextInstalled() {
        val local = ThreadLocal<String>()
        val seen = ArrayList<String>()
        val inner = record(seen, local.asContextElement("installed")) { seen.add(local.get()) }
        val dispatcher = Recording(true)
        Task(DispatchedContinuation(dispatcher, inner), CompletedExceptionally(IllegalStateException("boom"))).dispatchResume(4)
        assertEquals(listOf("failed boom", "installed"), seen)
        assertEquals(null, local.get())
        assertTrue(dispatcher.queued.isEmpty())
    }

    @Test fun disposeRemovesTheNodeFromItsJob() {
        val job = JobSupport()
        // The anonymous subclass only makes the class instantiable; dispose is expected to take
        // the node out of its job's node list.
        val node = object : JobBoundContinuation() {}
        node.job = job
        job.nodes.add(node)
        node.dispose()
        assertTrue(job.nodes.isEmpty())
    }
}
