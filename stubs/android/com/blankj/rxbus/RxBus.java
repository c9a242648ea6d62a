// Stand-in for Blankj RxBus (com.blankj:rxbus), not served by the registry: untagged post/subscribe/unregister.
package com.blankj.rxbus;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

/**
 * Blankj RxBus also has sticky events, which reach a subscriber that registers after the post.
 * This class has none, so an event posted before subscribe is never delivered to that subscriber.
 */
public final class RxBus {

    private static final RxBus DEFAULT = new RxBus();

    private final FlowableProcessor<Object> processor = PublishProcessor.create().toSerialized();
    private final Map<Object, List<Disposable>> subscriptions = new IdentityHashMap<>();

    private RxBus() {
    }

    public static RxBus getDefault() {
        return DEFAULT;
    }

    public void post(Object event) {
        if (event != null) {
            processor.onNext(event);
        }
    }

    /** Delivers on the main thread every later event whose type is the callback's T. */
    public <T> void subscribe(Object subscriber, final Callback<T> callback) {
        final Class<?> type = eventType(callback);
        Disposable disposable = processor
                .filter(type::isInstance)
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void accept(Object event) {
                        callback.onEvent((T) event);
                    }
                });
        synchronized (subscriptions) {
            List<Disposable> list = subscriptions.get(subscriber);
            if (list == null) {
                list = new ArrayList<>();
                subscriptions.put(subscriber, list);
            }
            list.add(disposable);
        }
    }

    public void unregister(Object subscriber) {
        List<Disposable> list;
        synchronized (subscriptions) {
            list = subscriptions.remove(subscriber);
        }
        if (list != null) {
            for (Disposable d : list) {
                d.dispose();
            }
        }
    }

    // T of the callback's generic superclass; Object when it cannot be read
    private static Class<?> eventType(Callback<?> callback) {
        Type superType = callback.getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) superType).getActualTypeArguments()[0]);
        }
        return Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            Class<?> c = (Class<?>) type;
            return c.isPrimitive() ? Object.class : c;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            return Object[].class;
        }
        return Object.class;
    }

    public abstract static class Callback<T> {
        public abstract void onEvent(T t);
    }
}
