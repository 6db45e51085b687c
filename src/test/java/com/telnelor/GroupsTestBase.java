package com.telnelor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.GroupsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the group tests: the Groups screen in MainActivity, its rows and dialogs. */
public abstract class GroupsTestBase extends StandInTest {
    protected MainActivity main;
    protected GroupsFragment groups;

    /** Signs in and shows a fragment in MainActivity's container, as the tabs do. */
    protected <F extends Fragment> F show(String user, F fragment) {
        signIn(user);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow();
        return fragment;
    }

    /** The Groups tab of this user, once the server's list is shown. */
    protected void openGroups(String user) {
        ShadowToast.reset();
        seenToasts = 0;
        groups = show(user, new GroupsFragment());
        toast("Loaded ");
    }

    protected RecyclerView list() {
        return groups.requireView().findViewById(R.id.recyclerViewGroups);
    }

    /** The list row showing this text, once the list shows it. */
    protected View row(String name) {
        View[] found = new View[1];
        waitUntil("row " + name, () -> {
            RecyclerView rv = list();
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            for (int i = 0; i < rv.getChildCount() && found[0] == null; i++) {
                found[0] = find(rv.getChildAt(i), name) != null ? rv.getChildAt(i) : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first view under root whose text contains text (the innermost holder of it). */
    protected static View find(View root, String text) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return root instanceof TextView && ((TextView) root).getText().toString().contains(text) ? root : null;
    }

    /** The view of the dialog on top. */
    protected static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d.getWindow().getDecorView();
    }

    /** The list of the top dialog (a platform or an AndroidX AlertDialog), or null. */
    private static ListView listView() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView() : null;
    }

    /** Picks the item of the top dialog's list that contains text. */
    protected void pick(String text) {
        ListView lv = listView();
        for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).toString().contains(text)) {
                lv.performItemClick(null, i, i);
                waitUntil("dialog", () -> true);
                return;
            }
        }
        throw new AssertionError("No item " + text + " in " + items());
    }

    protected static List<String> items() {
        ListView lv = listView();
        List<String> out = new ArrayList<>();
        for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            out.add(lv.getAdapter().getItem(i).toString());
        }
        return out;
    }

    /** Types into the n-th EditText of the top dialog. */
    protected static void type(int n, String text) {
        List<EditText> edits = new ArrayList<>();
        collect(dialogView(), edits);
        edits.get(n).setText(text);
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the top dialog. */
    protected void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        waitUntil("dialog", () -> true);
    }

    /** How many of the shown toasts earlier waits have used up. */
    private int seenToasts;

    /** Waits for a toast containing text, shown after the last one waited for. */
    protected void toast(String text) {
        try {
            waitUntil("toast " + text, () -> {
                List<String> shown = toasts();
                for (int i = seenToasts; i < shown.size(); i++) {
                    if (shown.get(i).contains(text)) {
                        seenToasts = i + 1;
                        return true;
                    }
                }
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; toasts: " + toasts().subList(seenToasts, toasts().size()));
        }
    }

    private static List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (android.widget.Toast shown : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            try {
                java.lang.reflect.Field f = ShadowToast.class.getDeclaredField("text");
                f.setAccessible(true);
                out.add(String.valueOf(f.get(org.robolectric.shadow.api.Shadow.extract(shown))));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return out;
    }

    /** A picked file, as a gallery or camera hands it back. */
    protected Uri imageFile(String name) throws Exception {
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Answers the activity the screen last started for a result. */
    protected Intent answer(Activity a, Intent data) {
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
        return started;
    }
}
