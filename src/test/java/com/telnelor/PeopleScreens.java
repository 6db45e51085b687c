package com.telnelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared steps of the settings, profile, security and status screens' tests: the signed-in main
 * screen, a fragment in its container, views found by id or text, dialogs and toasts.
 */
abstract class PeopleScreens extends StandInTest {
    protected MainActivity main;

    /** MainActivity opened as this seed user. */
    protected MainActivity openMain(String user) {
        signIn(user);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("main screen", () -> true);
        while (nextStarted() != null) {
            // only what the tested steps start counts
        }
        startedServices();
        return main;
    }

    /** The fragment shown in MainActivity's container, as a caller of it shows it. */
    protected <F extends Fragment> F show(String user, F fragment) {
        openMain(user);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow();
        return fragment;
    }

    /** The settings screen of this user, opened from the main screen, after a tap on this card (0: none). */
    protected View openSettings(String user, int card) {
        openMain(user);
        main.findViewById(R.id.buttonSettings).performClick();
        waitUntil("settings", () -> current() instanceof SettingsFragment && current().getView() != null);
        View root = current().getView();
        if (card != 0) {
            click(root, card);
        }
        return root;
    }

    protected Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    protected void click(View root, int id) {
        View v = root.findViewById(id);
        if (v == null) {
            throw new AssertionError("No view " + main.getResources().getResourceEntryName(id));
        }
        v.performClick();
        waitUntil("click", () -> true);
    }

    /** The dialog last shown, once it shows this text. */
    protected Dialog dialogWith(String text) {
        waitUntil("dialog with " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && withText(d.getWindow().getDecorView(), text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog last shown that shows this text. */
    protected void press(String dialogText, int which) {
        press(dialogWith(dialogText), which);
    }

    /** Presses a button of this dialog. */
    protected void press(Dialog d, int which) {
        dialogButton(d, which).performClick();
        waitUntil("dialog button", () -> true);
    }

    protected void toastSays(String text) {
        waitUntil("toast " + text, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
    }

    /** The class name of the next activity the app started. */
    protected String startedClass() {
        Intent next = nextStarted();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /** The class names of the services started since the last call. */
    protected List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
    static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    static final int NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
}
