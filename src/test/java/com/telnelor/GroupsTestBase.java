package com.telnelor;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.GroupsFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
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
        return shownRow(list(), name);
    }

    /** Types into the n-th EditText of the top dialog. */
    protected static void type(int n, String text) {
        views(dialogView(), EditText.class).get(n).setText(text);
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

    /** A picked file, as a gallery or camera hands it back. */
    protected Uri imageFile(String name) throws Exception {
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

}
