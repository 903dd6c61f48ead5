/*
 * Holds a user's identity plus the per-conversation details a participant carries: a role and the
 * last received and seen message sequences. Only userId is fixed; the other fields start null or
 * zero and are filled in by setters, and Role.getRole turns the server's role text into an enum
 * value.
 */
package com.stringee.messaging;

/**
 * A chat user: a participant of a conversation or the sender of a message.
 */
public class User {
    private final String userId;
    private String name;
    private String avatarUrl;
    private Role role;
    /**
     * Stays 0 until set; ConversationStore keeps it in the participants table as
     * last_msg_received_seq.
     */
    private long lastMsgSeqReceived;
    private long lastMsgSeqSeen;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    /**
     * Sequence of the last message of the conversation this participant has received.
     */
    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public void setLastMsgSeqReceived(long lastMsgSeqReceived) {
        this.lastMsgSeqReceived = lastMsgSeqReceived;
    }

    /**
     * Sequence of the last message of the conversation this participant has seen.
     */
    public long getLastMsgSeqSeen() {
        return lastMsgSeqSeen;
    }

    public void setLastMsgSeqSeen(long lastMsgSeqSeen) {
        this.lastMsgSeqSeen = lastMsgSeqSeen;
    }

    /**
     * Role of a participant in a conversation; the server sends it as "admin" or "member".
     */
    public enum Role {
        ADMIN("admin"),
        MEMBER("member");

        private final String value;

        Role(String value) {
            this.value = value;
        }

        /**
         * Returns the role for the server's text (case ignored); anything else gives MEMBER.
         */
        public static Role getRole(String value) {
            // Example: "Admin" matches ADMIN; null or "owner" match nothing and fall through to
            // MEMBER.
            for (Role role : values()) {
                if (role.value.equalsIgnoreCase(value)) {
                    return role;
                }
            }
            return MEMBER;
        }
    }
}
