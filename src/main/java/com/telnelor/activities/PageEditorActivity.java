/*
 * Lets a user create or edit one HTML page of a group and send it to the server. In onCreate, the
 * intent extras set groupId and pageId, the views are bound and wired, and in edit mode the page
 * is fetched and copied into the form. Formatting buttons, link and image dialogs, an image upload
 * and a server template list all write HTML into the content box, and the preview shows it in a
 * WebView. savePage turns the form into a map and sends a create request when pageId is -1,
 * otherwise an update. Every server call is an enqueued Retrofit call whose callback updates the
 * views or ends the screen.
 */
package com.telnelor.activities;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnelor.R;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.GroupPage;
import com.telnelor.models.PageTemplate;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PageEditorActivity extends AppCompatActivity {

    private EditText titleEditText;
    private Spinner pageTypeSpinner;
    private EditText contentEditText;
    private MaterialButton previewButton;
    private MaterialButton templateButton;
    private FloatingActionButton saveFab;
    private MaterialCheckBox featuredCheckBox;
    private LinearLayout displayOrderLayout;
    private EditText displayOrderEditText;

    /**
     * Comes from the "group_id" extra; -1 means it was missing and ends the activity in onCreate.
     * Only the create and upload requests send it; load and update address the page by pageId.
     */
    private int groupId;
    private int pageId = -1; // -1 for create, other values for edit
    /**
     * Set only by a successful loadPage response and read only by populateFields; savePage builds
     * its request from the form fields, not from this object.
     */
    private GroupPage currentPage;
    /**
     * Assigned in onCreate after the group check and before setupViews, so every button handler
     * that calls the server finds it set.
     */
    private ApiService apiService;
    /** The gallery picker behind the image dialog's Upload button. */
    private final ActivityResultLauncher<String> imagePicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::uploadImage);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_editor);

        // Apply theme system
        ThemeManager.applyThemeToActivity(this);

        // Get data from intent; initializeViews chooses the title from pageId
        groupId = getIntent().getIntExtra("group_id", -1);
        pageId = getIntent().getIntExtra("page_id", -1);
        
        // Runs before the groupId check, so the views are bound even on the early-finish path,
        // where setupViews, the API client and loadPage are all skipped.
        initializeViews();
        
        if (groupId == -1) {
            Toast.makeText(this, "Invalid group", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Must come before setupViews, because the listeners wired there and the image picker's
        // callback all use apiService.
        apiService = ApiClient.getInstance(this).getApiService();
        setupViews();
        
        // Only edit mode fetches data; in create mode the form keeps its layout defaults and the
        // spinner starts at position 0, "Custom".
        if (pageId != -1) {
            loadPage();
        }
    }

    /**
     * The toolbar title is chosen from pageId, so this must run after pageId is read from the
     * intent. getSupportActionBar is non-null here because the toolbar was just installed as the
     * action bar.
     */
    private void initializeViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(pageId == -1 ? "Create Page" : "Edit Page");

        titleEditText = findViewById(R.id.titleEditText);
        pageTypeSpinner = findViewById(R.id.pageTypeSpinner);
        contentEditText = findViewById(R.id.contentEditText);
        previewButton = findViewById(R.id.previewButton);
        templateButton = findViewById(R.id.templateButton);
        saveFab = findViewById(R.id.saveFab);
        featuredCheckBox = findViewById(R.id.featuredCheckBox);
        displayOrderLayout = findViewById(R.id.displayOrderLayout);
        displayOrderEditText = findViewById(R.id.displayOrderEditText);
    }

    /**
     * The label order of the spinner is a shared contract: its positions index the lowercase
     * pageTypes array in savePage and match the setSelection numbers in applyTemplate and
     * populateFields. Reordering one means changing all four.
     */
    private void setupViews() {
        // Setup page type spinner
        String[] pageTypes = {"Custom", "About", "FAQ", "Rules", "Resources"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, 
                android.R.layout.simple_spinner_item, pageTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pageTypeSpinner.setAdapter(adapter);

        // Preview button
        previewButton.setOnClickListener(v -> showPreview());

        // Template button
        templateButton.setOnClickListener(v -> showTemplateSelector());

        // Save FAB
        saveFab.setOnClickListener(v -> savePage());

        // Featured checkbox
        featuredCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // savePage reads the display order only while the box is checked, so a hidden field's
            // text is ignored and 0 is sent.
            displayOrderLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        // Formatting buttons
        setupFormattingButtons();
    }

    /**
     * Bold, italic and heading wrap the current selection through insertHtml; link and image open
     * dialogs that insert at the cursor instead.
     */
    private void setupFormattingButtons() {
        MaterialButton boldButton = findViewById(R.id.boldButton);
        MaterialButton italicButton = findViewById(R.id.italicButton);
        MaterialButton headingButton = findViewById(R.id.headingButton);
        MaterialButton linkButton = findViewById(R.id.linkButton);
        MaterialButton imageButton = findViewById(R.id.imageButton);

        boldButton.setOnClickListener(v -> insertHtml("<b>", "</b>"));
        italicButton.setOnClickListener(v -> insertHtml("<i>", "</i>"));
        headingButton.setOnClickListener(v -> insertHtml("<h2>", "</h2>"));
        linkButton.setOnClickListener(v -> insertLink());
        imageButton.setOnClickListener(v -> insertImage());
    }

    /**
     * Start and end are put in order because a selection dragged backwards reports a start larger
     * than its end. Example: in "hello world" with 6..11 selected, bold gives "hello <b>world</b>"
     * and reselects 9..14. With only a cursor at 5 it inserts "<b></b>" and leaves the cursor
     * between the tags, at 8.
     */
    private void insertHtml(String startTag, String endTag) {
        int start = Math.min(contentEditText.getSelectionStart(), contentEditText.getSelectionEnd());
        int end = Math.max(contentEditText.getSelectionStart(), contentEditText.getSelectionEnd());
        String currentText = contentEditText.getText().toString();
        String selectedText = currentText.substring(start, end);
        
        String replacement = startTag + selectedText + endTag;
        // Replacing on the Editable edits the text in place, so the text around the selection is
        // unchanged.
        contentEditText.getText().replace(start, end, replacement);
        
        // Keep the wrapped text selected between the inserted tags
        contentEditText.setSelection(start + startTag.length(), 
                start + startTag.length() + selectedText.length());
    }

    /**
     * The dialog's two fields are built in code and stacked in a vertical LinearLayout, since a
     * dialog takes a single view.
     */
    private void insertLink() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Insert Link");
        
        EditText urlInput = new EditText(this);
        urlInput.setHint("URL (https://example.com)");
        
        EditText textInput = new EditText(this);
        textInput.setHint("Link text");
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(urlInput);
        layout.addView(textInput);
        builder.setView(layout);
        
        builder.setPositiveButton("Insert", (dialog, which) -> {
            String url = urlInput.getText().toString().trim();
            String text = textInput.getText().toString().trim();
            if (!url.isEmpty()) {
                if (text.isEmpty()) text = url;
                String linkHtml = "<a href=\"" + url + "\">" + text + "</a>";
                // Unlike the wrapping buttons, this inserts at the cursor and leaves any selected
                // text where it was.
                insertTextAtCursor(linkHtml);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * The dialog's three slots are used as Insert (positive), Upload (negative) and Cancel
     * (neutral), so Upload sits where a cancel button usually appears.
     */
    private void insertImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Insert Image");
        
        EditText urlInput = new EditText(this);
        urlInput.setHint("Image URL or upload from gallery");
        builder.setView(urlInput);
        
        builder.setPositiveButton("Insert", (dialog, which) -> {
            String url = urlInput.getText().toString().trim();
            // An empty URL inserts nothing.
            if (!url.isEmpty()) {
                insertImageTag(url);
            }
        });
        // The MIME filter limits the picker to images. The chosen Uri, or null on cancel, arrives
        // in uploadImage through the launcher registered in the field initializer; registration
        // has to happen while the activity is being constructed, before it starts.
        builder.setNegativeButton("Upload", (dialog, which) -> imagePicker.launch("image/*"));
        builder.setNeutralButton("Cancel", null);
        builder.show();
    }

    /** The inline style scales the image down to the content width. */
    private void insertImageTag(String url) {
        insertTextAtCursor("<img src=\"" + url + "\" alt=\"Image\" style=\"max-width: 100%; height: auto;\">");
    }

    /**
     * Uploads the picked image to the group's page media and inserts the URL the server serves it
     * at, as Insert does with a typed URL. A cancelled pick (null) does nothing.
     */
    private void uploadImage(Uri imageUri) {
        // Without a token or a picked Uri this returns silently, with no toast.
        String token = TokenManager.getToken(this);
        if (imageUri == null || token == null) return;

        MultipartBody.Part media;
        // try-with-resources closes the stream after the whole image has been read into memory as
        // one byte array.
        try (InputStream in = getContentResolver().openInputStream(imageUri)) {
            String type = getContentResolver().getType(imageUri);
            RequestBody body = RequestBody.create(MediaType.parse(type != null ? type : "image/*"), in.readAllBytes());
            media = MultipartBody.Part.createFormData("media", "page_image_" + System.currentTimeMillis() + ".jpg", body);
        } catch (Exception e) {
            Toast.makeText(this, "Cannot read image", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "Uploading image...", Toast.LENGTH_SHORT).show();
        apiService.uploadPageMedia("Bearer " + token, "media", groupId, media).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                // The URL is non-null only when the HTTP call succeeded, the body exists and
                // reports success, and its data map holds "file_url". toString is needed because
                // the map's values are typed Object.
                Object url = response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getData() != null ? response.body().getData().get("file_url") : null;
                if (url != null) {
                    // Inserts at wherever the cursor is when the response arrives, which may
                    // differ from where it was when Upload was pressed.
                    insertImageTag(url.toString());
                } else {
                    Toast.makeText(PageEditorActivity.this, "Image upload failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                Toast.makeText(PageEditorActivity.this, "Error uploading image", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Inserts at the selection start without removing the selection, so any selected text ends up
     * after the new text.
     */
    private void insertTextAtCursor(String text) {
        int start = contentEditText.getSelectionStart();
        contentEditText.getText().insert(start, text);
    }

    /**
     * Shares savePage's rule that the title must not be empty. The dialog only renders the page;
     * nothing is saved.
     */
    private void showPreview() {
        String title = titleEditText.getText().toString().trim();
        String content = contentEditText.getText().toString().trim();
        
        if (title.isEmpty()) {
            Toast.makeText(this, "Please enter a title", Toast.LENGTH_SHORT).show();
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Preview: " + title);
        
        WebView webView = new WebView(this);
        // The title becomes an h1 and the content is placed after it as-is, under a fixed font and
        // padding style.
        String htmlContent = "<html><head><style>body { font-family: Arial, sans-serif; padding: 16px; }</style></head><body><h1>" + 
                title + "</h1>" + content + "</body></html>";
        // The HTML is loaded from the string itself with no base URL, so only absolute image or
        // link URLs point anywhere.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
        
        builder.setView(webView);
        builder.setPositiveButton("Close", null);
        builder.show();
    }

    /**
     * Fetches the template list from the server on every press; with no token it returns without a
     * message.
     */
    private void showTemplateSelector() {
        String token = TokenManager.getToken(this);
        if (token == null) return;

        Call<ApiResponse<List<PageTemplate>>> call = apiService.getPageTemplates("Bearer " + token, "templates");
        call.enqueue(new Callback<ApiResponse<List<PageTemplate>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<PageTemplate>>> call, Response<ApiResponse<List<PageTemplate>>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<PageTemplate> templates = response.body().getData();
                    showTemplateDialog(templates);
                } else {
                    Toast.makeText(PageEditorActivity.this, "Failed to load templates", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<PageTemplate>>> call, Throwable t) {
                Toast.makeText(PageEditorActivity.this, "Error loading templates", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each entry reads "name - description", and the array is built in list order, so the clicked
     * index which maps straight back to templates.get(which).
     */
    private void showTemplateDialog(List<PageTemplate> templates) {
        String[] templateNames = new String[templates.size()];
        for (int i = 0; i < templates.size(); i++) {
            templateNames[i] = templates.get(i).getName() + " - " + templates.get(i).getDescription();
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Template");
        builder.setItems(templateNames, (dialog, which) -> {
            PageTemplate selectedTemplate = templates.get(which);
            applyTemplate(selectedTemplate);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Overwrites the whole content box, so existing text is lost. {title} takes the title field's
     * text untrimmed at the moment of applying, and later title edits do not change it. The other
     * placeholders get fixed sample markup, and String.replace substitutes every occurrence of
     * each one.
     */
    private void applyTemplate(PageTemplate template) {
        // Replace template placeholders with current data
        String templateContent = template.getHtmlTemplate();
        templateContent = templateContent.replace("{title}", titleEditText.getText().toString());
        templateContent = templateContent.replace("{intro_text}", "[Enter introduction text here]");
        templateContent = templateContent.replace("{mission_text}", "[Enter mission statement here]");
        templateContent = templateContent.replace("{contact_info}", "[Enter contact information here]");
        templateContent = templateContent.replace("{faq_items}", "<div class=\"faq-item\"><h3>Question 1</h3><p>Answer 1</p></div>");
        templateContent = templateContent.replace("{rules_list}", "<li>Rule 1</li><li>Rule 2</li><li>Rule 3</li>");
        templateContent = templateContent.replace("{resource_items}", "<div class=\"resource\"><h3>Resource 1</h3><p>Description</p></div>");
        
        contentEditText.setText(templateContent);
        
        // Set page type based on template category
        String category = template.getCategory();
        if (category != null) {
            // Lowercasing makes the match case-insensitive, so "FAQ" becomes "faq" and selects
            // position 2. An unknown category selects Custom, while a null category leaves the
            // spinner unchanged.
            switch (category.toLowerCase()) {
                case "about": pageTypeSpinner.setSelection(1); break;
                case "faq": pageTypeSpinner.setSelection(2); break;
                case "rules": pageTypeSpinner.setSelection(3); break;
                case "resources": pageTypeSpinner.setSelection(4); break;
                default: pageTypeSpinner.setSelection(0); break;
            }
        }
        
        Toast.makeText(this, "Template applied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Any failed load, HTTP error or network error closes the screen. A missing token instead
     * returns silently and leaves the edit form blank.
     */
    private void loadPage() {
        String token = TokenManager.getToken(this);
        if (token == null) return;

        Call<ApiResponse<GroupPage>> call = apiService.getGroupPage("Bearer " + token, "pages", pageId);
        call.enqueue(new Callback<ApiResponse<GroupPage>>() {
            @Override
            public void onResponse(Call<ApiResponse<GroupPage>> call, Response<ApiResponse<GroupPage>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    currentPage = response.body().getData();
                    populateFields();
                } else {
                    Toast.makeText(PageEditorActivity.this, "Failed to load page", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<GroupPage>> call, Throwable t) {
                Toast.makeText(PageEditorActivity.this, "Error loading page", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Returns at once if the response carried no data.
     */
    private void populateFields() {
        if (currentPage == null) return;

        titleEditText.setText(currentPage.getTitle());
        contentEditText.setText(currentPage.getContent());
        featuredCheckBox.setChecked(currentPage.isFeatured());
        // The stored display order is shown even when the page is not featured, so re-checking the
        // box brings it back.
        displayOrderEditText.setText(String.valueOf(currentPage.getDisplayOrder()));
        // Set directly because setChecked fires the checkbox listener only when the state actually
        // changes, so an unchecked box set to false would otherwise leave the layout's initial
        // visibility.
        displayOrderLayout.setVisibility(currentPage.isFeatured() ? View.VISIBLE : View.GONE);

        // Set page type spinner
        String pageType = currentPage.getPageType();
        if (pageType != null) {
            // Uses the same position mapping as applyTemplate; a null page type keeps the spinner
            // at its current position.
            switch (pageType.toLowerCase()) {
                case "about": pageTypeSpinner.setSelection(1); break;
                case "faq": pageTypeSpinner.setSelection(2); break;
                case "rules": pageTypeSpinner.setSelection(3); break;
                case "resources": pageTypeSpinner.setSelection(4); break;
                default: pageTypeSpinner.setSelection(0); break;
            }
        }
    }

    /**
     * Called by both the FAB and the toolbar save action. The checks run in order: title, token,
     * then display order, and each failure returns before a request is sent. Content may be empty.
     */
    private void savePage() {
        String title = titleEditText.getText().toString().trim();
        String content = contentEditText.getText().toString().trim();

        if (title.isEmpty()) {
            Toast.makeText(this, "Please enter a title", Toast.LENGTH_SHORT).show();
            return;
        }

        String token = TokenManager.getToken(this);
        if (token == null) {
            Log.e("PageEditor", "No auth token available");
            Toast.makeText(this, "Authentication error. Please log in again.", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> pageData = new HashMap<>();
        pageData.put("title", title);
        pageData.put("content", content);
        
        // Set page type based on spinner selection
        String[] pageTypes = {"custom", "about", "faq", "rules", "resources"};
        // The selected position indexes this lowercase array, which runs parallel to the labels in
        // setupViews; "FAQ" at position 2 is sent as "faq".
        String selectedPageType = pageTypes[pageTypeSpinner.getSelectedItemPosition()];
        pageData.put("page_type", selectedPageType);
        
        // Every save marks the page published; the form has no control for it.
        pageData.put("is_published", true);
        pageData.put("is_featured", featuredCheckBox.isChecked());

        // Handle display_order validation
        int displayOrder = 0;
        if (featuredCheckBox.isChecked()) {
            try {
                // Only numbers outside 1..5 block the save. For example "7" shows a toast and
                // returns, "3" is sent as 3, and empty or non-numeric text falls through to the
                // catch and becomes 1 without a message.
                displayOrder = Integer.parseInt(displayOrderEditText.getText().toString().trim());
                if (displayOrder < 1 || displayOrder > 5) {
                    Toast.makeText(this, "Display order must be between 1 and 5", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                displayOrder = 1; // default value
            }
        }
        pageData.put("display_order", displayOrder);

        // Debug logging
        Log.d("PageEditor", "Saving page with data: " + pageData.toString());
        Log.d("PageEditor", "Group ID: " + groupId + ", Page ID: " + pageId);
        Log.d("PageEditor", "Is Featured: " + featuredCheckBox.isChecked());
        Log.d("PageEditor", "Page Type: " + selectedPageType);

        // Create goes to the group by groupId and update to the page by pageId. The two calls have
        // different response types, so each gets its own callback.
        if (pageId == -1) {
            Log.d("PageEditor", "Creating new page...");
            Call<ApiResponse<Map<String, Object>>> call = apiService.createGroupPage("Bearer " + token, "group/pages", groupId, pageData);
            call.enqueue(createPageCallback());
        } else {
            Log.d("PageEditor", "Updating existing page...");
            Call<ApiResponse<Object>> call = apiService.updateGroupPage("Bearer " + token, "group/pages", pageId, pageData);
            call.enqueue(updatePageCallback());
        }
    }

    /**
     * Builds the failure text: the server's message when a body arrived without success, "Empty
     * response from server" when there is no body, and the HTTP code and reason only if the text
     * is still empty. Example: a 2xx body with success false and message "Title taken" ends as
     * "Failed to save page: Title taken".
     */
    private Callback<ApiResponse<Map<String, Object>>> createPageCallback() {
        return new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                Log.d("PageEditor", "Create page response code: " + response.code());
                Log.d("PageEditor", "Create page response successful: " + response.isSuccessful());
                
                boolean success = response.isSuccessful() && response.body() != null && response.body().isSuccess();
                String errorMessage = "";
                
                if (response.body() != null) {
                    Log.d("PageEditor", "Response body success: " + response.body().isSuccess());
                    Log.d("PageEditor", "Response message: " + response.body().getMessage());
                    errorMessage = success ? "" : response.body().getMessage();
                } else {
                    Log.e("PageEditor", "Response body is null");
                    errorMessage = "Empty response from server";
                }

                if (!response.isSuccessful()) {
                    try {
                        // The error body is read here only for the log; it does not change the
                        // message shown.
                        String errorBody = response.errorBody() != null ? response.errorBody().string() : "No error body";
                        Log.e("PageEditor", "HTTP Error " + response.code() + ": " + errorBody);
                        if (errorMessage.isEmpty()) {
                            errorMessage = "HTTP " + response.code() + ": " + response.message();
                        }
                    } catch (Exception e) {
                        Log.e("PageEditor", "Error reading error body", e);
                    }
                }

                handleSaveResponseWithError(success, errorMessage);
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                Log.e("PageEditor", "Create page network failure", t);
                handleSaveResponseWithError(false, "Network error: " + t.getMessage());
            }
        };
    }

    /**
     * Matches createPageCallback step for step, with only the log text differing. The response
     * data is typed Object because nothing reads it.
     */
    private Callback<ApiResponse<Object>> updatePageCallback() {
        return new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                Log.d("PageEditor", "Update page response code: " + response.code());
                Log.d("PageEditor", "Update page response successful: " + response.isSuccessful());
                
                boolean success = response.isSuccessful() && response.body() != null && response.body().isSuccess();
                String errorMessage = "";
                
                if (response.body() != null) {
                    Log.d("PageEditor", "Update response body success: " + response.body().isSuccess());
                    Log.d("PageEditor", "Update response message: " + response.body().getMessage());
                    errorMessage = success ? "" : response.body().getMessage();
                } else {
                    Log.e("PageEditor", "Update response body is null");
                    errorMessage = "Empty response from server";
                }

                if (!response.isSuccessful()) {
                    try {
                        String errorBody = response.errorBody() != null ? response.errorBody().string() : "No error body";
                        Log.e("PageEditor", "Update HTTP Error " + response.code() + ": " + errorBody);
                        if (errorMessage.isEmpty()) {
                            errorMessage = "HTTP " + response.code() + ": " + response.message();
                        }
                    } catch (Exception e) {
                        Log.e("PageEditor", "Error reading update error body", e);
                    }
                }

                handleSaveResponseWithError(success, errorMessage);
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Log.e("PageEditor", "Update page network failure", t);
                handleSaveResponseWithError(false, "Network error: " + t.getMessage());
            }
        };
    }

    /**
     * Has the same success path as handleSaveResponseWithError, but shows a fixed failure text
     * with no detail.
     */
    private void handleSaveResponse(boolean success) {
        if (success) {
            Toast.makeText(this, pageId == -1 ? "Page created" : "Page updated", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, "Failed to save page", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * On success RESULT_OK is set before finish, so the screen that launched this one sees the
     * save went through. On failure the screen stays open for another try, and a null or empty
     * message shows just the plain text.
     */
    private void handleSaveResponseWithError(boolean success, String errorMessage) {
        if (success) {
            Toast.makeText(this, pageId == -1 ? "Page created" : "Page updated", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            String message = "Failed to save page";
            if (errorMessage != null && !errorMessage.isEmpty()) {
                message += ": " + errorMessage;
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            Log.e("PageEditor", "Save failed: " + errorMessage);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_page_editor, menu);
        return true;
    }

    /**
     * The up arrow goes through onBackPressed, so it leaves without setting a result, just like
     * the back button. The save action runs the same savePage as the FAB.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_save:
                savePage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
