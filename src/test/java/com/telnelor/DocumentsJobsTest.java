package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.DocumentViewerActivity;
import com.telnelor.activities.MediaViewerActivity;
import com.telnelor.activities.PDFViewerActivity;
import com.telnelor.dialogs.DocumentVisibilityDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.backend.DocumentRoutes;
import standin.devices.ShadowPdfRenderer;

/** Group documents (upload, list, visibility, download) and the PDF, document and media viewers. */
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class DocumentsJobsTest extends GroupPageTest {

    private Map<String, Object> seedDocument(String title, boolean visible) {
        String url = store().saveFile("server.example", title + ".txt", "text/plain", "Shift notes".getBytes()).url;
        return insert(DocumentRoutes.DOCUMENTS_TABLE, "group_id", 1, "title", title, "original_name", title + ".txt",
                "file_url", url, "file_size", 11, "uploader_name", "Alice Admin", "download_count", 0,
                "visible_on_homepage", visible, "download_requires_permission", false);
    }

    private DialogFragment shownDialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Upload with DocumentUploadDialog: a file is required; only managers get the button, and the server checks. */
    @Test
    public void managerUploadsADocument() throws Exception {
        openGroup("alice", 1);
        waitUntil("the upload button", () -> find(R.id.documentsAddButton).getVisibility() == View.VISIBLE);
        find(R.id.documentsAddButton).performClick();
        View form = shownDialog("document_upload").getDialog().getWindow().getDecorView();
        form.findViewById(R.id.uploadButton).performClick();
        assertEquals("Choose a file", ((TextView) form.findViewById(R.id.selectedFileText)).getError().toString());

        form.findViewById(R.id.selectFileButton).performClick();
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().setData(pickedFile("minutes.txt", "Meeting minutes".getBytes())));
        assertEquals("minutes", text(form, R.id.titleEditText));
        type(form, R.id.descriptionEditText, "Monday");
        form.findViewById(R.id.uploadButton).performClick();
        RecyclerView documents = find(R.id.documentsRecyclerView);
        waitUntil("the document", () -> count(documents) == 1);
        assertEquals("Document uploaded successfully", toast());
        assertEquals("minutes", text(row(documents, 0), R.id.documentTitle));
        Map<String, Object> saved = store().table(DocumentRoutes.DOCUMENTS_TABLE).find("title", "minutes");
        assertEquals("Monday", saved.get("description"));
        assertEquals("minutes.txt", saved.get("original_name"));

        openGroup("bob", 1);
        waitUntil("the member's role", () -> find(R.id.createPageCard).getVisibility() == View.GONE);
        assertEquals(View.GONE, find(R.id.documentsAddButton).getVisibility());
        // A moderator demoted while the page is open is refused by the server.
        openGroup("carol", 1);
        waitUntil("the moderator's role", () -> find(R.id.customizeCard).getVisibility() == View.GONE
                && find(R.id.documentsAddButton).getVisibility() == View.VISIBLE);
        store().group(1).members.put(3, "member");
        find(R.id.documentsAddButton).performClick();
        View carols = shownDialog("document_upload").getDialog().getWindow().getDecorView();
        carols.findViewById(R.id.selectFileButton).performClick();
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().setData(pickedFile("mine.txt", "x".getBytes())));
        carols.findViewById(R.id.uploadButton).performClick();
        waitUntil("the refusal", () -> ("Upload failed: Only the group's owner or moderators can upload documents").equals(toast()));
        assertEquals(1, store().table(DocumentRoutes.DOCUMENTS_TABLE).all().size());
    }

    /** The list comes from the server (members see visible documents) and a tap opens one; visibility. */
    @Test
    public void documentsAreListedAndManagersSetTheirVisibility() {
        Map<String, Object> roster = seedDocument("Roster", true);
        roster.put("original_name", "Roster.pdf");
        roster.put("file_url", store().saveFile("server.example", "Roster.pdf", "application/pdf", PDF).url);
        Map<String, Object> hidden = seedDocument("Budget", false);
        openGroup("bob", 1);
        waitUntil("the member's list", () -> count(find(R.id.documentsRecyclerView)) == 1);
        assertEquals("Roster", text(row(find(R.id.documentsRecyclerView), 0), R.id.documentTitle));
        row(find(R.id.documentsRecyclerView), 0).performClick();
        Intent opened = nextStarted();
        assertEquals(roster.get("file_url"), opened.getStringExtra("filePath"));
        View viewer = root(start(opened));
        waitUntil("the document's page", () -> text(viewer, R.id.pageInfoText).equals("Page 1 of 1"));

        openGroup("alice", 1);
        RecyclerView documents = find(R.id.documentsRecyclerView);
        waitUntil("the manager's list", () -> count(documents) == 2 && find(R.id.createPageCard).getVisibility() == View.VISIBLE);
        row(documents, 0).performLongClick();
        clickDialogItem(1);
        DocumentVisibilityDialog settings = (DocumentVisibilityDialog) shownDialog("document_visibility");
        CheckBox visible = settings.getDialog().findViewById(R.id.visibleOnHomepageCheckBox);
        assertEquals(false, visible.isChecked());
        visible.setChecked(true);
        confirm();
        waitUntil("the update", () -> "Visibility settings updated".equals(toast()));
        assertEquals(true, hidden.get("visible_on_homepage"));
    }

    /** Download: queues the checked download without asking for storage; or asks the managers. */
    @Test
    public void membersDownloadOrAskForPermission() {
        seedDocument("Roster", true);
        Map<String, Object> budget = seedDocument("Budget", true);
        budget.put("download_requires_permission", true);
        openGroup("bob", 1);
        RecyclerView documents = find(R.id.documentsRecyclerView);
        waitUntil("the list", () -> count(documents) == 2);
        row(documents, 1).findViewById(R.id.downloadButton).performClick();
        waitUntil("the download", () -> "Download started: Roster".equals(toast()));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://ptt.backend.example/api/download_document.php?id=1", request.getUri().toString());
        assertEquals("Authorization", request.getRequestHeaders().get(0).first);
        assertEquals("1 downloads", text(row(documents, 1), R.id.downloadCount));
        assertNull(shadowOf(main).getLastRequestedPermission());

        row(documents, 0).findViewById(R.id.downloadButton).performClick();
        waitUntil("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Request Permission", dialogButton(latestDialog(), AlertDialog.BUTTON_POSITIVE).getText().toString());
        views(dialogView(), EditText.class).get(0).setText("Budget meeting");
        confirm();
        waitUntil("the request", () -> toast().startsWith("Permission request sent"));
        Map<String, Object> asked = store().table(DocumentRoutes.PERMISSIONS_TABLE).find("document_id", budget.get("id"));
        assertEquals("Budget meeting", asked.get("reason"));
        assertEquals("pending", asked.get("status"));
    }

    /** The PDF viewer downloads its file by absolute url or server path and pages through it. */
    @Test
    public void pdfViewerDownloadsAndPagesThroughTheFile() {
        String pdf = new String(PDF, StandardCharsets.US_ASCII).replace("trailer", "4 0 obj<</Type/Page/Parent 2 0 R>>endobj\ntrailer")
                .replace("/Kids[3 0 R]/Count 1", "/Kids[3 0 R 4 0 R]/Count 2");
        String url = store().saveFile("server.example", "plan.pdf", "application/pdf", pdf.getBytes(StandardCharsets.US_ASCII)).url;
        signIn("bob");
        for (String path : new String[] {url, url.substring(url.indexOf("/uploads/"))}) {
            Activity viewer = start(PDFViewerActivity.class, "fileName", "plan.pdf", "filePath", path);
            View screen = root(viewer);
            waitUntil("the first page", () -> text(screen, R.id.pageInfoText).equals("Page 1 of 2"));
            viewer.findViewById(R.id.nextPageButton).performClick();
            assertEquals("Page 2 of 2", text(screen, R.id.pageInfoText));
            assertTrue(!viewer.findViewById(R.id.nextPageButton).isEnabled());
        }
    }

    /** The media viewer shows images and routes PDFs and office files; DocumentViewer previews text. */
    @Test
    public void mediaViewerRoutesFilesAndDocumentViewerShowsText() {
        signIn("bob");
        Activity image = start(MediaViewerActivity.class, "media_url", "https://server.example/uploads/1/a.jpg",
                "media_type", "image", "file_name", "a.jpg", "sender_name", "Sunrise");
        assertEquals(View.VISIBLE, image.findViewById(R.id.image_view).getVisibility());
        assertEquals("Sunrise", ((AppCompatActivity) image).getSupportActionBar().getTitle());
        Activity empty = start(MediaViewerActivity.class, "file_name", "a.jpg");
        assertEquals("Media URL is empty", text(root(empty), R.id.tv_error));

        Activity pdf = start(MediaViewerActivity.class, "media_url", "https://server.example/uploads/1/plan.pdf", "file_name", "plan.pdf");
        Intent routed = nextStarted();
        assertEquals(PDFViewerActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals("https://server.example/uploads/1/plan.pdf", routed.getStringExtra("filePath"));
        assertTrue(pdf.isFinishing());
        Activity word = start(MediaViewerActivity.class, "media_url", "https://server.example/uploads/2/report.docx",
                "file_name", "report.docx");
        Intent document = nextStarted();
        assertEquals(DocumentViewerActivity.class.getName(), document.getComponent().getClassName());
        assertEquals("word", document.getStringExtra("document_type"));

        String url = store().saveFile("server.example", "notes.txt", "text/plain", "Radio check at six".getBytes()).url;
        Activity viewer = start(DocumentViewerActivity.class, "document_url", url, "document_type", "text", "file_name", "notes.txt");
        waitUntil("the preview", () -> viewer.findViewById(R.id.webview).getVisibility() == View.VISIBLE);
        assertEquals("Text File • 18 B", text(root(viewer), R.id.textFileInfo));
    }
}
