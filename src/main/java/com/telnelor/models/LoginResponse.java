package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Sign-in result: the data of POST users/login (inside ApiResponse) is
 * {"token": "...", "user": {"id", "username", "email", "display_name", "is_admin", "role"}}.
 * The getters give what the app keeps in the "TelneLor" preferences after signing in
 * (auth_token, user_id, username, email, display_name, is_admin, user_role), so callers need not
 * look into the nested user object.
 */
public class LoginResponse {

    @SerializedName("token")
    private String token;

    @SerializedName("user")
    private AccountInfo user;

    /**
     * The bearer token for the Authorization header; null if the server sent none.
     */
    public String getToken() {
        return token;
    }

    /**
     * The user's id, or -1 (the app's "no user" value for user_id) when there is no user object.
     */
    public int getUserId() {
        return user != null ? user.id : -1;
    }

    public String getUsername() {
        return user != null ? user.username : null;
    }

    public String getEmail() {
        return user != null ? user.email : null;
    }

    /**
     * The display name, or the username when no display name is set.
     */
    public String getDisplayName() {
        if (user == null) {
            return null;
        }
        if (user.displayName != null && !user.displayName.trim().isEmpty()) {
            return user.displayName;
        }
        return user.username;
    }

    /**
     * True when the server flags the user as admin or gives the role "admin".
     */
    public boolean isAdmin() {
        return user != null && (user.isAdmin || "admin".equalsIgnoreCase(user.role));
    }

    /**
     * The user's role as sent ("admin", "user", ...); without one, "admin" for admins and "user"
     * otherwise, the default the settings screen assumes.
     */
    public String getUserRole() {
        if (user != null && user.role != null && !user.role.trim().isEmpty()) {
            return user.role;
        }
        return isAdmin() ? "admin" : "user";
    }

    /**
     * The "user" object of the login answer.
     */
    private static class AccountInfo {
        @SerializedName("id")
        private int id;

        @SerializedName("username")
        private String username;

        @SerializedName("email")
        private String email;

        @SerializedName("display_name")
        private String displayName;

        @SerializedName("is_admin")
        private boolean isAdmin;

        @SerializedName("role")
        private String role;
    }
}
