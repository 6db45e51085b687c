package com.telnelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.*;
import com.telnelor.dialogs.AddLinkDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.backend.PageRoutes;

/** Information pages and links: on the group page, in their list screens, editor and viewer. */
public class PagesLinksJobsTest extends GroupPageTest {

    private Map<String, Object> seedPage(String title, boolean featured) {
        return insert(PageRoutes.PAGES_TABLE, "group_id", 1, "title", title, "content", "<p>Be on time</p>",
                "page_type", "rules", "is_published", true, "is_featured", featured, "display_order", 1);
    }

    /**
     * A manager writes a new featured page with an uploaded image; the refusals
     * of the editor and server.
     */
    @Test
    public void managerCreatesAPage() throws Exception {
        openGroup("alice", 1);
        waitUntil("manager controls", () -> find(R.id.createPageCard).getVisibility() == View.VISIBLE);
        find(R.id.createPageCard).performClick();
        Intent intent = nextStarted();
        AppCompatActivity editor = (AppCompatActivity) start(intent);
        View form = root(editor);
        assertEquals("Create Page", editor.getSupportActionBar().getTitle());
        form.findViewById(R.id.saveFab).performClick();
        assertEquals("Please enter a title", toast());
        type(form, R.id.titleEditText, "Shift rules");
        form.findViewById(R.id.imageButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        answer(editor, new Intent().setData(pickedFile("map.png", image)));
        waitUntil("the uploaded image", () -> text(form, R.id.contentEditText).startsWith("<img src=\"https://"));
        String url = text(form, R.id.contentEditText).split("\"")[1];
        assertArrayEquals(image, store().uploads.get(url.substring(url.indexOf("/uploads/"))).data);
        form.findViewById(R.id.featuredCheckBox).performClick();
        type(form, R.id.displayOrderEditText, "7");
        form.findViewById(R.id.saveFab).performClick();
        assertEquals("Display order must be between 1 and 5", toast());
        type(form, R.id.displayOrderEditText, "2");
        form.findViewById(R.id.saveFab).performClick();
        waitUntil("the save", editor::isFinishing);
        Map<String, Object> page = store().table(PageRoutes.PAGES_TABLE).find("title", "Shift rules");
        assertEquals(2, page.get("display_order"));
        assertTrue(((String) page.get("content")).contains(url));

        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil("the new page", () -> count(find(R.id.pagesRecyclerView)) == 1);
        assertEquals("Featured Pages (1)", text(page().requireView(), R.id.featuredPageTitle));

        signIn("bob");
        Activity bobs = start(PageEditorActivity.class, "group_id", 1);
        type(root(bobs), R.id.titleEditText, "Mine");
        bobs.findViewById(R.id.saveFab).performClick();
        waitUntil("the refusal", () -> toast().startsWith("Failed to save page"));
        assertNull(store().table(PageRoutes.PAGES_TABLE).find("title", "Mine"));
    }

    /** Open a page, edit it (edit mode) and delete it as a manager; featured pages. */
    @Test
    public void pagesOpenAndManagerEditsAndDeletesThem() {
        Map<String, Object> seeded = seedPage("Group Rules", true);
        openGroup("alice", 1);
        waitUntil("pages", () -> count(find(R.id.pagesRecyclerView)) == 1 && count(find(R.id.featuredPagesRecyclerView)) == 1
                && find(R.id.createPageCard).getVisibility() == View.VISIBLE);
        row(find(R.id.featuredPagesRecyclerView), 0).performClick();
        assertEquals(seeded.get("id"), nextStarted().getIntExtra("page_id", -1));
        row(find(R.id.pagesRecyclerView), 0).performClick();
        Intent view = nextStarted();
        assertTrue(view.getBooleanExtra("can_edit", false));
        View viewer = root(start(view));
        waitUntil("the page", () -> text(viewer, R.id.pageTitleTextView).equals("Group Rules"));

        row(find(R.id.pagesRecyclerView), 0).performLongClick();
        clickDialogItem(0);
        AppCompatActivity editor = (AppCompatActivity) start(nextStarted());
        assertEquals("Edit Page", editor.getSupportActionBar().getTitle());
        EditText title = editor.findViewById(R.id.titleEditText);
        waitUntil("the page's fields", () -> title.getText().toString().equals("Group Rules"));
        title.setText("Radio Rules");
        editor.findViewById(R.id.saveFab).performClick();
        waitUntil("the update", editor::isFinishing);
        assertEquals("Radio Rules", seeded.get("title"));

        row(find(R.id.pagesRecyclerView), 0).performLongClick();
        clickDialogItem(1);
        confirm();
        waitUntil("the delete", () -> count(find(R.id.pagesRecyclerView)) == 0);
        assertTrue(store().table(PageRoutes.PAGES_TABLE).all().isEmpty());
    }

    /** Templates: the chosen template fills the content and the page type. */
    @Test
    public void templateFillsTheEditor() {
        signIn("carol");
        Activity editor = start(PageEditorActivity.class, "group_id", 1);
        type(root(editor), R.id.titleEditText, "Questions");
        editor.findViewById(R.id.templateButton).performClick();
        waitUntil("the templates", () -> ShadowDialog.getLatestDialog() != null);
        clickDialogItem(1);
        assertEquals("<h1>Questions</h1><div class=\"faq-item\"><h3>Question 1</h3><p>Answer 1</p></div>",
                text(root(editor), R.id.contentEditText));
        assertEquals("FAQ", ((Spinner) editor.findViewById(R.id.pageTypeSpinner)).getSelectedItem());
    }

    /** Add a link (a title is required), open, edit and delete it on the group page. */
    @Test
    public void managerAddsEditsAndDeletesALinkOnTheGroupPage() {
        openGroup("carol", 1);
        waitUntil("manager controls", () -> find(R.id.addLinkCard).getVisibility() == View.VISIBLE);
        find(R.id.addLinkCard).performClick();
        type(dialogView(), R.id.urlEditText, "https://maps.example");
        confirm();
        assertEquals("Title and URL are required", toast());
        find(R.id.addLinkCard).performClick();
        View form = dialogView();
        type(form, R.id.titleEditText, "Maps");
        type(form, R.id.urlEditText, "https://maps.example");
        type(form, R.id.iconEditText, "🗺");
        confirm();
        waitUntil("the link", () -> count(find(R.id.linksRecyclerView)) == 1);
        Map<String, Object> link = store().table(PageRoutes.LINKS_TABLE).find("title", "Maps");
        assertEquals("🗺", link.get("icon"));

        row(find(R.id.linksRecyclerView), 0).performClick();
        assertEquals("https://maps.example", nextStarted().getDataString());
        row(find(R.id.linksRecyclerView), 0).performLongClick();
        clickDialogItem(0);
        form = dialogView();
        assertEquals("https://maps.example", text(form, R.id.urlEditText));
        type(form, R.id.titleEditText, "City maps");
        confirm();
        waitUntil("the update", () -> text(row(find(R.id.linksRecyclerView), 0), R.id.linkTitleTextView).equals("City maps"));
        assertEquals("City maps", link.get("title"));

        row(find(R.id.linksRecyclerView), 0).performLongClick();
        clickDialogItem(1);
        confirm();
        waitUntil("the delete", () -> "Link deleted".equals(toast()));
        assertTrue(store().table(PageRoutes.LINKS_TABLE).all().isEmpty());
    }

    /** The pages list opens pages; a manager adds and deletes them, a member only reads. */
    @Test
    public void pagesListOpensAddsAndDeletesPages() {
        seedPage("Group Rules", false);
        signIn("bob");
        Activity member = start(GroupPagesListActivity.class, "group_id", 1, "can_manage", false);
        RecyclerView memberList = member.findViewById(R.id.pagesRecyclerView);
        waitUntil("the pages", () -> count(memberList) == 1);
        assertEquals(View.GONE, member.findViewById(R.id.addPageFab).getVisibility());
        row(memberList, 0).performLongClick();
        Intent read = nextStarted();
        assertEquals(PageViewerActivity.class.getName(), read.getComponent().getClassName());
        assertFalse(read.getBooleanExtra("can_edit", true));

        signIn("alice");
        Activity list = start(GroupPagesListActivity.class, "group_id", 1, "can_manage", true);
        RecyclerView pages = list.findViewById(R.id.pagesRecyclerView);
        waitUntil("the pages", () -> count(pages) == 1);
        list.findViewById(R.id.addPageFab).performClick();
        Intent create = nextStarted();
        assertEquals(PageEditorActivity.class.getName(), create.getComponent().getClassName());
        insert(PageRoutes.PAGES_TABLE, "group_id", 1, "title", "FAQ", "is_published", true);
        shadowOf(list).receiveResult(create, Activity.RESULT_OK, null);
        waitUntil("the reload", () -> count(pages) == 2);

        row(pages, 0).performLongClick();
        clickDialogItem(1);
        confirm();
        waitUntil("the delete", () -> count(pages) == 1);
        assertEquals("FAQ", store().table(PageRoutes.PAGES_TABLE).all().get(0).get("title"));
    }

    /** The links list opens links; a manager adds, edits and deletes them. */
    @Test
    public void linksListAddsEditsAndDeletesLinks() {
        Map<String, Object> seeded = insert(PageRoutes.LINKS_TABLE, "group_id", 1, "title", "Weather", "url", "https://weather.example");
        signIn("carol");
        Activity list = start(GroupLinksListActivity.class, "group_id", 1, "can_manage", true);
        RecyclerView links = list.findViewById(R.id.linksRecyclerView);
        waitUntil("the links", () -> count(links) == 1);
        row(links, 0).performClick();
        assertEquals("https://weather.example", nextStarted().getDataString());

        list.findViewById(R.id.addLinkFab).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        assertTrue(add instanceof AddLinkDialog);
        add.findViewById(R.id.saveButton).performClick();
        assertEquals("Title is required", ((EditText) add.findViewById(R.id.titleEditText)).getError().toString());
        type(add.getWindow().getDecorView(), R.id.titleEditText, "Roster");
        type(add.getWindow().getDecorView(), R.id.urlEditText, "roster.example");
        add.findViewById(R.id.saveButton).performClick();
        waitUntil("the new link", () -> count(links) == 2);
        assertEquals("https://roster.example", store().table(PageRoutes.LINKS_TABLE).find("title", "Roster").get("url"));

        row(links, 0).performLongClick();
        clickDialogItem(0);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("https://weather.example", text(edit.getWindow().getDecorView(), R.id.urlEditText));
        type(edit.getWindow().getDecorView(), R.id.descriptionEditText, "Forecast");
        edit.findViewById(R.id.saveButton).performClick();
        waitUntil("the update", () -> "Forecast".equals(seeded.get("description")));

        row(links, 0).performLongClick();
        clickDialogItem(1);
        confirm();
        waitUntil("the delete", () -> count(links) == 1);
        assertNull(store().table(PageRoutes.LINKS_TABLE).get((Integer) seeded.get("id")));
    }
}
