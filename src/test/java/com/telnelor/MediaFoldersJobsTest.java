package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.MediaViewerActivity;
import com.telnelor.fragments.FolderNavigationFragment;
import com.telnelor.fragments.MediaFragment;
import com.telnelor.models.Board;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Map;

import standin.backend.BoardRoutes;

/** MediaFragment (MED) and FolderNavigationFragment (FLD), as shown in MainActivity's container. */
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

    /** MED-1 list, MED-8 open a file, MED-9 subfolder and rename, MED-6 root folder, MED-7 enter a folder. */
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

    /** MED-10/11 moving files, from the long-press dialog and from the row's menu; MED-5 gallery upload. */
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

    /** FLD-1 list, FLD-3 create, FLD-2 enter, FLD-4 rename and delete. */
    @Test
    public void folderNavigationCreatesEntersRenamesAndDeletes() {
        folder("Reports");
        Board board = new Board(1, "Dispatch", 1, "Dispatch", true, 3, 0, 0, 0, null, new ArrayList<>());
        RecyclerView list = show(FolderNavigationFragment.newInstance(board, null), R.id.foldersRecyclerView, 1);
        click(R.id.fabCreateFolder);
        typeAndConfirm("Plans");
        waitUntil("two folders", () -> count(R.id.foldersRecyclerView) == 2);

        row(list, 0).performClick();
        waitUntil("inside Reports", () -> count(R.id.foldersRecyclerView) == 0);
        click(R.id.fabCreateFolder);
        typeAndConfirm("Q1");
        waitUntil("subfolder", () -> count(R.id.foldersRecyclerView) == 1);
        assertEquals(1, folder(3).get("parent_folder_id"));

        row(list, 0).performLongClick();
        clickDialogItem(0);
        typeAndConfirm("Q2");
        waitUntil("renamed", () -> "Q2".equals(folder(3).get("folder_name")));
        row(list, 0).performLongClick();
        clickDialogItem(1);
        confirm();
        waitUntil("deleted", () -> folder(3) == null && count(R.id.foldersRecyclerView) == 0);
    }
}
