package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.telnelor.activities.*;
import com.telnelor.dialogs.PDFViewerDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import standin.backend.*;
import standin.devices.ShadowPdfRenderer;

/** The group page (GroupPresentationFragment) and its customisation screen. */
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class GroupPageJobsTest extends GroupPageTest {

    private void page(String title, boolean featured) {
        insert(PageRoutes.PAGES_TABLE, "group_id", 1, "title", title, "content", "<p>" + title + "</p>",
                "page_type", "rules", "is_published", true, "is_featured", featured);
    }

    /** A page, a link, a gallery with a photo and an event of today in group 1 (Dispatch). */
    private void seedContent() {
        page("Group Rules", true);
        insert(PageRoutes.LINKS_TABLE, "group_id", 1, "title", "Weather", "url", "https://weather.example");
        Object gallery = insert(GalleryRoutes.GALLERIES_TABLE, "group_id", 1, "display_name", "Trips").get("id");
        insert(GalleryRoutes.PHOTOS_TABLE, "group_id", 1, "gallery_id", gallery, "original_name", "sunrise.jpg",
                "file_url", "https://ptt-server.example/uploads/9/sunrise.jpg");
        insert(EventRoutes.EVENTS_TABLE, "group_id", 1, "title", "Briefing",
                "event_date", new SimpleDateFormat("yyyy-MM-dd'T'10:00:00'Z'").format(new Date()));
    }

    /** The page with all its sections (a member gets no manager controls), back. */
    @Test
    public void openingAGroupShowsItsPageAndBackLeavesIt() {
        seedContent();
        openGroup("bob", 1);
        RecyclerView events = find(R.id.upcomingEventsRecyclerView);
        waitUntil("every section", () -> count(find(R.id.pagesRecyclerView)) == 1 && count(find(R.id.linksRecyclerView)) == 1
                && count(find(R.id.galleryRecyclerView)) == 1 && count(find(R.id.recentPhotosRecyclerView)) == 1
                && count(find(R.id.topRatedContentRecyclerView)) == 1 && count(events) == 1
                && find(R.id.customizeCard).getVisibility() == View.GONE // the member's role has arrived
                && find(R.id.createPageCard).getVisibility() == View.GONE);
        View root = page().requireView();
        assertEquals("Dispatch", text(root, R.id.groupNameTextView));
        assertEquals("Featured Pages (1)", text(root, R.id.featuredPageTitle));
        assertEquals("Group Rules", text(row(find(R.id.pagesRecyclerView), 0), R.id.pageTitleTextView));
        assertEquals("Briefing", text(row(events, 0), R.id.eventTitle));
        assertEquals(View.GONE, find(R.id.addLinkCard).getVisibility());

        find(R.id.backButton).performClick();
        waitUntil("the page to close", () -> page() == null);
    }

    /** For someone outside the group: the server refuses, none of the group's content shows. */
    @Test
    public void aNonMemberSeesNoneOfTheGroupsContent() {
        seedContent();
        openGroup("dave", 1);
        settle(); // the answers
        assertEquals(0, count(find(R.id.upcomingEventsRecyclerView)));
        assertEquals(View.GONE, find(R.id.calendarSection).getVisibility());
        assertEquals(0, count(find(R.id.pagesRecyclerView)));
        assertEquals(0, count(find(R.id.recentPhotosRecyclerView)));
    }

    /** The members sheet lists the group's members with their roles. */
    @Test
    public void membersButtonShowsTheMembers() {
        openGroup("bob", 1);
        find(R.id.membersButton).performClick();
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.membersRecyclerView);
        waitUntil("members", () -> count(sheet) == 3);
        assertEquals("Alice Admin", text(row(sheet, 0), R.id.memberNameTextView));
        assertEquals("Member", text(row(sheet, 1), R.id.memberRoleTextView));
    }

    /** The presentation media pager loads with the page (newest first); a PDF opens in the PDF viewer. */
    @Test
    public void presentationMediaShowsAndOpens() {
        Object folder = insert(BoardRoutes.FOLDERS_TABLE, "board_id", 1, "folder_name", "Presentation").get("id");
        insert(BoardRoutes.FOLDERS_TABLE, "board_id", 1, "folder_name", "Other");
        String pdf = store().saveFile("ptt-server.example", "plan.pdf", "application/pdf", PDF).url;
        insert(BoardRoutes.MEDIA_TABLE, "group_id", 1, "folder_id", folder, "file_name", "map.png", "file_type", "png");
        insert(BoardRoutes.MEDIA_TABLE, "group_id", 1, "folder_id", folder, "file_name", "plan.pdf",
                "file_type", "pdf", "file_url", pdf);
        insert(BoardRoutes.MEDIA_TABLE, "group_id", 1, "folder_id", folder, "file_name", "notes.zip", "file_type", "zip");
        openGroup("bob", 1);
        ViewPager2 pager = find(R.id.mediaViewPager);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        waitUntil("the media", () -> count(pages) == 2 && pager.getVisibility() == View.VISIBLE);

        row(pages, 0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PDFViewerDialog);
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("plan.pdf", text(viewer, R.id.pdfTitleText));
        waitUntil("the first page", () -> text(viewer, R.id.pageInfoText).equals("Page 1 of 1"));
        pager.setCurrentItem(1, false);
        row(pages, 1).performClick();
        assertEquals("Viewing image: map.png", toast());
    }

    /** The owner picks a preset and saves; the page takes the new colours. */
    @Test
    public void ownerCustomizesThePage() {
        openGroup("alice", 1);
        waitUntil("owner controls", () -> find(R.id.customizeCard).getVisibility() == View.VISIBLE);
        find(R.id.customizeCard).performClick();
        Intent intent = nextStarted();
        Activity screen = start(intent);
        screen.findViewById(R.id.presetsButton).performClick();
        waitUntil("the presets", () -> ShadowDialog.getLatestDialog() != null);
        clickDialogItem(1); // Forest
        screen.findViewById(R.id.saveFab).performClick();
        waitUntil("the save", screen::isFinishing);
        Map<String, Object> style = store().table(StyleRoutes.STYLES_TABLE).find("group_id", 1);
        assertEquals("#f1f8e9", style.get("background_color"));
        // The sections start as the page shows them, so saving colours keeps them.
        assertEquals(true, style.get("show_top_rated_content"));

        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil("the new background", () -> page().requireView().getBackground() instanceof ColorDrawable
                && ((ColorDrawable) page().requireView().getBackground()).getColor() == 0xFFF1F8E9);
    }

    /** Header image upload; a member is not offered customisation and the server refuses it. */
    @Test
    public void ownerUploadsAHeaderImage() throws Exception {
        signIn("alice");
        Activity screen = start(PresentationCustomizationActivity.class, "group_id", 1);
        screen.findViewById(R.id.uploadHeaderImageButton).performClick();
        shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().setData(pickedFile("header.jpg", new byte[] {1, 2, 3})));
        waitUntil("the upload", () -> "Header image uploaded!".equals(toast()));
        String url = (String) store().table(StyleRoutes.STYLES_TABLE).find("group_id", 1).get("header_image_url");
        assertEquals(3, store().uploads.get(url.substring(url.indexOf("/uploads/"))).data.length);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.removeHeaderImageButton).getVisibility());

        openGroup("bob", 1);
        // Until the member's role arrives the page offers no manager control (a null role may not manage)
        waitUntil("member controls", () -> find(R.id.customizeCard).getVisibility() == View.GONE
                && find(R.id.createPageCard).getVisibility() == View.GONE);
        start(PresentationCustomizationActivity.class, "group_id", 1).findViewById(R.id.saveFab).performClick();
        waitUntil("the refusal", () -> "Failed to save customization".equals(toast()));
        assertNull(store().table(StyleRoutes.STYLES_TABLE).find("group_id", 1).get("background_color"));
    }

    /** Show more / show less; the search narrows the sections. */
    @Test
    public void showMoreAndSearchChangeWhatIsListed() {
        for (int i = 1; i <= 12; i++) {
            page("Page " + i, false);
        }
        page("Radio rules", false);
        openGroup("bob", 1);
        View more = find(R.id.showMorePagesButton);
        waitUntil("ten pages", () -> count(find(R.id.pagesRecyclerView)) == 10);
        assertEquals("Show More Pages (3+)", text(more.getRootView(), R.id.showMorePagesButton));
        more.performClick();
        assertEquals(13, count(find(R.id.pagesRecyclerView)));
        assertEquals("Show Less Pages", text(more.getRootView(), R.id.showMorePagesButton));

        tap(main, main.findViewById(R.id.buttonSearch));
        EditText query = ShadowDialog.getLatestDialog().findViewById(R.id.editTextSearch);
        query.setText("radio");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, count(find(R.id.pagesRecyclerView)));
        assertEquals("Radio rules", text(row(find(R.id.pagesRecyclerView), 0), R.id.pageTitleTextView));
        assertEquals(View.GONE, more.getVisibility());
    }

    /** The section icons open the pages, links, calendar and gallery screens. */
    @Test
    public void sectionButtonsOpenTheirScreens() {
        openGroup("carol", 1);
        int[] buttons = {R.id.informationButton, R.id.linksButton, R.id.calendarButton, R.id.galleryButton};
        Class<?>[] screens = {GroupPagesListActivity.class, GroupLinksListActivity.class, FullCalendarActivity.class,
                PhotoGalleryActivity.class};
        waitUntil("the role", () -> find(R.id.createPageCard).getVisibility() == View.VISIBLE);
        for (int i = 0; i < buttons.length; i++) {
            find(buttons[i]).performClick();
            Intent intent = nextStarted();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(1, intent.getIntExtra("group_id", -1));
            assertTrue(intent.getBooleanExtra("can_manage", false));
        }
    }

    /** Recent photos open in the media viewer, the full gallery from its button; rated content. */
    @Test
    public void recentPhotosAndRatedContentOpenTheirViewers() {
        seedContent();
        openGroup("bob", 1);
        RecyclerView photos = find(R.id.recentPhotosRecyclerView);
        RecyclerView rated = find(R.id.topRatedContentRecyclerView);
        waitUntil("photos", () -> count(photos) == 1 && count(rated) == 1);
        row(photos, 0).performClick();
        Intent viewer = nextStarted();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://ptt-server.example/uploads/9/sunrise.jpg", viewer.getStringExtra("media_url"));
        find(R.id.viewFullGalleryButton).performClick();
        assertEquals(PhotoGalleryActivity.class.getName(), nextStarted().getComponent().getClassName());

        row(rated, 0).performClick();
        Intent featured = nextStarted();
        assertEquals(FeaturedContentViewerActivity.class.getName(), featured.getComponent().getClassName());
        assertEquals(0, featured.getIntExtra("initial_position", -1));
        assertEquals(1, featured.getIntExtra("group_id", -1));
    }
}
