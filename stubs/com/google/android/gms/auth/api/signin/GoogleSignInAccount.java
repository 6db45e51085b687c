/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth), which needs the Play
 * services app and so cannot run here: a signed-in account's email and the scopes it granted, as
 * GoogleSignIn reads them back.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Set;

/** A Google account signed in on this device. */
public class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, Set<Scope> grantedScopes) {
        this.email = email;
        this.grantedScopes = Collections.unmodifiableSet(grantedScopes);
    }

    public String getEmail() {
        return email;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
