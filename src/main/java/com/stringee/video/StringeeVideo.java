/*
 * Keeps what all rooms share, the ICE server list, and builds local tracks: createLocalVideoTrack
 * sets only the client, the local flag and the media flags, leaving ids and room for
 * StringeeRoom.publish to assign.
 */
package com.stringee.video;

import com.stringee.StringeeClient;

import java.util.ArrayList;
import java.util.List;

import unnamed.IceServer;

/**
 * What all rooms share.
 */
public final class StringeeVideo {

    /** the ICE servers of the last connect reply */
    public static List<IceServer> iceServers = new ArrayList<>();

    /**
     * Private constructor: the class is used only through its static members.
     */
    private StringeeVideo() {
    }

    /**
     * A track of this client's camera (or screen, with screen true) to publish in a room. The
     * stand-in capturer has no camera, so no frames flow.
     */
    public static StringeeVideoTrack createLocalVideoTrack(StringeeClient client, boolean audio, boolean video, boolean screen) {
        StringeeVideoTrack track = new StringeeVideoTrack();
        track.client = client;
        track.local = true;
        track.audio = audio;
        track.video = video;
        track.screenCapture = screen;
        // Only a screen track gets SCREEN; every other track keeps the default CAMERA.
        if (screen) {
            track.trackType = StringeeVideoTrack.TrackType.SCREEN;
        }
        return track;
    }
}
