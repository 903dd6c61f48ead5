/*
 * Holds the local user's id, fixed at construction, and three public permission flags that stay
 * false until something sets them.
 */
package com.stringee.video;

/**
 * This client's user in a room, with what the room lets it do.
 */
public class LocalParticipant {

    /** may control the room */
    public boolean canControlRoom;
    /** may publish */
    public boolean canPublish;
    /** may subscribe */
    public boolean canSubscribe;

    private final String userId;

    public LocalParticipant(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
