package com.stringee.video;

import java.util.ArrayList;
import java.util.List;

import unnamed.IceServer;

/**
 * What all rooms share.
 */
public final class StringeeVideo {

    /** the ICE servers of the last connect reply */
    public static List<IceServer> a = new ArrayList<>();

    private StringeeVideo() {
    }
}
