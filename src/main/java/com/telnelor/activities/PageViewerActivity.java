package com.telnelor.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.telnelor.R;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.GroupPage;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one group information page: its title, type and author above the HTML content, which is
 * rendered in a WebView with JavaScript off; links open outside the app.
 *
 * Extras: "page_id" (required), "group_id" and "can_edit". With can_edit the menu's edit action
 * opens PageEditorActivity (group_id, page_id) and the page is reloaded when the editor saves.
 * The share action sends the title and the page's plain text.
 */
public class PageViewerActivity extends AppCompatActivity {

    private static final String TAG = "PageViewerActivity";

    /** Request code of the editor; a RESULT_OK from it reloads the page. */
    private static final int REQUEST_EDIT_PAGE = 1001;

    private TextView pageTitleTextView;
    private TextView pageTypeTextView;
    private TextView createdTextView;
    private WebView webView;
    private ProgressBar progressBar;

    private int pageId;
    private int groupId;
    private boolean canEdit;

    private GroupPage currentPage;
    private ApiService apiService;
    private Call<ApiResponse<GroupPage>> pendingCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_viewer);

        ThemeManager.applyThemeToActivity(this);

        pageId = getIntent().getIntExtra("page_id", -1);
        groupId = getIntent().getIntExtra("group_id", -1);
        canEdit = getIntent().getBooleanExtra("can_edit", false);

        if (pageId == -1) {
            Toast.makeText(this, "Invalid page", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initializeViews();
        apiService = ApiClient.getInstance(this).getApiService();

        Log.d(TAG, "Viewing page " + pageId + " of group " + groupId + ", canEdit " + canEdit);
        loadPage();
    }

    private void initializeViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Page");
        }

        pageTitleTextView = findViewById(R.id.pageTitleTextView);
        pageTypeTextView = findViewById(R.id.pageTypeTextView);
        createdTextView = findViewById(R.id.createdTextView);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();
        // Page content is member-written HTML; it is shown, not run.
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openExternalLink(url);
                return true;
            }
        });
    }

    private void loadPage() {
        String token = TokenManager.getToken(this);
        if (token == null) {
            Toast.makeText(this, "Authentication error. Please log in again.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // Same read as PageEditorActivity.loadPage.
        pendingCall = apiService.getGroupPage("Bearer " + token, "pages", pageId);
        pendingCall.enqueue(new Callback<ApiResponse<GroupPage>>() {
            @Override
            public void onResponse(Call<ApiResponse<GroupPage>> call, Response<ApiResponse<GroupPage>> response) {
                if (isFinishing() || isDestroyed()) return;
                progressBar.setVisibility(View.GONE);
                ApiResponse<GroupPage> body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess() && body.getData() != null) {
                    currentPage = body.getData();
                    showPage(currentPage);
                } else {
                    Log.e(TAG, "Failed to load page " + pageId + ": HTTP " + response.code()
                            + (body != null ? ", " + body.getMessage() : ""));
                    onLoadFailed("Failed to load page");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<GroupPage>> call, Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, "Error loading page " + pageId, t);
                onLoadFailed("Error loading page");
            }
        });
    }

    /** Without a page there is nothing to show; after a reload the old content stays. */
    private void onLoadFailed(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        if (currentPage == null) {
            finish();
        }
    }

    private void showPage(GroupPage page) {
        String title = page.getTitle() != null ? page.getTitle() : "";
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title.isEmpty() ? "Page" : title);
        }
        pageTitleTextView.setText(title);
        pageTypeTextView.setText(page.getPageIcon() + " " + page.getPageTypeDisplay());

        StringBuilder meta = new StringBuilder("By ").append(page.getCreatedByName());
        String updated = page.getUpdatedAt();
        String created = page.getCreatedAt();
        if (updated != null && !updated.isEmpty() && !updated.equals(created)) {
            meta.append(" \u2022 Updated ").append(formatServerDate(updated));
        } else if (created != null && !created.isEmpty()) {
            meta.append(" \u2022 ").append(formatServerDate(created));
        }
        createdTextView.setText(meta.toString());

        String content = page.getContent();
        if (content == null || content.trim().isEmpty()) {
            content = "<p><i>This page has no content yet.</i></p>";
        }
        String html = "<html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body { font-family: sans-serif; padding: 0 16px 16px 16px; line-height: 1.5;"
                + " word-wrap: break-word; } img { max-width: 100%; height: auto; }</style>"
                + "</head><body>" + content + "</body></html>";
        // Relative links and images in the content resolve against the app's server.
        webView.loadDataWithBaseURL(ApiClient.BASE_URL, html, "text/html", "UTF-8", null);

        invalidateOptionsMenu();
    }

    /** "yyyy-MM-dd HH:mm:ss" as e.g. "Mar 5, 2024"; anything else is shown as it came. */
    private static String formatServerDate(String value) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value);
            if (date != null) {
                return new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(date);
            }
        } catch (ParseException ignored) {
            // fall through
        }
        return value;
    }

    private void openExternalLink(String url) {
        if (url == null || url.isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show();
        }
    }

    private void openEditor() {
        Intent intent = new Intent(this, PageEditorActivity.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("page_id", pageId);
        startActivityForResult(intent, REQUEST_EDIT_PAGE);
    }

    private void sharePage() {
        if (currentPage == null) return;
        String title = currentPage.getTitle() != null ? currentPage.getTitle() : "";
        String text = currentPage.getContent() != null
                ? HtmlCompat.fromHtml(currentPage.getContent(), HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
                : "";

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text.isEmpty() ? title : title + "\n\n" + text);
        startActivity(Intent.createChooser(shareIntent, "Share Page"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_PAGE && resultCode == RESULT_OK) {
            // The page changed; pass that on to whoever opened the viewer.
            setResult(RESULT_OK);
            loadPage();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_page_viewer, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem editItem = menu.findItem(R.id.action_edit);
        if (editItem != null) {
            editItem.setVisible(canEdit);
        }
        MenuItem shareItem = menu.findItem(R.id.action_share);
        if (shareItem != null) {
            shareItem.setEnabled(currentPage != null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_edit) {
            if (canEdit) {
                openEditor();
            }
            return true;
        } else if (id == R.id.action_share) {
            sharePage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
        super.onDestroy();
    }
}
