/*
 * Reports a request's outcome: a subclass must define onSuccess, while onError does nothing unless
 * overridden, so errors are ignored by default.
 */
package com.stringee.listener;

import com.stringee.exception.StringeeError;

/**
 * Told whether a request succeeded.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(StringeeError error) {
    }
}
