/*
 * One shared bus, reached through getInstance, calls each subscriber in registration order on the
 * caller's thread; a subscriber registered twice is called twice per event, and one unregister
 * removes only one of its entries.
 */
package com.stringee.common.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The event bus: every event sent is handed to each registered subscriber.
 */
public class EventManager {
    public interface Subscriber {
        void onEvent(Event event);
    }

    private static final EventManager instance = new EventManager();
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public static EventManager getInstance() {
        return instance;
    }

    public void register(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void unregister(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public void sendEvent(Event event) {
        // The loop walks a snapshot of the copy-on-write list, so a subscriber that registers or
        // unregisters during delivery changes only later events; an exception thrown by one
        // subscriber ends the loop before the rest are called.
        for (Subscriber subscriber : subscribers) {
            subscriber.onEvent(event);
        }
    }
}
