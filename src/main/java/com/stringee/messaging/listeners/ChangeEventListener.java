/*
 * Single callback that receives each StringeeChange: its kind and the conversation or message it
 * concerns.
 */
package com.stringee.messaging.listeners;

import com.stringee.messaging.StringeeChange;

/**
 * Told when a conversation or a message is inserted, updated or deleted.
 */
public interface ChangeEventListener {
    void onChangeEvent(StringeeChange change);
}
