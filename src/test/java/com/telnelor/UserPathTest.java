package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.telnelor.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.backend.MessageRoutes;
import standin.backend.Store;

/** Helpers the sign-in, main-screen, contacts and call-log tests share: how a user taps and looks. */
public abstract class UserPathTest extends StandInTest {

    /** The last main screen opened, to pause, resume or stop it. */
    protected ActivityController<MainActivity> mainScreen;

    /** The main screen as the launcher opens it, settled. */
    protected MainActivity openMain() {
        return openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected MainActivity openMain(Intent intent) {
        mainScreen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitUntil("the main screen to settle", () -> true);
        return mainScreen.get();
    }

    protected void assertStarted(Class<?> screen) {
        Intent next = nextStarted();
        assertNotNull("no screen started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    /** Waits until the main screen's fragment container shows this kind of fragment. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown(MainActivity main, Class<T> kind) {
        waitUntil(kind.getSimpleName() + " to show", () -> kind.isInstance(current(main)));
        return (T) current(main);
    }

    protected static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** A voice message the sender sent the user, kept by the server as POST messages/send keeps it. */
    protected Map<String, Object> serverMessage(int from, int to) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sender_id", from);
        m.put("recipient_type", "user");
        m.put("recipient_id", to);
        m.put("recipients", new ArrayList<>(Collections.singletonList(to)));
        m.put("duration", 3);
        m.put("audio", new byte[] {1, 2, 3, 4});
        m.put("audio_type", "audio/3gpp");
        m.put("created_at", Store.now());
        m.put("created_ms", System.currentTimeMillis());
        m.put("delivered_to", new ArrayList<Integer>());
        m.put("played_by", new ArrayList<Integer>());
        return store().table(MessageRoutes.MESSAGES_TABLE).insert(m);
    }
}
