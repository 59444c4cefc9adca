/*
 * Wraps coroutine launching for lifecycle owners. Flows are collected through lifecycleScope and
 * run only while the owner is resumed. One-off work instead gets a fresh main-thread scope from
 * createScope. implementOnIoWithCallback and postDelayed each launch into such a scope and then
 * hand it to handleLifecycle, which cancels it at the owner's first stop or destroy.
 */
@file:JvmName("AsyncMethodsKt")
package chat.anti.helpers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn

/**
 * launchWhenResumed suspends the collection while the owner is below RESUMED and resumes it on
 * return; it ends when the lifecycle is destroyed.
 */
fun <T> LifecycleOwner.collectFlowWhenResumed(
    flow: Flow<T>,
    collect: (T) -> Unit
) {
    lifecycleScope.launchWhenResumed {
        flow.collect { collect(it) }
    }
}

/**
 * Each call builds an independent scope, and SupervisorJob keeps one failed child from cancelling
 * its siblings.
 */
fun createScope(): CoroutineScope =
    CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineName("AsyncMethodsKt"))

fun LifecycleOwner.handleLifecycle(
    coroutineScope: CoroutineScope
) {
    val lifecycleOwner = this

    // Any pending work in the scope is dropped at the first ON_STOP. The observer then removes
    // itself, so the scope is not revived on a later start.
    lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> {
                    coroutineScope.coroutineContext.cancel()
                    lifecycleOwner.lifecycle.removeObserver(this)
                }

                else -> {}
            }
        }
    })
}

/**
 * block runs on the IO pool and callback runs on Main. If the owner stops first, withContext sees
 * the cancelled job and callback is skipped.
 */
fun <T> LifecycleOwner.implementOnIoWithCallback(
    block: () -> T,
    callback: (T) -> Unit
) {
    val coroutineScope = createScope()

    if (!coroutineScope.isActive) {
        coroutineScope.coroutineContext[Job]?.start()
    }

    coroutineScope.launch(Dispatchers.IO) {
        val result = block()
        withContext(Dispatchers.Main) {
            callback(result)
        }
    }
    this.handleLifecycle(coroutineScope)
}

/**
 * launchIn starts collection as a child of the resumed-only coroutine, so it is cancelled together
 * with it.
 */
fun LifecycleOwner.launchFlowWhenResumed(flow: Flow<*>) {
    lifecycleScope.launchWhenResumed {
        flow.launchIn(this)
    }
}

/**
 * Runs block on Main after delayMillis, unless the owner stops first.
 */
fun LifecycleOwner.postDelayed(
    delayMillis: Long,
    block: () -> Unit
) {
    val coroutineScope = createScope()

    if (!coroutineScope.isActive) {
        coroutineScope.coroutineContext[Job]?.start()
    }

    coroutineScope.launch(CoroutineName("AsyncMethodsKt|postDelayed")) {
        delay(delayMillis)
        block()
    }

    this.handleLifecycle(coroutineScope)
}

/**
 * For example, with initialDelay 500 and period 1000, block runs at about 500, 1500 and 2500 ms,
 * plus the block's own run time. The value block returns is ignored.
 */
suspend fun CoroutineScope.startRepeatable(initialDelay: Long?, block: () -> Unit?, period: Long) {
    if (initialDelay != null) {
        delay(initialDelay)
    }
    while (isActive) {
        // run task
        block()
        // delay until repeat
        delay(period)
    }
}
