package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.telnelor.activities.FirstRunSetupActivity;
import com.telnelor.activities.LoginActivity;
import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.backend.Store;

/** Sign-in path: first-run wizard, login, logout from the main screen and the profile, user_id readers. */
public class SignInJobsTest extends UserPathTest {

    /** Types the name and password into the login screen and presses Login. */
    private LoginActivity login(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.getWindow().getDecorView(), R.id.editTextUsername, name);
        type(login.getWindow().getDecorView(), R.id.editTextPassword, password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    private Store.User signedInUser() {
        return store().userForToken(prefs().getString("auth_token", null));
    }

    /** The first-run wizard leads to the login screen, and the login to the main screen. */
    @Test
    public void wizardThenLoginOpensTheMainScreen() {
        openMain();
        assertStarted(FirstRunSetupActivity.class);
        FirstRunSetupActivity wizard = Robolectric.buildActivity(FirstRunSetupActivity.class).setup().get();
        wizard.findViewById(R.id.radioTron).performClick();
        for (int i = 0; i < 3; i++) {
            wizard.findViewById(R.id.btnNext).performClick();
        }
        wizard.findViewById(R.id.btnFinish).performClick();
        waitUntil("the wizard to finish", wizard::isFinishing);
        assertStarted(LoginActivity.class);
        assertTrue(prefs().getBoolean("first_run_completed", false));
        assertEquals("tron", prefs().getString("selected_theme", null));

        LoginActivity login = login("alice", "alice-pass");
        waitUntil("the login to finish", login::isFinishing);
        assertStarted(MainActivity.class);
        assertEquals(1, prefs().getInt("user_id", -1));
        assertEquals("alice", signedInUser().username);

        MainActivity main = openMain();
        shown(main, ContactsFragment.class);
        waitUntil("alice to be online", () -> store().users.get(1).online);
    }

    /** A wrong password shows the server's error and stores nothing; empty fields are refused before any request. */
    @Test
    public void wrongPasswordShowsTheServersError() {
        finishFirstRun();
        LoginActivity login = login("alice", "wrong");
        final TextView error = login.findViewById(R.id.textErrorMessage);
        waitUntil("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid username or password", error.getText().toString());
        assertFalse(login.isFinishing());
        assertNull(prefs().getString("auth_token", null));

        LoginActivity empty = login("", "");
        assertEquals(empty.getString(R.string.fill_all_fields),
                ((TextView) empty.findViewById(R.id.textErrorMessage)).getText().toString());
        assertTrue(store().sessions.isEmpty());
    }

    /** Logout from the main screen's toolbar; the user goes offline and the next sign-in works. */
    @Test
    public void logoutFromTheMainScreenThenSignInAgain() {
        signIn("alice");
        MainActivity main = openMain();
        waitUntil("alice to be online", () -> store().users.get(1).online);
        nextStarted();
        tap(main, main.findViewById(R.id.buttonLogout));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the logout to finish", main::isFinishing);
        assertFalse(store().users.get(1).online);
        assertStarted(LoginActivity.class);
        assertNull(prefs().getString("auth_token", null));
        assertFalse(prefs().contains("user_id"));

        // the app opened again from the launcher asks for a sign-in, not the main screen
        assertTrue(openMain().isFinishing());
        assertStarted(LoginActivity.class);

        LoginActivity login = login("bob", "bob-pass");
        waitUntil("the login to finish", login::isFinishing);
        assertStarted(MainActivity.class);
        assertEquals(2, prefs().getInt("user_id", -1));
    }

    /** Logout from the profile page returns to the login screen. */
    @Test
    public void logoutFromTheProfile() {
        signIn("alice");
        MainActivity main = openMain();
        main.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottomNavigation)
                .setSelectedItemId(R.id.nav_profile);
        ProfileFragment profile = shown(main, ProfileFragment.class);
        nextStarted();
        profile.requireView().findViewById(R.id.logoutButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertStarted(LoginActivity.class);
        assertNull(prefs().getString("auth_token", null));
        assertTrue(main.isFinishing());
    }

    /** The loggers read the user_id the login stored (an int in "TelneLor") and send it with their entries. */
    @Test
    public void loggersSendTheSignedInUsersId() {
        signIn("bob");
        prefs().edit().putBoolean("whisper_rsa_enabled", true).commit();
        openMain();
        waitUntil("a debug event from bob", () -> store().table(standin.backend.LogRoutes.DEBUG_LOGS_TABLE)
                .where("host", "logs.example").stream().anyMatch(r -> "2".equals(r.get("user_id"))));
        waitUntil("a security event from bob", () -> store().table(standin.backend.LogRoutes.SECURITY_LOGS_TABLE)
                .find("user_id", "2") != null);
    }
}
