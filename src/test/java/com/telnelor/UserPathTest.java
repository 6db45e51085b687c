package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.telnelor.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

    /** A finger tap on the view's centre, dispatched through the activity as the screen delivers it. */
    protected static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            activity.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The activity started last (null when none), consumed. */
    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the latest dialog's button (DialogInterface.BUTTON_POSITIVE ...), of either AlertDialog kind. */
    protected static void clickDialogButton(int which) {
        Dialog d = latestDialog();
        View button = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks an item of the latest list dialog by its text. */
    protected static void clickDialogItem(String text) {
        Dialog d = latestDialog();
        android.widget.ListView list = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no dialog item " + text);
    }

    /** The row of a list that shows this text, after laying the list out as the screen would. */
    protected static View row(androidx.recyclerview.widget.RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the view or one of its children shows this text. */
    protected static boolean shows(View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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
