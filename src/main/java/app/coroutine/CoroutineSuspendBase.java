/*
 * Gives Java access to the suspension marker: a call that returns this very object has suspended,
 * and any other value is its result.
 */
package app.coroutine;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

/** Holds the marker a suspending call returns when it has suspended. */
public class CoroutineSuspendBase {
    protected static Object suspendedMarker() {
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }
}
