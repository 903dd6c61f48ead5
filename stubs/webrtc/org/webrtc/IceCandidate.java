// Stand-in for the native WebRTC engine, which cannot load here: only the members the library calls.
// No media flows.
package org.webrtc;

/**
 * One ICE candidate line and the media section it belongs to.
 */
public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    /**
     * Has no serverUrl or adapterType field, unlike WebRTC's class.
     */
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
