/*
 * An immutable holder that keeps a candidate's sdpMid, m-line index and candidate line together
 * without validation, so nulls are stored as given.
 */
package unnamed;

/**
 * A remote ICE candidate of a room track, as the server sent it.
 */
public final class IceCandidateData {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidateData(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
