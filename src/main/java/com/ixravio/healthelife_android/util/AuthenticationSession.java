package com.ixravio.healthelife_android.util;

/**
 * The signed-in session, held in memory only: the refresh token (stored on disk only encrypted, behind
 * the fingerprint), the access token it was exchanged for, and the consumer access token of the signed-in user.
 */
public final class AuthenticationSession {
    /**
     * Created eagerly once per process. When the process is killed, every token is lost and the
     * user signs in again.
     */
    private static final AuthenticationSession INSTANCE = new AuthenticationSession();

    /**
     * All three are null until set, and again after clear().
     */
    private String refreshToken;
    private String grant;
    private String consumerAccessToken;

    private AuthenticationSession() {
    }

    public static AuthenticationSession getInstance() {
        return INSTANCE;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getGrant() {
        return grant;
    }

    public void setGrant(String grant) {
        this.grant = grant;
    }

    public String getConsumerAccessToken() {
        return consumerAccessToken;
    }

    public void setConsumerAccessToken(String consumerAccessToken) {
        this.consumerAccessToken = consumerAccessToken;
    }

    /** Forgets every token of the session. */
    public void clear() {
        refreshToken = null;
        grant = null;
        consumerAccessToken = null;
    }
}
