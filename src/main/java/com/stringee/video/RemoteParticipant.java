/*
 * Keeps a remote user's id and a concurrent map of that user's tracks; getVideoTracks hands out a
 * fresh list copied from the map, so callers can iterate or change it without touching the map.
 */
package com.stringee.video;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Another user in a room, with the tracks that user publishes (videoTracks, by track id).
 */
public class RemoteParticipant {

    public final Map<String, StringeeVideoTrack> videoTracks = new ConcurrentHashMap<>();

    private final String userId;

    public RemoteParticipant(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public List<StringeeVideoTrack> getVideoTracks() {
        return new ArrayList<>(videoTracks.values());
    }
}
