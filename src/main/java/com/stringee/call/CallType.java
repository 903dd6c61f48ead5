/*
 * Who is on each side of a call, as kept in each call's callType.
 */
package com.stringee.call;

/**
 * Who calls whom: app users on both sides (incoming or outgoing), or a phone on one side.
 */
public enum CallType {
    APP_TO_APP_INCOMING,
    APP_TO_APP_OUTGOING,
    APP_TO_PHONE,
    PHONE_TO_APP
}
