/*
 * Stand-in for Google Play services' Scope (play-services-base), which needs the Play services
 * app and so cannot run here: an OAuth 2.0 scope named by its URI, equal to any Scope of the same
 * URI, as the granted-scope checks of FullCalendarActivity and FirstRunSetupActivity compare them.
 */
package com.google.android.gms.common.api;

/** An OAuth 2.0 scope, e.g. "https://www.googleapis.com/auth/calendar". */
public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && scopeUri.equals(((Scope) o).scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
