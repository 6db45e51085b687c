package com.telnelor.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.telnelor.R;
import com.telnelor.utils.FileTypeUtils;
import com.telnelor.utils.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Shows an office document (Word, Excel, PowerPoint) that MediaViewerActivity or MediaUtils
 * routed here with the extras document_url, document_type and file_name. The file is downloaded
 * off the main thread into the cache. Plain-text formats (CSV, TXT) are previewed in a WebView;
 * the binary office formats are handed to an installed viewer through the FileProvider
 * authority getPackageName() + ".provider", with a button to open them again.
 */
public class DocumentViewerActivity extends AppCompatActivity {
    private static final String TAG = "DocumentViewerActivity";

    /** Largest text file rendered into the WebView; bigger ones go to an external viewer. */
    private static final long MAX_PREVIEW_BYTES = 2 * 1024 * 1024;

    private WebView webView;
    private View contentContainer;
    private TextView textFileInfo;
    private Button openExternalButton;
    private View loadingOverlay;
    private ProgressBar progressLoading;
    private TextView textLoadingStatus;
    private View errorOverlay;
    private TextView textErrorMessage;

    private String documentUrl;
    private String documentType;
    private String fileName;

    private File downloadedFile;
    private ExecutorService executorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_viewer);

        documentUrl = getIntent().getStringExtra("document_url");
        documentType = getIntent().getStringExtra("document_type");
        fileName = getIntent().getStringExtra("file_name");

        if (TextUtils.isEmpty(fileName) && documentUrl != null) {
            fileName = Uri.parse(documentUrl).getLastPathSegment();
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = "document";
        }
        if (TextUtils.isEmpty(documentType) || "unknown".equals(documentType)) {
            documentType = FileTypeUtils.getFileTypeFromExtension(fileName);
        }

        initViews();
        setupToolbar();

        executorService = Executors.newSingleThreadExecutor();
        downloadDocument();
    }

    private void initViews() {
        webView = findViewById(R.id.webview);
        contentContainer = findViewById(R.id.contentContainer);
        textFileInfo = findViewById(R.id.textFileInfo);
        openExternalButton = findViewById(R.id.openExternalButton);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        progressLoading = findViewById(R.id.progressLoading);
        textLoadingStatus = findViewById(R.id.textLoadingStatus);
        errorOverlay = findViewById(R.id.errorOverlay);
        textErrorMessage = findViewById(R.id.textErrorMessage);
        Button buttonRetry = findViewById(R.id.buttonRetry);

        // Local files only; the document is never run as a web page.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        openExternalButton.setOnClickListener(v -> openInExternalViewer());
        buttonRetry.setOnClickListener(v -> downloadDocument());
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(fileName);
            getSupportActionBar().setSubtitle(FileTypeUtils.getDisplayName(documentType));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Full URL of the document. Server paths beginning with "/" are joined to the media host the
     * same way the image viewer builds its URLs; anything else that is not http(s) is refused.
     */
    private String resolveUrl(String url) {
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

    private void downloadDocument() {
        final String url = resolveUrl(documentUrl);
        if (url == null) {
            showError("Invalid document URL");
            return;
        }

        showLoading("Downloading " + fileName + "...");
        Log.d(TAG, "Downloading document from " + url);

        final File target = new File(new File(getCacheDir(), "documents"), safeFileName(fileName));
        executorService.execute(() -> {
            try {
                File file = downloadToFile(url, target);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    downloadedFile = file;
                    showDocument();
                });
            } catch (Exception e) {
                Log.e(TAG, "Document download failed", e);
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        showError("Failed to download document: " + e.getMessage());
                    }
                });
            }
        });
    }

    private File downloadToFile(String url, File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create cache folder");
        }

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
            // Written to a temporary name first so a broken download never replaces a good copy.
            File partial = new File(target.getPath() + ".part");
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace cached copy");
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Cannot store document");
            }
        }
        Log.d(TAG, "Saved document to " + target.getAbsolutePath() + " (" + target.length() + " bytes)");
        return target;
    }

    /**
     * CSV and plain text are shown in the WebView; Word, Excel and PowerPoint files, which the
     * WebView cannot render, are opened in an installed viewer.
     */
    private void showDocument() {
        hideOverlays();
        textFileInfo.setText(FileTypeUtils.getDisplayName(documentType) + " \u2022 "
                + formatFileSize(downloadedFile.length()));

        String extension = extensionOf(fileName);
        boolean isCsv = "csv".equals(extension);
        boolean isText = "text".equals(documentType) || "txt".equals(extension);

        if ((isCsv || isText) && downloadedFile.length() <= MAX_PREVIEW_BYTES) {
            try {
                String html = isCsv ? csvToHtml(downloadedFile) : textToHtml(downloadedFile);
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                webView.setVisibility(View.VISIBLE);
                contentContainer.setVisibility(View.VISIBLE);
                return;
            } catch (IOException e) {
                Log.e(TAG, "Preview failed, falling back to external viewer", e);
            }
        }

        webView.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
        openInExternalViewer();
    }

    private void openInExternalViewer() {
        if (downloadedFile == null || !downloadedFile.exists()) {
            downloadDocument();
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", downloadedFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeTypeFor(fileName, documentType));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app can open " + fileName);
            textFileInfo.setText("No installed app can open this "
                    + FileTypeUtils.getDisplayName(documentType) + ".");
        } catch (IllegalArgumentException e) {
            // getUriForFile throws this when the file lies outside the provider's paths.
            Log.e(TAG, "FileProvider cannot share " + downloadedFile, e);
            showError("Cannot open document: " + e.getMessage());
        }
    }

    private static String mimeTypeFor(String name, String type) {
        String extension = extensionOf(name);
        if (extension != null) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }
        if ("word".equals(type)) {
            return "application/msword";
        } else if ("excel".equals(type)) {
            return "application/vnd.ms-excel";
        } else if ("powerpoint".equals(type)) {
            return "application/vnd.ms-powerpoint";
        } else if ("text".equals(type)) {
            return "text/plain";
        }
        return "*/*";
    }

    private static String extensionOf(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** Size such as "512 B", "1.5 KB", "2.3 MB". */
    private static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** Keeps the file name but drops path separators and characters file systems reject. */
    private static String safeFileName(String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return safe.isEmpty() ? "document" : safe;
    }

    private static String readText(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    private static String textToHtml(File file) throws IOException {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body><pre style=\"white-space:pre-wrap;font-size:14px\">"
                + escapeHtml(readText(file)) + "</pre></body></html>";
    }

    /** Renders a CSV file as an HTML table; quoted fields may contain commas and "" quotes. */
    private static String csvToHtml(File file) throws IOException {
        StringBuilder html = new StringBuilder();
        html.append("<html><head><meta name=\"viewport\" content=\"width=device-width\">")
                .append("<style>table{border-collapse:collapse;font-size:13px}")
                .append("td{border:1px solid #BDBDBD;padding:4px 6px}")
                .append("tr:first-child td{font-weight:bold;background:#EEEEEE}</style>")
                .append("</head><body><table>");
        for (String line : readText(file).split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            html.append("<tr>");
            for (String cell : parseCsvLine(line)) {
                html.append("<td>").append(escapeHtml(cell)).append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</table></body></html>");
        return html.toString();
    }

    private static List<String> parseCsvLine(String line) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cell.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                cells.add(cell.toString());
                cell.setLength(0);
            } else if (c != '\r') {
                cell.append(c);
            }
        }
        cells.add(cell.toString());
        return cells;
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private void showLoading(String status) {
        errorOverlay.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        contentContainer.setVisibility(View.GONE);
        textLoadingStatus.setText(status);
        progressLoading.setVisibility(View.VISIBLE);
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void hideOverlays() {
        progressLoading.setVisibility(View.GONE);
        loadingOverlay.setVisibility(View.GONE);
        errorOverlay.setVisibility(View.GONE);
    }

    private void showError(String message) {
        progressLoading.setVisibility(View.GONE);
        loadingOverlay.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        contentContainer.setVisibility(View.GONE);
        textErrorMessage.setText(message);
        errorOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            executorService.shutdownNow();
        }
        if (webView != null) {
            webView.destroy();
        }
    }
}
