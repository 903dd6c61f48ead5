package com.stringee.video;

/**
 * A screen capture session. It has no members yet: the client only keeps them by id
 * (RequestRegistry.screenCaptures).
 */
public class StringeeScreenCapture {
}
