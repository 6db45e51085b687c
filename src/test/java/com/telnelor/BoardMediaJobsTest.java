package com.telnelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.telnelor.activities.ImageGalleryActivity;
import com.telnelor.activities.MediaViewerActivity;
import com.telnelor.fragments.BoardEnhancedFragment;
import com.telnelor.fragments.BoardsListFragment;

import org.junit.Test;

import java.util.ArrayList;

import standin.backend.BoardRoutes;

/** The board's media section and the boards list with its way back. */
public class BoardMediaJobsTest extends BoardJobsBase {
    private static final byte[] MP4 = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};

    private void openMedia(String counts) {
        openBoardTab();
        click(R.id.layoutMediaIcon);
        waitUntil(counts, () -> counts.equals(text(main.getWindow().getDecorView(), R.id.textFilesCount)));
    }

    private View feedRow(int position) {
        return row(find(R.id.recyclerViewMediaFeed), position);
    }

    private void options(int position, int choice) {
        feedRow(position).findViewById(R.id.moreOptions).performClick();
        clickDialogItem(choice);
    }

    private void waitCounts(String counts) {
        waitUntil(counts, () -> counts.equals(text(main.getWindow().getDecorView(), R.id.textFilesCount)));
    }

    /** Feed, FAB menu, photo and video uploads, taps open gallery and viewer. */
    @Test
    public void mediaSectionUploadsFilesAndOpensThem() {
        openMedia("0 files, 0 folders");
        click(R.id.fabMainMedia);
        assertEquals(View.VISIBLE, find(R.id.fabUploadPhoto).getVisibility());
        click(R.id.fabUploadPhoto);
        assertEquals(View.GONE, find(R.id.fabUploadPhoto).getVisibility());
        answer(main, new Intent().setData(pickedFile("dock.png", PNG)));
        assertToast("Upload successful!");
        assertEquals(View.GONE, find(R.id.uploadProgressBar).getVisibility());
        waitCounts("1 files, 0 folders");
        click(R.id.fabMainMedia);
        click(R.id.fabUploadVideo);
        answer(main, new Intent().setData(pickedFile("clip.mp4", MP4)));
        waitCounts("2 files, 0 folders");
        String pngUrl = (String) store().table(BoardRoutes.MEDIA_TABLE).get(1).get("file_url");
        assertArrayEquals(PNG, download(pngUrl));

        feedRow(1).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getParcelableArrayListExtra("imageList").size());
        assertEquals(0, gallery.getIntExtra("position", -1));
        feedRow(0).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("video", viewer.getStringExtra("media_type"));
        assertEquals("clip.mp4", viewer.getStringExtra("file_name"));
    }

    /** Create folder, folder rename and delete, file download, rename (not offered by the API) and move. */
    @Test
    public void folderAndFileOptions() {
        upload("bob", 1, "notes.pdf", "%PDF-1.4".getBytes());
        openMedia("1 files, 0 folders");
        click(R.id.fabMainMedia);
        click(R.id.fabCreateFolder);
        typeAndConfirm("Docs");
        assertToast("Folder created: Docs");
        waitCounts("1 files, 1 folders");

        options(0, 1);
        typeAndConfirm("Manuals");
        assertToast("Folder renamed to: Manuals");
        settle(); // the feed reloads (its list emptied until the answers come); a user waits for it
        assertEquals("Manuals", store().table(BoardRoutes.FOLDERS_TABLE).get(1).get("folder_name"));

        options(1, 0);
        assertToast("Download started: notes.pdf");
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        options(1, 2);
        typeAndConfirm("manual.pdf");
        assertToast("File renaming is not yet implemented in the API");
        options(1, 1);
        clickDialogItem(1);
        assertToast("Moved to: Manuals");
        assertEquals(1, store().table(BoardRoutes.MEDIA_TABLE).get(1).get("folder_id"));
        waitCounts("0 files, 1 folders");

        options(0, 2);
        confirm();
        assertToast("Folder deleted");
        assertTrue(store().table(BoardRoutes.FOLDERS_TABLE).all().isEmpty());
        assertTrue(store().table(BoardRoutes.MEDIA_TABLE).all().isEmpty());
    }

    /**
     * The Board tab with no group page open lists the boards of the user's groups, a
     * board's polls icon, the toolbar's way back.
     */
    @Test
    public void boardsListOpensABoardSectionAndBackReturns() {
        startMain();
        find(R.id.nav_board).performClick();
        waitUntil("boards", () -> count(R.id.recyclerViewBoards) == 1);
        View board = row(find(R.id.recyclerViewBoards), 0);
        assertEquals("Dispatch Board", text(board, R.id.boardNameTextView));
        board.findViewById(R.id.pollsIconLayout).performClick();
        waitUntil("board", () -> current() instanceof BoardEnhancedFragment && current().getView() != null);
        assertEquals(View.VISIBLE, find(R.id.layoutPollsSection).getVisibility());

        ArrayList<View> back = new ArrayList<>();
        find(R.id.toolbarBoard).findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        back.get(0).performClick();
        waitUntil("boards again", () -> current() instanceof BoardsListFragment);
    }
}
