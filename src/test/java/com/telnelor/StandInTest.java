package com.telnelor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.telnelor.network.ApiService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import standin.backend.StandInBackend;
import standin.backend.Store;

/**
 * Base of the app's tests: the app runs under Robolectric against the stand-in backend, which
 * every test starts from its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected StandInBackend backend;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start();
        backend.reset();
        context = RuntimeEnvironment.getApplication();
        forgetSingletons();
    }

    /** The app's singletons, which keep the Context (and its preferences) they were first built with. */
    private static final String[] SINGLETONS = {"network.ApiClient", "database.AppDatabase", "utils.DebugLogger",
        "utils.DeviceTracker", "utils.SharedPreferencesManager", "utils.MuteManager", "utils.ErrorLogger",
        "utils.PTTSoundEffects", "utils.LogUploader", "utils.CacheManager", "utils.MessageGroupManager",
        "utils.VoiceEffectsManager", "utils.DebugManager", "utils.CrashLogger", "utils.GlobalAudioQueue",
        "utils.NotificationQueueManager", "utils.WhisperManager"};

    /**
     * Each test runs with a new Application; singletons built by an earlier test would still read
     * that test's preferences (the token) and files, so they are dropped and built again on use.
     */
    private static void forgetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName("com.telnelor." + name);
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)
                        && (f.getType() == c || f.getType() == ApiService.class)) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** The app's exchanges with the server end within the test that began them. */
    @After
    public void settleExchanges() {
        settle();
    }

    protected Store store() {
        return backend.store();
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
    }

    /** Past the first-run wizard, as after a user finished it. */
    protected void finishFirstRun() {
        prefs().edit().putBoolean("first_run_completed", true).putString("selected_theme", "default").commit();
    }

    /** Signed in as this seed user, holding what LoginActivity stores after a login. */
    protected Store.User signIn(String username) {
        finishFirstRun();
        Store.User u = store().userByLogin(username);
        prefs().edit()
                .putString("auth_token", store().newSession(u))
                .putInt("user_id", u.id)
                .putString("username", u.username)
                .putString("email", u.email)
                .putString("display_name", u.displayName)
                .putBoolean("is_admin", u.isAdmin)
                .putString("user_role", u.role)
                .commit();
        return u;
    }

    /** Runs the main looper until the app has had no exchange with the server for a moment. */
    protected void settle() {
        waitUntil("the app to settle", () -> backend.quietFor(300));
    }

    /** Runs the main looper and waits for the app's background work until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
