/*
 * Process-wide singleton that relays each post to the subscribers alive at that moment. Nothing is
 * replayed, so events posted before a subscription are lost; serialization lets any thread post.
 */
package bus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** The app's event bus: what is posted reaches every subscriber of its class. */
class EventBus private constructor() {
    private val subject = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) = subject.onNext(event)

    fun <T : Any> toObservable(type: Class<T>): Observable<T> = subject.ofType(type)

    companion object {
        private val instance = EventBus()

        fun get() = instance
    }
}
