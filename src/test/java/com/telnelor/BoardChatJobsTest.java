package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.LikedVideosActivity;
import com.telnelor.activities.UnifiedVideoPlayerActivity;
import com.telnelor.fragments.BoardEnhancedFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.backend.BoardRoutes;
import standin.backend.VideoRoutes;

/** The Board tab's chat: messages, GIFs, video ratings and liked videos, ticks. */
public class BoardChatJobsTest extends BoardJobsBase {
    private static final String VIDEO = "https://youtu.be/abc123";

    private RecyclerView chat() {
        return find(R.id.recyclerViewMessages);
    }

    private View section(int id) {
        return find(id);
    }

    /** Open with bob's message, sections, send (an empty message is refused). */
    @Test
    public void boardTabShowsChatSwitchesSectionsAndSendsText() {
        as("bob", "POST", "board/messages", "{\"group_id\":1,\"message\":\"Morning all\"}");
        assertTrue(openBoardTab() instanceof BoardEnhancedFragment);
        waitUntil("bob's message", () -> count(R.id.recyclerViewMessages) == 1);
        View bob = row(chat(), 0);
        assertEquals("Morning all", text(bob, R.id.textMessageReceived));
        assertEquals("Bob Driver", text(bob, R.id.textSenderReceived));

        click(R.id.layoutMediaIcon);
        assertEquals(View.VISIBLE, section(R.id.layoutMediaSection).getVisibility());
        assertEquals(View.GONE, section(R.id.layoutChatSection).getVisibility());
        click(R.id.buttonPollsNav);
        assertEquals(View.VISIBLE, section(R.id.layoutPollsSection).getVisibility());
        click(R.id.layoutChatIcon);
        assertEquals(View.VISIBLE, section(R.id.layoutChatSection).getVisibility());

        click(R.id.buttonSendMessage);
        assertToast("Please enter a message");
        ((EditText) find(R.id.editTextMessage)).setText("On my way");
        click(R.id.buttonSendMessage);
        assertToast("Message sent");
        assertEquals("", ((EditText) find(R.id.editTextMessage)).getText().toString());
        assertEquals("On my way", store().table(BoardRoutes.MESSAGES_TABLE).get(2).get("message"));
        later(600);
        waitUntil("own message", () -> count(R.id.recyclerViewMessages) == 2);
        View mine = row(chat(), 0);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.containerSent).getVisibility());
        assertEquals("On my way", text(mine, R.id.textMessageSent));

        // Back within the half second before the refresh after sending closes the board cleanly.
        ((EditText) find(R.id.editTextMessage)).setText("Leaving now");
        click(R.id.buttonSendMessage);
        assertToast("Message sent");
        main.onBackPressed();
        mainController.pause().stop().destroy();
        later(600);
    }

    /** The picker lists the catalogue, searches a category, and the picked GIF is posted. */
    @Test
    public void gifPickerSendsAServerCopyOfThePickedGif() {
        openBoardTab();
        click(R.id.buttonSelectGif);
        Dialog picker = showing(ShadowDialog.getLatestDialog());
        RecyclerView gifs = picker.findViewById(R.id.recyclerViewGifs);
        waitUntil("trending", () -> gifs.getAdapter().getItemCount() == 7);
        picker.findViewById(R.id.buttonAnimals).performClick();
        waitUntil("animals", () -> gifs.getAdapter().getItemCount() == 2);
        row(gifs, 0).performClick();
        assertToast("GIF sent!");
        Map<String, Object> sent = store().table(BoardRoutes.MESSAGES_TABLE).get(1);
        assertEquals("GIF: Happy Dog Wagging", sent.get("message"));
        String copy = (String) sent.get("gif_url");
        assertTrue(copy, copy.startsWith("https://ptt-server.example/uploads/board/1/"));
        assertNotNull(store().uploads.get(copy.substring(copy.indexOf("/uploads/"))));
        waitUntil("gif bubble", () -> count(R.id.recyclerViewMessages) == 1);
        assertEquals(View.VISIBLE, row(chat(), 0).findViewById(R.id.imageGifSent).getVisibility());
    }

    /** Chat video ratings, filters and crown, liked videos: list, search, unlike. */
    @Test
    public void ratedVideosFilterAndLikedVideosPage() {
        as("bob", "POST", "board/messages", "{\"group_id\":1,\"message\":\"lol " + VIDEO + "\"}");
        as("carol", "POST", "board/messages", "{\"group_id\":1,\"message\":\"watch https://vimeo.com/42\"}");
        openBoardTab();
        waitUntil("videos", () -> count(R.id.recyclerViewMessages) == 2);
        assertEquals("2 videos", text(main.getWindow().getDecorView(), R.id.textVideoCount));
        View bob = row(chat(), 1);
        settle(); // the row's ratings have loaded, as the user sees them before rating
        assertEquals("YouTube", text(bob, R.id.videoSourceReceived));
        bob.findViewById(R.id.ratingHilariousReceived).performClick();
        assertToast("Rated as hilarious!");
        assertEquals("(1)", text(bob, R.id.videoRatingCountReceived));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.videoHilariousIndicatorReceived).getVisibility());

        click(R.id.buttonFilterRated);
        waitUntil("rated only", () -> count(R.id.recyclerViewMessages) == 1);
        click(R.id.buttonFilterNew);
        waitUntil("all videos", () -> count(R.id.recyclerViewMessages) == 2);

        click(R.id.imageViewCrown);
        Intent liked = shadowOf(main).getNextStartedActivity();
        assertEquals(LikedVideosActivity.class.getName(), liked.getComponent().getClassName());
        assertEquals(1, liked.getIntExtra("group_id", -1));
        LikedVideosActivity page = Robolectric.buildActivity(LikedVideosActivity.class, liked).setup().get();
        RecyclerView list = page.findViewById(R.id.recyclerViewLikedVideos);
        waitUntil("liked video", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(VIDEO, text(row(list, 0), R.id.textViewVideoUrl));
        waitUntil("podium", () -> "Bob Driver".equals(text(page.getWindow().getDecorView(), R.id.textViewFirstName)));
        assertEquals("3", text(page.getWindow().getDecorView(), R.id.textViewFirstScore));
        // closed before its replies come: they are dropped, not loaded into the gone screen
        Robolectric.buildActivity(LikedVideosActivity.class, liked).setup().pause().stop().destroy();
        settle();

        ((EditText) page.findViewById(R.id.editTextSearch)).setText("vimeo");
        page.findViewById(R.id.buttonSearch).performClick();
        waitUntil("no match", () -> page.findViewById(R.id.layoutEmptyState).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.buttonClear).performClick();
        waitUntil("listed again", () -> list.getVisibility() == View.VISIBLE);
        row(list, 0).findViewById(R.id.buttonUnlike).performClick();
        waitUntil("unliked", () -> store().table(VideoRoutes.RATINGS_TABLE).all().isEmpty());
        waitUntil("empty", () -> page.findViewById(R.id.layoutEmptyState).getVisibility() == View.VISIBLE);
    }

    /** The thumbnail opens the player, which hands the video on and asks for a rating. */
    @Test
    public void videoThumbnailOpensPlayerThatRatesTheVideo() {
        as("bob", "POST", "board/messages", "{\"group_id\":1,\"message\":\"" + VIDEO + "\"}");
        openBoardTab();
        waitUntil("video", () -> count(R.id.recyclerViewMessages) == 1);
        row(chat(), 0).findViewById(R.id.videoThumbnailReceived).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(UnifiedVideoPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(VIDEO, open.getStringExtra("video_url"));

        UnifiedVideoPlayerActivity player = Robolectric.buildActivity(UnifiedVideoPlayerActivity.class, open).setup().get();
        assertEquals(VIDEO, shadowOf(player).getNextStartedActivity().getDataString());
        android.app.AlertDialog rating = (android.app.AlertDialog) showing(ShadowDialog.getLatestDialog());
        rating.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil("rating stored", () -> store().table(VideoRoutes.RATINGS_TABLE).all().size() == 1);
        assertEquals("very_funny", store().table(VideoRoutes.RATINGS_TABLE).all().get(0).get("rating"));
        assertEquals(1, store().table(VideoRoutes.RATINGS_TABLE).all().get(0).get("user_id"));
    }

    /** Link previews: a video site without a thumbnail service shows the image its page names; a late one is dropped. */
    @Test
    public void videoLinkShowsThePreviewImageOfItsPage() {
        as("bob", "POST", "board/messages", "{\"group_id\":1,\"message\":\"https://www.dailymotion.com/video/x8kq2\"}");
        openBoardTab();
        waitUntil("video", () -> count(R.id.recyclerViewMessages) == 1);
        ImageView thumbnail = row(chat(), 0).findViewById(R.id.videoThumbnailReceived);
        assertEquals("Dailymotion", text(row(chat(), 0), R.id.videoSourceReceived));
        waitUntil("preview image", () -> !(thumbnail.getDrawable() instanceof android.graphics.drawable.GradientDrawable));

        // A rebind asks for the preview again; it arrives after the screen is closed and is dropped.
        chat().getAdapter().notifyDataSetChanged();
        row(chat(), 0);
        mainController.pause().stop().destroy();
        long end = System.currentTimeMillis() + 1500;
        waitUntil("the late preview", () -> System.currentTimeMillis() > end);
    }

    /** Delivery ticks on own messages, and delete after confirming. */
    @Test
    public void ownMessageShowsDeliveredTickThenDeletes() {
        as("alice", "POST", "board/messages", "{\"group_id\":1,\"message\":\"Shift change at six\"}");
        openBoardTab();
        waitUntil("message", () -> count(R.id.recyclerViewMessages) == 1);
        ImageView tick = row(chat(), 0).findViewById(R.id.imageDeliveryStatusSent);
        assertEquals(R.drawable.ic_message_sent, shadowOf(tick.getDrawable()).getCreatedFromResId());

        as("bob", "GET", "board/messages/1?limit=50", null);
        waitPassing("delivered tick", () -> shadowOf(((ImageView) row(chat(), 0)
                .findViewById(R.id.imageDeliveryStatusSent)).getDrawable()).getCreatedFromResId() == R.drawable.ic_message_delivered);

        row(chat(), 0).performLongClick();
        AlertDialog confirm = (AlertDialog) showing(ShadowDialog.getLatestDialog());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertToast("Message deleted");
        assertTrue(store().table(BoardRoutes.MESSAGES_TABLE).all().isEmpty());
        assertEquals(0, count(R.id.recyclerViewMessages));
    }
}
