// Stand-in for the native WebRTC engine, which cannot load here: only the members the library calls.
// No media flows.
package org.webrtc;

import java.util.Locale;

/**
 * An SDP text and its type.
 */
public class SessionDescription {

    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        /** The lower-case name used on the wire: "offer", "answer", ... */
        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        /** The type of a wire name; throws IllegalArgumentException for an unknown one. */
        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
