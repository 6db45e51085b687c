/*
 * Stand-in for google-api-client-android's GoogleAccountCredential, whose tokens come from Google
 * Play services, which cannot run here. It keeps the account the user picked (through the
 * platform's account picker, AccountManager.newChooseAccountIntent, as the real one does) and
 * hands every request of the Google API client a bearer token for that account. The stand-in
 * sign-in service issues each account one token, "standin-oauth2-" + the account name; the
 * stand-in backend's calendar (standin.backend.GoogleCalendarRoutes) keeps one calendar per token.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Collection;

/** An OAuth 2.0 credential for one Google account, signing the requests it initializes. */
public class GoogleAccountCredential implements HttpRequestInitializer {
    /** The account type of Google accounts on the device. */
    private static final String ACCOUNT_TYPE = "com.google";

    private String selectedAccountName;

    private GoogleAccountCredential() {
    }

    /** A credential for these OAuth 2.0 scopes, with no account selected yet. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    /** Tokens of the stand-in service never fail for a passing reason, so no retry waits on this. */
    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    /** Selects the account (null for none) whose token signs the requests. */
    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        selectedAccountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return selectedAccountName;
    }

    /**
     * The platform's account picker for Google accounts, with the selected one preselected; it
     * returns the chosen name under AccountManager.KEY_ACCOUNT_NAME.
     */
    public Intent newChooseAccountIntent() {
        Account selected = selectedAccountName == null ? null : new Account(selectedAccountName, ACCOUNT_TYPE);
        return AccountManager.newChooseAccountIntent(selected, null, new String[] {ACCOUNT_TYPE},
                null, null, null, null);
    }

    /** The selected account's OAuth 2.0 token. */
    public String getToken() throws IOException {
        if (selectedAccountName == null) {
            throw new IOException("No Google account selected");
        }
        return "standin-oauth2-" + selectedAccountName;
    }

    /** Every request carries "Authorization: Bearer" and the selected account's token. */
    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(r -> r.getHeaders().setAuthorization("Bearer " + getToken()));
    }
}
