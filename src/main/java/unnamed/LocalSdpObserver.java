/*
 * SdpObserver for a call's locally created description. A created description is passed to
 * call.client.h().execute, where it is stored and set as the peer connection's local description,
 * with a SetDescriptionObserver that carries isOutgoing for the follow-up. The set and failure
 * callbacks do nothing.
 */
package unnamed;

import com.stringee.call.StringeeCall;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class LocalSdpObserver implements SdpObserver {

	/**
	 * This value is handed on unchanged to the SetDescriptionObserver.
	 */
	public final boolean isOutgoing;
	public final StringeeCall call;

	public LocalSdpObserver(boolean isOutgoing, StringeeCall call) {
		this.isOutgoing = isOutgoing;
		this.call = call;
	}

	@Override
	public void onCreateSuccess(final SessionDescription sessionDescription) {
		call.client.h().execute(() -> sendLocalDescription(sessionDescription));
	}

	@Override
	public void onSetSuccess() {
	}

	@Override
	public void onCreateFailure(String s) {
	}

	@Override
	public void onSetFailure(String s) {
	}

	/**
	 * Does nothing when call.mediaSession is null. The description is stored on call.mediaSession
	 * before it is applied as the local description.
	 */
	public void sendLocalDescription(SessionDescription sessionDescription) {
		if (call.mediaSession != null) {
			call.mediaSession.localDescription = sessionDescription;
			SdpObserver sdpObserver = new com.stringee.call.SetDescriptionObserver(true, isOutgoing, call);
			call.mediaSession.peerConnection.setLocalDescription(sdpObserver, sessionDescription);
		}
	}
}
