// Stand-in for the native WebRTC engine, which cannot load here: only the members the library calls.
// No media flows.
package org.webrtc;

/**
 * Receives the report asked for with PeerConnection.getStats.
 */
public interface RTCStatsCollectorCallback {

    void onStatsDelivered(RTCStatsReport report);
}
