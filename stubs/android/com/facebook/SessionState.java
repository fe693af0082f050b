package com.facebook;

/**
 * Stand-in for the Facebook SDK's SessionState (the SDK is not served by any package registry
 * here; see Session): a session is either opened or closed.
 */
public enum SessionState {
    OPENED,
    CLOSED;

    /**
     * Matches OPENED only, where the SDK also counts OPENED_TOKEN_UPDATED, a state this enum
     * lacks.
     */
    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
