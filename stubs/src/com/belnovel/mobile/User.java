// Plain stand-in for the health-data sync SDK's user (com.belnovel.mobile): equal when every field is equal.
package com.belnovel.mobile;

import java.util.Objects;

public final class User {
    private final String organizationId;
    private final String userId;
    private final String accessToken;
    private final String refreshToken;

    public User(String organizationId, String userId, String accessToken, String refreshToken) {
        this.organizationId = organizationId;
        this.userId = userId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User)) return false;
        User other = (User) o;
        return Objects.equals(organizationId, other.organizationId) && Objects.equals(userId, other.userId)
                && Objects.equals(accessToken, other.accessToken) && Objects.equals(refreshToken, other.refreshToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(organizationId, userId, accessToken, refreshToken);
    }
}
