package com.pelrorio.adman;

/**
 * The user's id, as sent to the ad server.
 */
public class UserId {
    public final String id;

    public UserId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // The bare id, so it can go straight into a query.
        return id;
    }
}
