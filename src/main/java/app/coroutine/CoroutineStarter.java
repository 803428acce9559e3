/*
 * Gives Java code that drives coroutines by hand access to the Kotlin intrinsics. A block plus its
 * receiver becomes a coroutine that stays suspended until resumed, and a continuation can be
 * wrapped by its dispatcher before it is resumed. The casts only adapt the Java wildcard types to
 * the Kotlin signatures.
 */
package app.coroutine;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationKt;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

/** Creates and intercepts coroutines through Kotlin's own coroutine intrinsics. */
final class CoroutineStarter {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private CoroutineStarter() {
    }

    /** The coroutine of block on receiver; it runs when resumed and then resumes completion. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <R, T> Continuation<Unit> createCoroutine(
        Function2<? super R, ? super Continuation<? super T>, ? extends Object> block,
        R receiver,
        Continuation<? super T> completion
    ) {
        return ContinuationKt.createCoroutine((Function2) block, receiver, (Continuation) completion);
    }

    /** The continuation wrapped by its context's dispatcher, or itself without one. */
    @SuppressWarnings("unchecked")
    static <T> Continuation<T> interceptContinuation(Continuation<? super T> continuation) {
        return (Continuation<T>) IntrinsicsKt.intercepted(continuation);
    }
}
