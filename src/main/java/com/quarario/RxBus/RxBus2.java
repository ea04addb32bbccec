/*
 * A process-wide event bus built as a lazily created singleton around an RxJava PublishSubject.
 * post pushes an object to whoever is subscribed at that moment. toObserverable gives each
 * subscriber only the objects of one class.
 */
package com.quarario.RxBus;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * 事件总线: post 发出的事件交给所有按类型订阅的人
 */
public class RxBus2 {
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully built
     * instance to other threads.
     */
    private static volatile RxBus2 instance;
    /**
     * The serialized wrapper lets post be called from several threads, with deliveries made one at
     * a time. PublishSubject replays nothing, so a late subscriber misses earlier events.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus2 getInstance() {
        if (instance == null) {
            synchronized (RxBus2.class) {
                if (instance == null) {
                    instance = new RxBus2();
                }
            }
        }
        return instance;
    }

    public void post(Object o) {
        bus.onNext(o);
    }

    public <T> Observable<T> toObserverable(Class<T> eventType) {
        // ofType also passes subclasses. With no scheduler, subscribers run on the thread that
        // called post.
        return bus.ofType(eventType);
    }
}
