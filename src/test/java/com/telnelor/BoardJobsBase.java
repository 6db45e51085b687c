package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnelor.activities.MainActivity;
import com.telnelor.models.Group;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Shared steps of the board tests: alice in MainActivity, other users through the server's API. */
public abstract class BoardJobsBase extends StandInTest {
    private static final OkHttpClient HTTP = new OkHttpClient();
    protected MainActivity main;
    protected org.robolectric.android.controller.ActivityController<MainActivity> mainController;

    /** Signs alice in and opens MainActivity. */
    protected MainActivity startMain() {
        signIn("alice");
        enableBoard(1);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        return main;
    }

    /**
     * Opens Dispatch's group page state and taps the Board tab, as a user does, and lets the
     * board's first loads end (each reload binds the rows anew).
     */
    protected Fragment openBoardTab() {
        startMain();
        Group dispatch = new Group("Dispatch", true);
        dispatch.setId(1);
        dispatch.setUserRole("owner");
        main.setCurrentGroupForBoard(dispatch);
        View tab = main.findViewById(R.id.nav_board);
        if (tab != null) {
            tab.performClick();
        } else {
            ((com.google.android.material.bottomnavigation.BottomNavigationView) find(R.id.bottomNavigation))
                    .setSelectedItemId(R.id.nav_board);
        }
        waitUntil("board shown", () -> current() != null && current().getView() != null);
        settle();
        return current();
    }

    protected Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** What another user's app sends: the JSON answer of an API call made with that user's token. */
    protected JsonObject as(String username, String method, String path, String json) {
        String token = store().newSession(store().userByLogin(username));
        RequestBody body = json == null ? null : RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().url("https://ptt-server.example/api/" + path)
                .header("Authorization", "Bearer " + token).method(method, body).build();
        try (okhttp3.Response response = HTTP.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A file another user's app puts on a board: the JSON answer of POST board/media. */
    protected JsonObject upload(String username, int groupId, String name, byte[] data) {
        String token = store().newSession(store().userByLogin(username));
        RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("group_id", String.valueOf(groupId))
                .addFormDataPart("media_file", name, RequestBody.create(MediaType.parse("*/*"), data)).build();
        Request request = new Request.Builder().url("https://ptt-server.example/api/board/media")
                .header("Authorization", "Bearer " + token).post(body).build();
        try (okhttp3.Response response = HTTP.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What a url serves (a browser's or Glide's view of an uploaded file). */
    protected byte[] download(String url) {
        try (okhttp3.Response response = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().bytes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the condition while time passes (for loads the app starts after a delay). */
    protected void waitPassing(String what, java.util.function.BooleanSupplier condition) {
        waitUntil(what, () -> {
            later(300);
            return condition.getAsBoolean();
        });
    }

    /** Lets time pass on the main looper (delayed reloads, refresh ticks). */
    protected void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected <T extends View> T find(int id) {
        return main.findViewById(id);
    }

    protected void click(int id) {
        find(id).performClick();
        waitUntil("idle", () -> true);
    }

    protected int count(int listId) {
        return count((RecyclerView) find(listId));
    }

    /** Waits for this toast (later toasts may follow it), then forgets the toasts shown so far. */
    protected void assertToast(String expected) {
        waitUntil("toast " + expected, () -> ShadowToast.showedToast(expected));
        ShadowToast.reset();
    }

    /** The picked file a picker answers with: a file in the app's cache holding these bytes. */
    protected Uri pickedFile(String name, byte[] data) {
        try {
            File f = new File(context.getCacheDir(), name);
            Files.write(f.toPath(), data);
            return Uri.fromFile(f);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Types into the text field of the dialog shown last and presses its positive button. */
    protected void typeAndConfirm(String text) {
        views(dialogView(), android.widget.EditText.class).get(0).setText(text);
        confirm();
    }

    protected static Dialog showing(Dialog dialog) {
        assertEquals(true, dialog != null && dialog.isShowing());
        return dialog;
    }

    protected static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13};
}
