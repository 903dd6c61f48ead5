/*
 * Carries an event name fixed at construction and a mutable map of values; a second put with the
 * same key replaces the first value, and get returns null for a key never put.
 */
package com.stringee.common.event;

import java.util.HashMap;
import java.util.Map;

/**
 * An event on the bus: its name and its values by key.
 */
public class Event {
    private final String name;
    private final Map<String, Object> values = new HashMap<>();

    public Event(String name) {
        this.name = name;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public String getName() {
        return name;
    }

    public Object get(String key) {
        return values.get(key);
    }
}
