/*
 * Subclasses must implement onSuccess; onError has an empty body, so a failure reaches a listener
 * only when its subclass overrides it.
 */
package com.stringee.messaging.listeners;

import com.stringee.exception.StringeeError;

/**
 * Receives the result of a request: onSuccess with its value, or onError. Errors are ignored
 * unless a subclass overrides onError.
 */
public abstract class CallbackListener<T> {
    public void onError(StringeeError error) {
    }

    public abstract void onSuccess(T result);
}
