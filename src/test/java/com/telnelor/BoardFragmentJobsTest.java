package com.telnelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.BoardFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.backend.BoardRoutes;

/** The share-to-board path into BoardFragment and that board's jobs. */
public class BoardFragmentJobsTest extends BoardJobsBase {

    /** Shares into the app as another app does and picks Dispatch in the board picker. */
    private void shareToDispatch(Intent share) {
        signIn("alice");
        enableBoard(1);
        mainController = Robolectric.buildActivity(MainActivity.class, share.setAction(Intent.ACTION_SEND)).setup();
        main = mainController.get();
        waitUntil("board picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickDialogItem(0);
        waitUntil("board", () -> current() instanceof BoardFragment && current().getView() != null);
        later(2600);
    }

    private List<Map<String, Object>> messages() {
        return store().table(BoardRoutes.MESSAGES_TABLE).all();
    }

    /** Shared text is posted; messages and media grid; media tap. */
    @Test
    public void sharedTextIsPostedToTheChosenBoard() {
        as("bob", "POST", "board/messages", "{\"group_id\":1,\"message\":\"Convoy leaves at nine\"}");
        upload("bob", 1, "route.png", PNG);
        shareToDispatch(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://news.example/road-closed"));
        waitUntil("shared text posted", () -> messages().size() == 2);
        assertEquals("https://news.example/road-closed", messages().get(1).get("message"));
        waitPassing("both messages", () -> count(R.id.recyclerViewMessages) == 2);
        assertEquals("Convoy leaves at nine", text(row(find(R.id.recyclerViewMessages), 1), R.id.textMessageReceived));
        waitUntil("media grid", () -> count(R.id.recyclerViewMedia) == 1);
        row(find(R.id.recyclerViewMedia), 0).performClick();
        assertToast("Viewing: route.png");
    }

    /** A shared image is uploaded to the board; the photo button points to sharing. */
    @Test
    public void sharedImageIsUploadedToTheBoard() {
        shareToDispatch(new Intent().setType("image/png").putExtra(Intent.EXTRA_STREAM, pickedFile("site.png", PNG)));
        assertToast("Image uploaded successfully!");
        Map<String, Object> media = store().table(BoardRoutes.MEDIA_TABLE).get(1);
        assertArrayEquals(PNG, download((String) media.get("file_url")));
        waitUntil("media grid", () -> count(R.id.recyclerViewMedia) == 1);
        click(R.id.buttonAddPhoto);
        assertToast("Photo sharing disabled - use external sharing instead");
    }

    /** Send, emoji, pin, copy, delete, filters, play from a message. */
    @Test
    public void boardSendsFiltersAndManagesMessages() {
        as("bob", "POST", "board/messages", "{\"group_id\":1,\"message\":\"see https://youtu.be/xyz\"}");
        shareToDispatch(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Road closed"));
        waitUntil("shared", () -> messages().size() == 2);
        EditText input = find(R.id.editTextMessage);
        waitUntil("input cleared, send off", () -> !find(R.id.buttonSendMessage).isEnabled());
        input.setText("Detour via the bridge");
        click(R.id.buttonAddEmoji);
        clickDialogItem(2);
        assertEquals("Detour via the bridge\ud83d\udc4d", input.getText().toString());
        click(R.id.buttonSendMessage);
        waitUntil("posted", () -> messages().size() == 3);
        assertEquals("Detour via the bridge\ud83d\udc4d", messages().get(2).get("message"));

        waitPassing("three messages", () -> count(R.id.recyclerViewMessages) == 3);
        RecyclerView list = find(R.id.recyclerViewMessages);
        row(list, 0).performLongClick();
        clickDialogItem(0);
        assertToast("Message pinned!");
        assertEquals(true, messages().get(2).get("is_pinned"));
        row(list, 0).performLongClick();
        clickDialogItem(1);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Detour via the bridge\ud83d\udc4d", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        row(list, 0).performLongClick();
        clickDialogItem(2);
        confirm();
        assertToast("Message deleted!");
        assertEquals(2, messages().size());

        click(R.id.buttonFilterNew);
        assertToast("Loaded 1 video messages (filter: new)");
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.textVideoCount));
        row(list, 0).performClick();
        assertToast("Finished playing message sequence");
        click(R.id.buttonFilterRated);
        assertEquals(View.VISIBLE, find(R.id.imageViewCrown).getVisibility());
        waitUntil("no rated videos", () -> count(R.id.recyclerViewMessages) == 0);
    }

    /** Delete after a refresh brought a newer message: the deleted message leaves the list at once. */
    @Test
    public void deletedMessageLeavesTheListAfterARefresh() {
        shareToDispatch(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Road closed"));
        RecyclerView list = find(R.id.recyclerViewMessages);
        waitPassing("shared message shown", () -> count(list) == 1);
        row(list, 0).performLongClick();
        clickDialogItem(2);
        as("bob", "POST", "board/messages", "{\"group_id\":1,\"message\":\"Convoy leaves at nine\"}");
        waitPassing("refreshed", () -> count(list) == 2);
        confirm();
        assertToast("Message deleted!");
        assertEquals(1, count(list));
        assertEquals("Convoy leaves at nine", text(row(list, 0), R.id.textMessageReceived));
    }
}
