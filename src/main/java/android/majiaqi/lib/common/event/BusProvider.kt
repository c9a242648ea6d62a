package android.majiaqi.lib.common.event

import com.blankj.rxbus.RxBus

object BusProvider {
    private val bus = RxBusImpl()

    @JvmStatic
    fun getBus(): RxBusImpl = bus
}

/**
 * The app's event bus on top of RxBus: untagged posts, delivered on the main thread to the
 * subscriptions whose event type matches.
 */
class RxBusImpl internal constructor() : IBus {

    // Subscriptions are made explicitly with subscribe(); register only marks intent.
    override fun register(subscriber: Any) {}

    override fun unregister(subscriber: Any) {
        RxBus.getDefault().unregister(subscriber)
    }

    override fun post(event: IBus.AbsEvent) {
        RxBus.getDefault().post(event)
    }

    override fun <T> subscribe(subscriber: Any, callback: RxBus.Callback<T>) {
        RxBus.getDefault().subscribe(subscriber, callback)
    }

    /** Lambda form; inlining keeps the event type T in the callback's generic superclass. */
    inline fun <reified T : Any> subscribe(subscriber: Any, noinline callback: (T) -> Unit) {
        subscribe(subscriber, object : RxBus.Callback<T>() {
            override fun onEvent(t: T) = callback(t)
        })
    }
}
