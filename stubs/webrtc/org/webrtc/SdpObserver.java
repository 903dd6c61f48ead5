// Stand-in for the native WebRTC engine, which cannot load here: only the members the library calls.
// No media flows.
package org.webrtc;

/**
 * Answers the create and set operations of a PeerConnection.
 */
public interface SdpObserver {

    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
