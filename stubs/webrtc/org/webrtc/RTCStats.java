// Stand-in for the native WebRTC engine, which cannot load here: only the members the library calls.
// No media flows.
package org.webrtc;

import java.util.Map;

/**
 * One entry of a stats report: its type ("inbound-rtp", ...) and its named values.
 */
public class RTCStats {

    private final String type;
    private final Map<String, Object> members;

    /**
     * Unlike WebRTC, no id or timestamp is kept here.
     */
    public RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
