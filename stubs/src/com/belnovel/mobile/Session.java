// Plain stand-in for the health-data sync SDK's session (com.belnovel.mobile): the signed-in tracker user
// and the listener told about submitted records, kept in memory.
package com.belnovel.mobile;

public final class Session {
    private static final Session INSTANCE = new Session();
    private User user;
    private SessionListener sessionListener;

    public static Session getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return user;
    }

    public void startSessionWithUser(User user) {
        this.user = user;
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }
}
