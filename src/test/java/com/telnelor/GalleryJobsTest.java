package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.telnelor.activities.*;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.backend.GalleryRoutes;

/** Galleries and photos: on the group page, the album and gallery screens, and rated content. */
public class GalleryJobsTest extends GroupPageTest {

    private Object gallery(String name) {
        return insert(GalleryRoutes.GALLERIES_TABLE, "group_id", 1, "gallery_name", name.toLowerCase(),
                "display_name", name).get("id");
    }

    private Map<String, Object> photo(Object gallery, String name) {
        return insert(GalleryRoutes.PHOTOS_TABLE, "group_id", 1, "gallery_id", gallery, "original_name", name,
                "file_url", store().saveFile("ptt-server.example", name, "image/png", new byte[] {1}).url);
    }

    private List<Map<String, Object>> photosOf(Object gallery) {
        return store().table(GalleryRoutes.PHOTOS_TABLE).where("gallery_id", gallery);
    }

    /** The result of the image picker the screen started: a 4 x 3 PNG. */
    private void pickImage(Activity screen) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().setData(pickedFile("dawn.png", png.toByteArray())));
    }

    /** Albums on the group page: create (a name is required), open, delete. */
    @Test
    public void managerCreatesOpensAndDeletesAlbums() {
        gallery("Trips");
        openGroup("carol", 1);
        waitUntil("the album", () -> count(find(R.id.galleryRecyclerView)) == 1
                && find(R.id.galleryAddButton).getVisibility() == View.VISIBLE);
        find(R.id.galleryAddButton).performClick();
        confirm();
        assertEquals("Album name is required", toast());
        find(R.id.galleryAddButton).performClick();
        type(dialogView(), R.id.albumNameEditText, "Night Ops!");
        confirm();
        waitUntil("the new album", () -> count(find(R.id.galleryRecyclerView)) == 2);
        assertEquals("night_ops_", store().table(GalleryRoutes.GALLERIES_TABLE).find("display_name", "Night Ops!").get("gallery_name"));

        row(find(R.id.galleryRecyclerView), 1).performClick();
        Intent album = nextStarted();
        assertEquals(GalleryAlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("Night Ops!", album.getStringExtra("album_name"));
        assertTrue(album.getBooleanExtra("can_manage", false));

        row(find(R.id.galleryRecyclerView), 0).performLongClick();
        clickDialogItem(1);
        confirm();
        waitUntil("the delete", () -> count(find(R.id.galleryRecyclerView)) == 1);
        assertNull(store().table(GalleryRoutes.GALLERIES_TABLE).find("display_name", "Trips"));
    }

    /** The album lists, uploads and deletes photos; a photo opens full screen. */
    @Test
    public void albumShowsUploadsAndDeletesPhotos() throws Exception {
        Object trips = gallery("Trips");
        photo(trips, "coast.png");
        signIn("alice");
        Activity album = start(GalleryAlbumActivity.class, "album_id", trips, "album_name", "Trips", "group_id", 1,
                "can_manage", true);
        RecyclerView photos = album.findViewById(R.id.photosRecyclerView);
        waitUntil("the photos", () -> count(photos) == 1);
        assertEquals("1 photo", text(root(album), R.id.albumStatsTextView));
        row(photos, 0).performClick();
        Activity full = start(nextStarted());
        assertEquals(1, ((ViewPager2) full.findViewById(R.id.fullScreenViewPager)).getAdapter().getItemCount());
        assertEquals("1 / 1", text(root(full), R.id.photoPositionText));

        album.findViewById(R.id.addPhotoFab).performClick();
        pickImage(album);
        waitUntil("the upload", () -> count(photos) == 2);
        assertEquals(4, photosOf(trips).get(1).get("width"));

        row(photos, 0).performLongClick();
        clickDialogItem(1);
        confirm();
        waitUntil("the delete", () -> count(photos) == 1);
        assertEquals("coast.png", photosOf(trips).get(0).get("original_name"));
    }

    /** The galleries screen opens a gallery; a manager creates one (a name is required). */
    @Test
    public void galleriesScreenOpensAndCreatesGalleries() {
        gallery("Trips");
        signIn("bob");
        Activity member = start(PhotoGalleryActivity.class, "group_id", 1, "show_all_albums", true);
        RecyclerView list = member.findViewById(R.id.galleriesRecyclerView);
        waitUntil("the galleries", () -> count(list) == 1);
        assertEquals(View.GONE, member.findViewById(R.id.createGalleryFab).getVisibility());
        row(list, 0).performClick();
        Intent open = nextStarted();
        assertEquals(GalleryDetailActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.getBooleanExtra("can_upload", true));

        signIn("carol");
        Activity screen = start(PhotoGalleryActivity.class, "group_id", 1, "can_manage", true);
        RecyclerView galleries = screen.findViewById(R.id.galleriesRecyclerView);
        waitUntil("the galleries", () -> count(galleries) == 1);
        screen.findViewById(R.id.createGalleryFab).performClick();
        EditText name = latestDialog().findViewById(R.id.galleryNameEditText);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please enter a gallery name", name.getError().toString());
        name.setText("Vehicles");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the new gallery", () -> count(galleries) == 2);
        assertEquals("vehicles", store().table(GalleryRoutes.GALLERIES_TABLE).find("display_name", "Vehicles").get("gallery_name"));
    }

    /** Photos of a gallery, upload, caption and delete. */
    @Test
    public void galleryDetailUploadsCaptionsAndDeletesPhotos() throws Exception {
        Object trips = gallery("Trips");
        photo(trips, "coast.png");
        signIn("alice");
        Activity screen = start(GalleryDetailActivity.class, "group_id", 1, "gallery_id", trips, "gallery_name", "Trips",
                "can_manage", true, "can_upload", true);
        RecyclerView photos = screen.findViewById(R.id.photosRecyclerView);
        waitUntil("the photos", () -> count(photos) == 1);
        row(photos, 0).performClick();
        Intent view = nextStarted();
        assertEquals(MediaViewerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(photosOf(trips).get(0).get("file_url"), view.getStringExtra("media_url"));

        screen.findViewById(R.id.uploadPhotosFab).performClick();
        pickImage(screen);
        waitUntil("the upload", () -> count(photos) == 2);
        assertEquals(3, photosOf(trips).get(1).get("height"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        row(photos, 0).performLongClick();
        clickDialogItem(1);
        views(dialogView(), EditText.class).get(0).setText("Dawn patrol");
        confirm();
        waitUntil("the caption", () -> "Dawn patrol".equals(photosOf(trips).get(1).get("caption")));
        row(photos, 1).performLongClick();
        clickDialogItem(2);
        confirm();
        waitUntil("the delete", () -> count(photos) == 1);
        assertEquals("Dawn patrol", photosOf(trips).get(0).get("caption"));
    }

    /** Browse the group's rated content, rate it and rate it again; someone outside the group sees none. */
    @Test
    public void featuredContentIsBrowsedAndRated() {
        Object trips = gallery("Trips");
        Map<String, Object> coast = photo(trips, "coast.png");
        Map<String, Object> dawn = photo(trips, "dawn.png");
        insert(GalleryRoutes.RATINGS_TABLE, "content_id", coast.get("id"), "user_id", 2, "rating", "funny");
        signIn("alice");
        Activity screen = start(FeaturedContentViewerActivity.class, "group_id", 1, "initial_position", 0);
        ViewPager2 pager = screen.findViewById(R.id.viewPager);
        waitUntil("the content", () -> pager.getAdapter().getItemCount() == 2);
        assertEquals("1 rating • 😄 1", text(root(screen), R.id.ratingStatsText));
        pager.setCurrentItem(1, false);
        assertEquals("No ratings yet - be the first!", text(root(screen), R.id.ratingStatsText));

        screen.findViewById(R.id.btnRatingEpic).performClick();
        waitUntil("the rating", () -> "Rating submitted!".equals(toast()));
        assertEquals("Your rating: Epic", text(root(screen), R.id.currentRatingText));
        Map<String, Object> rating = store().table(GalleryRoutes.RATINGS_TABLE).find("user_id", 1);
        assertEquals(dawn.get("id"), rating.get("content_id"));
        assertEquals("epic", rating.get("rating"));
        // rating again replaces the earlier rating in the counts
        screen.findViewById(R.id.btnRatingFunny).performClick();
        waitUntil("the new rating", () -> text(root(screen), R.id.currentRatingText).equals("Your rating: Funny"));
        assertEquals("1 rating • 😄 1", text(root(screen), R.id.ratingStatsText));

        signIn("dave");
        Activity outsider = start(FeaturedContentViewerActivity.class, "group_id", 1, "initial_position", 0);
        waitUntil("the refusal", outsider::isFinishing);
        assertEquals("Failed to load featured content", toast());
    }
}
