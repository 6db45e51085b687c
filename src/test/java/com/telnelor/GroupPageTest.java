package com.telnelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.GroupPresentationFragment;
import com.telnelor.models.Group;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.backend.Store;

/** Helpers of the group page's tests: the page opened as the groups list opens it, rows, dialogs. */
public abstract class GroupPageTest extends StandInTest {
    /** A one-page PDF. */
    protected static final byte[] PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    protected MainActivity main;

    /** Signed in as user, with the group's page open the way a tap in the groups list opens it. */
    protected GroupPresentationFragment openGroup(String user, int groupId) {
        signIn(user);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Store.Group g = store().group(groupId);
        Group group = new Group(g.name, g.isPublic);
        group.setId(g.id);
        group.setDescription(g.description);
        main.openGroupPresentation(group);
        waitUntil("the group page", () -> page() != null && page().isResumed());
        // the section buttons are wired 100 ms after the view is made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return page();
    }

    protected GroupPresentationFragment page() {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return f instanceof GroupPresentationFragment ? (GroupPresentationFragment) f : null;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T find(int id) {
        return (T) page().requireView().findViewById(id);
    }

    /** A server record, as the app's earlier calls would have left it. */
    protected Map<String, Object> insert(String table, Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return store().table(table).insert(row);
    }

    protected static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** The row at position, laid out so its click handlers know their position. */
    protected static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap as the activity's touch handling sees it (MainActivity's toolbar acts on touches). */
    protected static void tap(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        Activity activity = (Activity) v.getContext();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A screen with the extras its callers put (Integer, Boolean or String values). */
    protected Activity start(Class<? extends Activity> screen, Object... extras) {
        Intent intent = new Intent(context, screen);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Integer) intent.putExtra((String) extras[i], (Integer) v);
            else if (v instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) v);
            else intent.putExtra((String) extras[i], (String) v);
        }
        return start(intent);
    }

    /** The screen an intent names, as the system starts it. */
    @SuppressWarnings("unchecked")
    protected static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The latest dialog, once the main looper ran what its show() posted. */
    protected static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first text field of the latest dialog. */
    protected static EditText field() {
        return field(dialog().getWindow().getDecorView());
    }

    private static EditText field(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = field(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks an item of the latest list dialog. */
    protected static void pick(int which) {
        dialog().getListView().performItemClick(null, which, which);
    }

    /** Presses the latest dialog's OK button; AlertDialog hands the press on through the main looper. */
    protected static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A file the user picks, served by the app's FileProvider as a picker hands it over. */
    protected Uri pickedFile(String name, byte[] data) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        // The provider's own file descriptors need JVM internals; its name, size and type do not.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        return uri;
    }
}
