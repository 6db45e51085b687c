package com.telnelor.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.telnelor.R;
import com.telnelor.utils.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Full-screen PDF viewer for the PDFs in a group's presentation media. showPDF downloads the file
 * into the cache off the main thread and renders it one page at a time with PdfRenderer, with
 * previous/next buttons and an "open" button that hands the file to an installed PDF app. When
 * the file cannot be downloaded or read, an error message is shown in place of the page.
 */
public class PDFViewerDialog extends Dialog {
    private static final String TAG = "PDFViewerDialog";

    /** Pages are rendered at twice their size in points (72 dpi) so text stays legible. */
    private static final float RENDER_SCALE = 2f;
    /** Upper bound for the rendered bitmap's width, to keep memory in check on large pages. */
    private static final int MAX_RENDER_WIDTH = 2048;

    private TextView pdfTitleText;
    private ImageView pdfPreviewImageView;
    private ProgressBar loadingProgress;
    private TextView textErrorMessage;
    private TextView pageInfoText;
    private Button prevPageButton;
    private Button nextPageButton;
    private Button openFullButton;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executorService;

    private String pdfUrl;
    private String fileName;
    private File pdfFile;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;
    private int currentPageIndex = 0;

    public PDFViewerDialog(@NonNull Context context) {
        super(context, R.style.Theme_TelneLor_Dialog_FullScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pdf_viewer);

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }

        pdfTitleText = findViewById(R.id.pdfTitleText);
        pdfPreviewImageView = findViewById(R.id.pdfPreviewImageView);
        loadingProgress = findViewById(R.id.loadingProgress);
        textErrorMessage = findViewById(R.id.textErrorMessage);
        pageInfoText = findViewById(R.id.pageInfoText);
        prevPageButton = findViewById(R.id.prevPageButton);
        nextPageButton = findViewById(R.id.nextPageButton);
        openFullButton = findViewById(R.id.openFullButton);

        findViewById(R.id.closeButton).setOnClickListener(v -> dismiss());
        prevPageButton.setOnClickListener(v -> showPage(currentPageIndex - 1));
        nextPageButton.setOnClickListener(v -> showPage(currentPageIndex + 1));
        openFullButton.setOnClickListener(v -> openInExternalViewer());
    }

    /**
     * Shows the dialog and loads the PDF at the given URL. A server path beginning with "/" is
     * completed with the media host as elsewhere in the app.
     */
    public void showPDF(String url, String name) {
        this.pdfUrl = url;
        this.fileName = name != null && !name.trim().isEmpty() ? name : "Document.pdf";

        // show() runs onCreate the first time, so the views exist from here on.
        show();
        pdfTitleText.setText(fileName);
        loadPdf();
    }

    private void loadPdf() {
        String url = resolveUrl(pdfUrl);
        if (url == null) {
            showError("This PDF has no valid address.");
            return;
        }

        setLoading(true);
        Log.d(TAG, "Downloading PDF from " + url);

        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }
        final File cacheDir = getContext().getCacheDir();
        executorService.execute(() -> {
            try {
                File file = download(url, cacheDir);
                mainHandler.post(() -> onDownloaded(file));
            } catch (Exception e) {
                Log.e(TAG, "PDF download failed", e);
                mainHandler.post(() -> showError("Could not download the PDF: " + e.getMessage()));
            }
        });
    }

    private static String resolveUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        if (trimmed.startsWith("/")) {
            return ImageLoader.buildImageUrl(trimmed);
        }
        return null;
    }

    private static File download(String url, File cacheDir) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).get().build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty response");
            }
            File file = File.createTempFile("pdf_dialog", ".pdf", cacheDir);
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            return file;
        }
    }

    private void onDownloaded(File file) {
        if (!isShowing()) {
            // Closed while downloading: nothing to show, drop the file.
            file.delete();
            return;
        }
        pdfFile = file;
        try {
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
            if (pdfRenderer.getPageCount() == 0) {
                showError("The PDF has no pages.");
                return;
            }
            setLoading(false);
            openFullButton.setEnabled(true);
            showPage(0);
        } catch (IOException | SecurityException e) {
            // PdfRenderer throws IOException for damaged files and SecurityException for
            // password-protected ones.
            Log.e(TAG, "Cannot open PDF", e);
            closeRenderer();
            showError("The file could not be opened as a PDF.");
        }
    }

    private void showPage(int index) {
        if (pdfRenderer == null || index < 0 || index >= pdfRenderer.getPageCount()) {
            return;
        }
        // Only one page may be open at a time; try-with-resources closes it after rendering.
        try (PdfRenderer.Page page = pdfRenderer.openPage(index)) {
            float scale = Math.min(RENDER_SCALE, (float) MAX_RENDER_WIDTH / Math.max(1, page.getWidth()));
            int width = Math.max(1, Math.round(page.getWidth() * scale));
            int height = Math.max(1, Math.round(page.getHeight() * scale));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // PdfRenderer leaves the background transparent; pages are white paper.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfPreviewImageView.setImageBitmap(bitmap);
        }
        currentPageIndex = index;
        updateNavigation();
    }

    private void updateNavigation() {
        int count = pdfRenderer != null ? pdfRenderer.getPageCount() : 0;
        pageInfoText.setText(String.format(Locale.US, "Page %d of %d", currentPageIndex + 1, count));
        prevPageButton.setEnabled(currentPageIndex > 0);
        nextPageButton.setEnabled(currentPageIndex < count - 1);
    }

    private void openInExternalViewer() {
        if (pdfFile == null || !pdfFile.exists()) {
            return;
        }
        try {
            Context context = getContext();
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", pdfFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No app installed to open PDF files", Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "FileProvider cannot share " + pdfFile, e);
            Toast.makeText(getContext(), "Cannot open the PDF", Toast.LENGTH_SHORT).show();
        }
    }

    private void setLoading(boolean loading) {
        loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            textErrorMessage.setVisibility(View.GONE);
            pdfPreviewImageView.setImageDrawable(null);
            pageInfoText.setText("Loading PDF...");
            prevPageButton.setEnabled(false);
            nextPageButton.setEnabled(false);
            openFullButton.setEnabled(false);
        }
    }

    private void showError(String message) {
        if (!isShowing()) {
            return;
        }
        loadingProgress.setVisibility(View.GONE);
        pdfPreviewImageView.setImageDrawable(null);
        textErrorMessage.setText(message);
        textErrorMessage.setVisibility(View.VISIBLE);
        pageInfoText.setText("Failed to load PDF");
        prevPageButton.setEnabled(false);
        nextPageButton.setEnabled(false);
        openFullButton.setEnabled(pdfFile != null && pdfFile.exists());
    }

    private void closeRenderer() {
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing PDF descriptor failed", e);
            }
            fileDescriptor = null;
        }
    }

    /** Runs when the dialog is dismissed: frees the renderer and deletes the cached copy. */
    @Override
    protected void onStop() {
        super.onStop();
        closeRenderer();
        if (executorService != null) {
            executorService.shutdownNow();
        }
        if (pdfFile != null && pdfFile.exists()) {
            pdfFile.delete();
        }
        pdfFile = null;
    }
}
