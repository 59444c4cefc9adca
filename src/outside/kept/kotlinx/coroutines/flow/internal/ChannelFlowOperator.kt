/*
 * An operator base that works over the upstream flow r, with the abstract r(collector) as its
 * body. When capacity is -3, a first tries to run that body without a producer. If the context
 * from d equals the caller's, the body runs in place. If only elements other than the interceptor
 * differ, q runs it under the new context. Every other case goes to super.a, and i supplies the
 * producer side.
 */
package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.d
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val r: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    /**
     * Subclasses implement the operator's work here, emitting into the given collector.
     */
    protected abstract suspend fun r(collector: FlowCollector<T>)

    // collects in opContext without dispatching to it
    private suspend fun q(collector: FlowCollector<T>, opContext: CoroutineContext) {
        d(opContext, a(collector, coroutineContext)) { flowCollector -> r(flowCollector) }
    }

    override suspend fun a(collector: FlowCollector<T>) {
        // capacity -3: try to collect in place before falling back to super.a
        if (capacity == -3) {
            val collectContext = coroutineContext
            val newContext = d(collectContext, context)
            // Identical contexts leave nothing to switch, so the body runs directly in the calling
            // coroutine.
            if (newContext == collectContext) {
                return r(collector)
            }
            // Matching interceptors mean no dispatch is needed, so only the context elements
            // change, through q.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                return q(collector, newContext)
            }
        }
        // This is reached for any other capacity, or when the interceptor would change.
        return super.a(collector)
    }

    /**
     * Runs the same body with a collector that sends each value into the producer scope.
     */
    override suspend fun i(scope: ProducerScope<T>) =
        r(SendingCollector(scope))

    override fun toString(): String = "$r -> ${super.toString()}"
}
