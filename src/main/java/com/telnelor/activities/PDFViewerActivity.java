/*
 * Downloads the PDF named in the intent and shows it one page at a time. onCreate builds a
 * MediaFeedItem from the fileName and filePath extras. downloadAndRenderPdf fetches the file into
 * the cache directory on a single-thread executor, then on the UI thread opens a PdfRenderer on it
 * and renders page 0. The previous and next buttons move currentPageIndex through showPage, which
 * keeps at most one page open, and the full-view button hands the same temp file to another app.
 * onDestroy closes the page, renderer and descriptor in that order, then deletes the file.
 */
package com.telnelor.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.telnelor.R;
import com.telnelor.models.MediaFeedItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PDFViewerActivity extends AppCompatActivity {

    private ImageView pdfPreviewImageView;
    private TextView pdfTitleText;
    private TextView pageInfoText;
    private Button prevPageButton;
    private Button nextPageButton;
    private Button openFullButton;
    private ProgressBar loadingProgress;

    /**
     * Renderer, open page and descriptor all read tempPdfFile; they are created on the UI thread
     * after the download and closed in onDestroy.
     */
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor pdfFileDescriptor;
    private File tempPdfFile;
    
    /**
     * Zero-based; shown to the user as one higher.
     */
    private int currentPageIndex = 0;
    private MediaFeedItem pdfItem;
    private ExecutorService executorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        initViews();
        getPdfItemFromIntent();
        
        executorService = Executors.newSingleThreadExecutor();
        
        // pdfItem is null when either extra is missing, and the activity closes with a toast.
        if (pdfItem != null) {
            downloadAndRenderPdf();
        } else {
            Toast.makeText(this, "Invalid PDF file", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initViews() {
        pdfPreviewImageView = findViewById(R.id.pdfPreviewImageView);
        pdfTitleText = findViewById(R.id.pdfTitleText);
        pageInfoText = findViewById(R.id.pageInfoText);
        prevPageButton = findViewById(R.id.prevPageButton);
        nextPageButton = findViewById(R.id.nextPageButton);
        openFullButton = findViewById(R.id.openFullButton);
        loadingProgress = findViewById(R.id.loadingProgress);
        
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        prevPageButton.setOnClickListener(v -> showPreviousPage());
        nextPageButton.setOnClickListener(v -> showNextPage());
        openFullButton.setOnClickListener(v -> openInSystemViewer());
    }

    private void getPdfItemFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Build a MediaFeedItem from the intent extras
            String fileName = intent.getStringExtra("fileName");
            String filePath = intent.getStringExtra("filePath");
            
            // Both extras are required; with either missing no item is built.
            if (fileName != null && filePath != null) {
                pdfItem = new MediaFeedItem();
                pdfItem.setFileName(fileName);
                pdfItem.setFilePath(filePath);
                pdfItem.setOriginalFileName(fileName);
            }
        }
    }

    private void downloadAndRenderPdf() {
        loadingProgress.setVisibility(View.VISIBLE);
        pdfTitleText.setText(pdfItem.getOriginalFileName());
        
        executorService.execute(() -> {
            try {
                // Build full URL
                String baseUrl = "https://server.example/api/".replace("/api/", "");
                // Values starting with http are used as full URLs.
                String pdfUrl = pdfItem.getFilePath().startsWith("http") ? pdfItem.getFilePath()
                        : baseUrl + pdfItem.getFilePath();
                
                // Download PDF to temp file
                File pdfFile = downloadPdfFile(pdfUrl);
                // Kept so openPdfRenderer, openInSystemViewer and onDestroy can reach the
                // downloaded file.
                tempPdfFile = pdfFile; // Store reference
                
                if (pdfFile != null && pdfFile.exists()) {
                    // Renderer setup and view updates happen on the UI thread; a body that
                    // PdfRenderer cannot open, such as a non-PDF response, shows the error
                    // instead.
                    runOnUiThread(() -> {
                        try {
                            openPdfRenderer();
                            showPage(0);
                            loadingProgress.setVisibility(View.GONE);
                        } catch (Exception e) {
                            showError("Failed to open PDF: " + e.getMessage());
                        }
                    });
                } else {
                    runOnUiThread(() -> showError("Failed to download PDF"));
                }
                
            } catch (Exception e) {
                // Download failures end here, including HTTP error statuses, which make
                // getInputStream throw.
                runOnUiThread(() -> showError("Error loading PDF: " + e.getMessage()));
            }
        });
    }

    /**
     * Copies the response body in 1 KB chunks into a new pdf_temp*.pdf file in the cache
     * directory; on failure it throws rather than returning null.
     */
    private File downloadPdfFile(String pdfUrl) throws IOException {
        URL url = new URL(pdfUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        
        InputStream input = connection.getInputStream();
        File tempFile = File.createTempFile("pdf_temp", ".pdf", getCacheDir());
        // Try-with-resources closes both streams before the connection is disconnected.
        try (InputStream in = input;
             FileOutputStream output = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
        }
        connection.disconnect();
        
        return tempFile;
    }

    private void openPdfRenderer() throws IOException {
        pdfFileDescriptor = ParcelFileDescriptor.open(tempPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        pdfRenderer = new PdfRenderer(pdfFileDescriptor);
        // Runs before showPage(0) while the index is still 0, so the buttons already match the
        // page count; a one-page file leaves both disabled.
        updateNavigationButtons();
    }

    private void showPage(int pageIndex) {
        // Out-of-range indexes and calls made before the renderer exists do nothing.
        if (pdfRenderer == null || pageIndex < 0 || pageIndex >= pdfRenderer.getPageCount()) {
            return;
        }
        
        if (currentPage != null) {
            // PdfRenderer allows only one open page at a time, so the previous page must be closed
            // before the next is opened.
            currentPage.close();
        }
        
        currentPage = pdfRenderer.openPage(pageIndex);
        currentPageIndex = pageIndex;
        
        // Create bitmap and render page
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), 
                                          currentPage.getHeight(), 
                                          Bitmap.Config.ARGB_8888);
        
        // The bitmap matches the page size in points; a 612 x 792 letter page gives a 612 x 792
        // ARGB_8888 bitmap of about 1.9 MB. Null clip and transform render the whole page to fill
        // it.
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        pdfPreviewImageView.setImageBitmap(bitmap);
        
        updatePageInfo();
        updateNavigationButtons();
    }

    private void showPreviousPage() {
        if (currentPageIndex > 0) {
            // The index check keeps the first page from stepping below zero.
            showPage(currentPageIndex - 1);
        }
    }

    private void showNextPage() {
        // Stops at the last page; in a 3-page file, index 2 has no next.
        if (pdfRenderer != null && currentPageIndex < pdfRenderer.getPageCount() - 1) {
            showPage(currentPageIndex + 1);
        }
    }

    private void updatePageInfo() {
        if (pdfRenderer != null) {
            // Index 0 of a 3-page file reads "Page 1 of 3".
            pageInfoText.setText(String.format("Page %d of %d", 
                                              currentPageIndex + 1, 
                                              pdfRenderer.getPageCount()));
        }
    }

    private void updateNavigationButtons() {
        if (pdfRenderer != null) {
            prevPageButton.setEnabled(currentPageIndex > 0);
            // Example with 3 pages: at index 0 only next is enabled, at index 2 only previous.
            nextPageButton.setEnabled(currentPageIndex < pdfRenderer.getPageCount() - 1);
            
            // Visual feedback for disabled buttons
            prevPageButton.setAlpha(prevPageButton.isEnabled() ? 1.0f : 0.5f);
            nextPageButton.setAlpha(nextPageButton.isEnabled() ? 1.0f : 0.5f);
        }
    }

    private void openInSystemViewer() {
        if (tempPdfFile != null && tempPdfFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Shares the cached file as a FileProvider content URI under this package's
            // ".provider" authority, and the flag lets the receiving app read it.
            Uri uri = FileProvider.getUriForFile(this, 
                                               getPackageName() + ".provider", 
                                               tempPdfFile);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            try {
                // If no app can open the PDF, or the launch fails for another reason, the error is
                // swallowed and the tap does nothing.
                startActivity(intent);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * The last rendered page, if any, stays on screen; only the spinner, the toast and the status
     * text change.
     */
    private void showError(String message) {
        loadingProgress.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        pageInfoText.setText("Failed to load PDF");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Clean up PDF renderer resources
        if (currentPage != null) {
            // The page is closed before the renderer and the renderer before the descriptor,
            // because PdfRenderer refuses to close while a page is still open.
            currentPage.close();
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        if (pdfFileDescriptor != null) {
            try {
                pdfFileDescriptor.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        
        // Clean up temp file
        if (tempPdfFile != null && tempPdfFile.exists()) {
            // Removes the downloaded copy from the cache directory.
            tempPdfFile.delete();
        }
        
        if (executorService != null) {
            // shutdown lets a running download finish instead of interrupting it.
            executorService.shutdown();
        }
    }
}
