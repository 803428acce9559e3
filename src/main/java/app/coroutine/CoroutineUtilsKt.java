package app.coroutine;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Static entry points for creating, intercepting and suspending coroutines.
 */
public final class CoroutineUtilsKt extends CoroutineSuspendBase {
    /** The coroutine of block on receiver, not yet started: resuming it runs block. */
    public static <R, T> Continuation<Unit> createCoroutine(
        final Function2<? super R, ? super Continuation<? super T>, ? extends Object> block,
        R receiver,
        final Continuation<? super T> completion
    ) {
        return CoroutineStarter.createCoroutine(block, receiver, completion);
    }

    public static <T> Continuation<T> intercept(final Continuation<? super T> continuation) {
        return CoroutineStarter.interceptContinuation(continuation);
    }

    /**
     * Delegates to the base class so callers can compare a suspend result against this shared
     * marker.
     */
    public static Object getSuspendedMarker() {
        return CoroutineSuspendBase.suspendedMarker();
    }
}
