package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.MediaViewerActivity;
import com.telnelor.fragments.BoardEnhancedFragment;
import com.telnelor.fragments.FolderNavigationFragment;
import com.telnelor.fragments.MediaFragment;
import com.telnelor.models.Board;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

import standin.backend.BoardRoutes;

/** MediaFragment (MED), as shown in MainActivity's container and from a board's folder, and FolderNavigationFragment (FLD). */
public class MediaFoldersJobsTest extends BoardJobsBase {

    private RecyclerView show(Fragment fragment, int listId, int items) {
        startMain();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow();
        waitUntil(items + " items", () -> count(listId) == items);
        return find(listId);
    }

    private Map<String, Object> folder(int id) {
        return store().table(BoardRoutes.FOLDERS_TABLE).get(id);
    }

    private void folder(String name) {
        as("alice", "POST", "board/folders", "{\"board_id\":1,\"folder_name\":\"" + name + "\"}");
    }

    /** List, open a file, subfolder and rename, root folder, enter a folder. */
    @Test
    public void fileManagerListsOpensAndManagesFolders() {
        folder("Reports");
        upload("bob", 1, "plan.png", PNG);
        RecyclerView list = show(MediaFragment.newInstance(1, "Dispatch"), R.id.recyclerViewMedia, 2);

        row(list, 1).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(store().table(BoardRoutes.MEDIA_TABLE).get(1).get("file_url"), viewer.getStringExtra("media_url"));
        assertEquals("plan.png", viewer.getStringExtra("file_name"));

        row(list, 0).performLongClick();
        clickDialogItem(0);
        typeAndConfirm("2024");
        assertToast("Folder created: 2024");
        assertEquals(1, folder(2).get("parent_folder_id"));
        row(list, 0).performLongClick();
        clickDialogItem(1);
        typeAndConfirm("Annual");
        assertToast("Folder renamed to: Annual");
        assertEquals("Annual", folder(1).get("folder_name"));

        click(R.id.fabCreateFolder);
        typeAndConfirm("Archive");
        assertToast("Folder created successfully");
        assertEquals(null, folder(3).get("parent_folder_id"));
        waitUntil("two folders", () -> count(R.id.recyclerViewMedia) == 3);

        row(list, 0).performClick();
        waitUntil("inside Annual", () -> count(R.id.recyclerViewMedia) == 1);
        assertEquals("2024", text(row(list, 0), R.id.text_folder_name));
    }

    /** Moving files, from the long-press dialog and from the row's menu; gallery upload. */
    @Test
    public void filesMoveIntoAFolder() {
        folder("Reports");
        upload("bob", 1, "a.png", PNG);
        upload("bob", 1, "b.png", PNG);
        RecyclerView list = show(MediaFragment.newInstance(1, "Dispatch"), R.id.recyclerViewMedia, 3);

        row(list, 1).findViewById(R.id.icon_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_move_file));
        clickDialogItem(0);
        assertToast("b.png moved successfully");
        assertEquals(1, store().table(BoardRoutes.MEDIA_TABLE).get(2).get("folder_id"));
        waitUntil("b moved", () -> count(R.id.recyclerViewMedia) == 2);

        row(list, 1).performLongClick();
        clickDialogItem(1);
        clickDialogItem(0);
        assertToast("a.png moved successfully");
        assertEquals(1, store().table(BoardRoutes.MEDIA_TABLE).get(1).get("folder_id"));
        waitUntil("a moved", () -> count(R.id.recyclerViewMedia) == 1);

        click(R.id.fabMain);
        click(R.id.fabGallery);
        answer(main, new Intent().setData(pickedFile("c.png", PNG)));
        waitPassing("uploaded to the root", () -> count(R.id.recyclerViewMedia) == 2);
        assertEquals("image", store().table(BoardRoutes.MEDIA_TABLE).get(3).get("media_type"));
    }

    /**
     * The board's media (Board tab, the board's media icon) lists each item once, also after two
     * quick taps on its media icon. A file moved into a folder of it is
     * listed when the folder's tap opens it in MediaFragment, which uploads into that folder; Back
     * brings the board's media section back with its rows and count.
     */
    @Test
    public void boardFolderOpensInTheFileManager() {
        folder("Reports");
        upload("bob", 1, "plan.png", PNG);
        startMain();
        find(R.id.nav_board).performClick();
        waitUntil("boards", () -> count(R.id.recyclerViewBoards) == 1);
        row(find(R.id.recyclerViewBoards), 0).findViewById(R.id.mediaIconLayout).performClick();
        waitUntil("the board", () -> current() instanceof BoardEnhancedFragment && current().getView() != null);
        RecyclerView feed = find(R.id.recyclerViewMediaFeed);
        waitUntil("the feed", () -> count(feed) == 2);
        find(R.id.layoutMediaIcon).performClick();
        find(R.id.layoutMediaIcon).performClick();
        settle();
        assertEquals("each item once after two taps on the media icon", 2, count(feed));
        assertEquals("1 files, 1 folders", ((android.widget.TextView) find(R.id.textFilesCount)).getText().toString());
        row(feed, 1).findViewById(R.id.moreOptions).performClick();
        clickDialogItem(1);
        clickDialogItem(1);
        assertToast("Moved to: Reports");
        waitUntil("moved", () -> count(feed) == 1);
        row(feed, 0).performClick();
        waitUntil("the folder", () -> current() instanceof MediaFragment && current().getView() != null);
        RecyclerView list = find(R.id.recyclerViewMedia);
        waitUntil("inside Reports", () -> count(list) == 1);
        assertEquals("plan.png", text(row(list, 0), R.id.text_file_name));

        click(R.id.fabMain);
        click(R.id.fabGallery);
        answer(main, new Intent().setData(pickedFile("c.png", PNG)));
        waitPassing("uploaded into Reports", () -> count(R.id.recyclerViewMedia) == 2);
        assertEquals(1, store().table(BoardRoutes.MEDIA_TABLE).get(2).get("folder_id"));

        main.onBackPressed();
        waitUntil("the board again", () -> current() instanceof BoardEnhancedFragment && current().getView() != null);
        waitUntil("its media", () -> "0 files, 1 folders".equals(
                ((android.widget.TextView) find(R.id.textFilesCount)).getText().toString()));
        assertEquals(1, count(R.id.recyclerViewMediaFeed));
    }

    /**
     * Board tab, the board's media icon, then a tap on the board's root folder Loading Bay (alice's
     * files and a subfolder in it): MediaFragment in that folder, once it lists these items.
     */
    private RecyclerView openLoadingBay(String subfolder, int items, String... files) {
        folder("Loading Bay");
        if (subfolder != null) {
            as("alice", "POST", "board/folders", "{\"board_id\":1,\"folder_name\":\"" + subfolder + "\",\"parent_folder_id\":1}");
        }
        for (int i = 0; i < files.length; i++) {
            upload("alice", 1, files[i], files[i].endsWith(".png") ? PNG : files[i].endsWith(".mp4") ? MP4 : PDF);
            as("alice", "PUT", "board/media/" + (i + 1) + "/move", "{\"folder_id\":1}");
        }
        startMain();
        find(R.id.nav_board).performClick();
        waitUntil("boards", () -> count(R.id.recyclerViewBoards) == 1);
        row(find(R.id.recyclerViewBoards), 0).findViewById(R.id.mediaIconLayout).performClick();
        waitUntil("the board", () -> current() instanceof BoardEnhancedFragment && current().getView() != null);
        shownRow(find(R.id.recyclerViewMediaFeed), "Loading Bay").performClick();
        waitUntil("the folder", () -> current() instanceof MediaFragment && current().getView() != null);
        waitUntil(items + " items", () -> count(R.id.recyclerViewMedia) == items);
        return find(R.id.recyclerViewMedia);
    }

    private static final byte[] MP4 = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};
    private static final byte[] PDF = "%PDF-1.4".getBytes();

    /** Search, type chips, a video opens as a video, a deleted file's row goes. */
    @Test
    public void searchChipsOpenAndDeleteWorkOnTheShownList() {
        RecyclerView list = openLoadingBay("Forklift Checks", 4, "forklift.png", "dock.mp4", "manifest.pdf");
        click(R.id.btnSearch);
        search("FORKLIFT");
        assertEquals(2, count(list));
        assertEquals("forklift.png", text(row(list, 1), R.id.text_file_name));
        search("qqq-nothing");
        assertEquals(0, count(list));
        click(R.id.btnSearch);
        assertEquals(4, count(list));

        click(R.id.btnFilter);
        click(R.id.chipVideos);
        assertEquals(2, count(list));
        row(list, 1).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals("dock.mp4", viewer.getStringExtra("file_name"));
        assertEquals("video", viewer.getStringExtra("media_type"));
        click(R.id.chipImages);
        assertEquals("forklift.png", text(row(list, 1), R.id.text_file_name));
        click(R.id.chipDocuments);
        assertEquals("manifest.pdf", text(row(list, 1), R.id.text_file_name));

        row(list, 1).performLongClick();
        clickDialogItem("Delete");
        confirm();
        assertToast("File deleted successfully");
        assertEquals(1, count(list));
        click(R.id.chipAll);
        assertEquals(3, count(list));
    }

    /** A camera photo, answered with no Intent, lands in the folder the screen shows. */
    @Test
    public void cameraPhotoUploadsIntoTheFolder() throws Exception {
        openLoadingBay(null, 0);
        click(R.id.fabMain);
        click(R.id.fabCamera);
        Intent camera = shadowOf(main).peekNextStartedActivityForResult().intent;
        try (java.io.OutputStream out = context.getContentResolver().openOutputStream(
                camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            out.write(PNG);
        }
        answer(main, null);
        waitPassing("uploaded into Loading Bay", () -> count(R.id.recyclerViewMedia) == 1);
        assertEquals(1, store().table(BoardRoutes.MEDIA_TABLE).get(1).get("folder_id"));
        assertEquals("image", store().table(BoardRoutes.MEDIA_TABLE).get(1).get("media_type"));
    }

    /** The folder opened from the board is the first crumb, and its crumb leads back to it. */
    @Test
    public void startFolderIsTheFirstCrumb() {
        RecyclerView list = openLoadingBay("Pallet Photos", 1);
        android.view.View crumbs = find(R.id.breadcrumb_container);
        assertEquals(android.view.View.VISIBLE, ((android.view.View) crumbs.getParent()).getVisibility());
        assertEquals("\ud83d\udcc1 Root \u203a Loading Bay", crumbText(crumbs));
        row(list, 0).performClick();
        waitUntil("inside Pallet Photos", () -> count(R.id.recyclerViewMedia) == 0);
        assertEquals("\ud83d\udcc1 Root \u203a Loading Bay \u203a Pallet Photos", crumbText(crumbs));
        withText(crumbs, "Loading Bay").performClick();
        waitUntil("Loading Bay again", () -> count(R.id.recyclerViewMedia) == 1);
        assertEquals("\ud83d\udcc1 Root \u203a Loading Bay", crumbText(crumbs));
    }

    private void search(String text) {
        ((android.widget.EditText) find(R.id.editSearch)).setText(text);
    }

    private static String crumbText(android.view.View crumbs) {
        StringBuilder shown = new StringBuilder();
        for (android.widget.TextView crumb : views(crumbs, android.widget.TextView.class)) {
            shown.append(crumb.getText());
        }
        return shown.toString();
    }

    /** FolderNavigationFragment: create, rename and delete, the root crumb and entering again, the list. */
    @Test
    public void folderNavigationManagesSubfolders() {
        folder("Reports");
        upload("bob", 1, "plan.png", PNG);
        as("bob", "PUT", "board/media/1/move", "{\"folder_id\":1}");
        Board board = new Board();
        board.setId(1);
        board.setGroupId(1);
        board.setName("Dispatch");
        RecyclerView list = show(FolderNavigationFragment.newInstance(board, 1), R.id.foldersRecyclerView, 0);
        waitUntil("inside Reports", () -> list.getVisibility() == android.view.View.VISIBLE);

        click(R.id.fabCreateFolder);
        typeAndConfirm("Q1");
        waitUntil("subfolder", () -> count(R.id.foldersRecyclerView) == 1);
        assertEquals(1, folder(2).get("parent_folder_id"));
        row(list, 0).performLongClick();
        clickDialogItem(0);
        typeAndConfirm("Q2");
        waitUntil("renamed", () -> "Q2".equals(folder(2).get("folder_name")));
        row(list, 0).performLongClick();
        clickDialogItem(1);
        confirm();
        waitUntil("deleted", () -> folder(2) == null && count(R.id.foldersRecyclerView) == 0);

        withText(find(R.id.breadcrumbContainer), "Dispatch").performClick();
        waitUntil("the root", () -> count(R.id.foldersRecyclerView) == 1);
        assertEquals("1 file", text(row(list, 0), R.id.folderInfo));
        row(list, 0).performClick();
        waitUntil("inside Reports again", () -> count(R.id.foldersRecyclerView) == 0);
    }
}
