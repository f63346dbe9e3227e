/*
 * Acts as one of three collectors, chosen by the constructor. Kind 0 relaunches an action per
 * value and keeps only the newest job. Kind 1 drops leading values while a predicate holds. Kind 2
 * forwards values through a captured context. holder, target and block change type with kind, and
 * each branch casts them to match its constructor.
 */
package ui.components

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** FlowCollector shared by three flow operators; [kind] selects the behaviour. */
internal class FlowChainCollector : FlowCollector<Any> {
    private var kind: Int = 0
    private var holder: Any? = null
    private var target: Any? = null
    private var block: Any? = null

    constructor(holder: Ref.BooleanRef, downstream: FlowCollector<Any>, predicate: suspend (Any) -> Boolean) {
        this.kind = 1; this.holder = holder; this.target = downstream; this.block = predicate
    }

    constructor(holder: Ref.ObjectRef<Job?>, scope: CoroutineScope, action: suspend (Any) -> Unit) {
        this.kind = 0; this.holder = holder; this.target = scope; this.block = action
    }

    constructor(downstream: FlowCollector<Any>, context: CoroutineContext) {
        this.kind = 2
        this.holder = context
        // For kind 2, target holds the element count of the context, which is passed unchanged to
        // runInContext.
        this.target = ThreadContexts.elementCount(context)
        val emitBlock: suspend (Any) -> Unit = { downstream.emit(it) }
        this.block = emitBlock
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any) {
        when (kind) {
            // cancels and joins the previous job, then launches the action for the new value
            0 -> {
                val jobRef = holder as Ref.ObjectRef<Job?>
                val job = jobRef.element
                if (job != null) {
                    job.cancel(ChainCancellationException())
                    // The join waits until the cancelled job has finished, so the previous action
                    // is done before the next one is launched.
                    job.join()
                }
                val scope = target as CoroutineScope
                // The launched job cancels the whole scope itself once the action returns, through
                // CollectSuspendLambda.
                jobRef.element = scope.launch(start = CoroutineStart.DEFAULT) {
                    CollectSuspendLambda(block as suspend (Any) -> Unit, value, scope)()
                }
            }
            // drops values while the predicate holds, then passes everything on
            1 -> {
                val passing = holder as Ref.BooleanRef
                val downstream = target as FlowCollector<Any>
                if (passing.element) {
                    downstream.emit(value)
                    return
                }
                if ((block as suspend (Any) -> Boolean).invoke(value)) return
                // Once passing is set, later values skip the predicate. With values 1, 5, 2 and
                // the predicate it < 3, 1 is dropped and 5 and 2 are emitted.
                passing.element = true
                downstream.emit(value)
            }
            // emits in the captured context
            else -> { UnsafeFlowHelper.runInContext(holder as CoroutineContext, value, target, block as suspend (Any) -> Unit) }
        }
    }
}
