package com.telnelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.GroupPresentationFragment;
import com.telnelor.models.Group;

import org.robolectric.Robolectric;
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

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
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
