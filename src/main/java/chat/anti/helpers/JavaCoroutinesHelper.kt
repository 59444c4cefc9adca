/*
 * Combines the given dispatcher, a SupervisorJob and a logging exception handler into one scope.
 * ON_DESTROY cancels the job once the helper is registered as a lifecycle observer, and cancel can
 * also be called directly. Because the job is a supervisor, a failing child is logged without
 * cancelling its siblings. After cancellation, new launches on the scope do not run.
 */
package chat.anti.helpers

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Provides a coroutine scope for use from plain Java classes,
 * cancelled when the observed lifecycle is destroyed.
 */
class JavaCoroutinesHelper(
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) : LifecycleEventObserver {
    /**
     * Uncaught coroutine exceptions are only logged, so the process does not crash.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, e: Throwable) {
            Log.e("CoroutinesHelper", "Caught exception in coroutine", e)
        }
    }
    private val job = SupervisorJob()
    val scope: CoroutineScope = CoroutineScope(dispatcher + job + exceptionHandler)

    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            cancel()
        }
    }

    fun cancel() {
        job.cancel()
    }
    fun runOnMainDispatcherWithDelay(delayMs: Long, actionToExecute: () -> Unit) {
        // Always runs on the main thread, whatever dispatcher was passed in. Because delay is
        // cancellable, cancelling during the wait skips the action.
        scope.launch(Dispatchers.Main) {
            delay(delayMs)
            actionToExecute()
        }
    }
}
