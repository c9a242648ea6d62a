/*
 * Event bus contract: subscribers register, post AbsEvent subclasses that carry an int tag, and
 * subscribe typed callbacks.
 */
package android.majiaqi.lib.common.event;

import com.blankj.rxbus.RxBus;

public interface IBus {

    void register(Object subscriber);

    void unregister(Object subscriber);

    void post(AbsEvent event);

    <T> void subscribe(Object subscriber, RxBus.Callback<T> callback);

    abstract class AbsEvent {
        public abstract int getTag();
    }
}
