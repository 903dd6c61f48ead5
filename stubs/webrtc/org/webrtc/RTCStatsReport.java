// Stand-in for the native WebRTC engine, which cannot load here: only the members the library calls.
// No media flows.
package org.webrtc;

import java.util.Map;

/**
 * The stats of one PeerConnection, keyed by stats id.
 */
public class RTCStatsReport {

    private final Map<String, RTCStats> statsMap;

    /**
     * Unlike WebRTC, no report timestamp is taken here.
     */
    public RTCStatsReport(Map<String, RTCStats> statsMap) {
        this.statsMap = statsMap;
    }

    public Map<String, RTCStats> getStatsMap() {
        return statsMap;
    }
}
