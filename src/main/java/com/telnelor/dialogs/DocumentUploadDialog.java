package com.telnelor.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.telnelor.R;
import com.telnelor.models.GroupDocument;
import com.telnelor.network.BooleanTypeAdapter;
import com.telnelor.utils.TokenManager;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Lets a group manager pick a file, give it a title and description, and upload it as a group
 * document (multipart POST to group_documents/{groupId}, the collection whose
 * {groupId}/{documentId}/visibility DocumentVisibilityDialog updates). The created document is
 * handed to the listener; failures are reported through onUploadFailed and leave the dialog
 * open so the user can try again.
 */
public class DocumentUploadDialog extends DialogFragment {
    private static final String TAG = "DocumentUploadDialog";
    private static final String ARG_GROUP_ID = "group_id";
    private static final String UPLOAD_URL = "https://server.example/api/group_documents/";

    public interface OnDocumentUploadListener {
        void onDocumentUploaded(GroupDocument document);

        void onUploadFailed(String error);
    }

    private OnDocumentUploadListener listener;
    private int groupId;

    private Button selectFileButton;
    private TextView selectedFileText;
    private EditText titleEditText;
    private EditText descriptionEditText;
    private CheckBox visibleOnHomepageCheckbox;
    private ProgressBar uploadProgressBar;
    private Button uploadButton;
    private Button cancelButton;

    private Uri selectedFileUri;
    private String selectedFileName;
    private long selectedFileSize = -1;
    private String selectedMimeType;

    private Call uploadCall;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Registered as a field so it exists before the fragment is created, as the API requires. */
    private final ActivityResultLauncher<String> filePicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onFilePicked);

    public static DocumentUploadDialog newInstance(int groupId) {
        DocumentUploadDialog dialog = new DocumentUploadDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_GROUP_ID, groupId);
        dialog.setArguments(args);
        return dialog;
    }

    /** Not kept across recreation; the caller sets it on the instance it shows. */
    public void setOnDocumentUploadListener(OnDocumentUploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            groupId = getArguments().getInt(ARG_GROUP_ID, -1);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_document_upload, null);

        selectFileButton = view.findViewById(R.id.selectFileButton);
        selectedFileText = view.findViewById(R.id.selectedFileText);
        titleEditText = view.findViewById(R.id.titleEditText);
        descriptionEditText = view.findViewById(R.id.descriptionEditText);
        visibleOnHomepageCheckbox = view.findViewById(R.id.visibleOnHomepageCheckbox);
        uploadProgressBar = view.findViewById(R.id.uploadProgressBar);
        uploadButton = view.findViewById(R.id.uploadButton);
        cancelButton = view.findViewById(R.id.cancelButton);

        // The buttons live in the layout rather than on the AlertDialog so the dialog stays open
        // while the upload runs and after a failure.
        selectFileButton.setOnClickListener(v -> filePicker.launch("*/*"));
        uploadButton.setOnClickListener(v -> startUpload());
        cancelButton.setOnClickListener(v -> dismiss());

        return new AlertDialog.Builder(requireContext())
                .setTitle("Upload Document")
                .setView(view)
                .create();
    }

    private void onFilePicked(Uri uri) {
        if (uri == null) {
            return; // picker closed without a choice
        }
        selectedFileUri = uri;
        selectedFileName = null;
        selectedFileSize = -1;

        ContentResolver resolver = requireContext().getContentResolver();
        selectedMimeType = resolver.getType(uri);
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) {
                    selectedFileName = cursor.getString(nameIndex);
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    selectedFileSize = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read file details for " + uri, e);
        }
        if (selectedFileName == null || selectedFileName.isEmpty()) {
            selectedFileName = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "document";
        }

        String label = selectedFileName;
        if (selectedFileSize >= 0) {
            label += " (" + formatFileSize(selectedFileSize) + ")";
        }
        selectedFileText.setText(label);
        selectedFileText.setError(null);

        // The file name without its extension is offered as the title.
        if (titleEditText.getText().toString().trim().isEmpty()) {
            int dot = selectedFileName.lastIndexOf('.');
            titleEditText.setText(dot > 0 ? selectedFileName.substring(0, dot) : selectedFileName);
        }
        Log.d(TAG, "Selected " + selectedFileName + " type=" + selectedMimeType + " size=" + selectedFileSize);
    }

    private void startUpload() {
        if (selectedFileUri == null) {
            selectedFileText.setError("Choose a file");
            selectedFileText.setText("Please choose a file to upload");
            return;
        }
        String title = titleEditText.getText().toString().trim();
        if (title.isEmpty()) {
            titleEditText.setError("Title is required");
            titleEditText.requestFocus();
            return;
        }
        String description = descriptionEditText.getText().toString().trim();

        String token = TokenManager.getToken(requireContext());
        if (token == null || token.isEmpty()) {
            reportFailure("Authentication required");
            return;
        }

        final ContentResolver resolver = requireContext().getContentResolver();
        final Uri fileUri = selectedFileUri;
        final MediaType mediaType = MediaType.parse(
                selectedMimeType != null ? selectedMimeType : "application/octet-stream");
        final long contentLength = selectedFileSize;

        // Streams the file from the content provider while OkHttp writes the request, so large
        // documents are never held in memory.
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return contentLength;
            }

            @Override
            public void writeTo(@NonNull BufferedSink sink) throws IOException {
                InputStream in = resolver.openInputStream(fileUri);
                if (in == null) {
                    throw new IOException("Cannot read the selected file");
                }
                try (Source source = Okio.source(in)) {
                    sink.writeAll(source);
                }
            }
        };

        final boolean visibleOnHomepage = visibleOnHomepageCheckbox.isChecked();
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("group_id", String.valueOf(groupId))
                .addFormDataPart("title", title)
                .addFormDataPart("description", description)
                .addFormDataPart("visible_on_homepage", visibleOnHomepage ? "1" : "0")
                .addFormDataPart("file", selectedFileName, fileBody)
                .build();

        Request request = new Request.Builder()
                .url(UPLOAD_URL + groupId)
                .addHeader("Authorization", "Bearer " + token)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        Log.d(TAG, "Uploading " + selectedFileName + " to group " + groupId);
        setUploading(true);

        uploadCall = client.newCall(request);
        uploadCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (call.isCanceled()) {
                    return; // dialog closed by the user
                }
                Log.e(TAG, "Upload failed", e);
                mainHandler.post(() -> reportFailure("Network error: " + e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseBody;
                try {
                    responseBody = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    response.close();
                    if (call.isCanceled()) {
                        return; // dialog closed by the user
                    }
                    Log.e(TAG, "Reading upload response failed", e);
                    mainHandler.post(() -> reportFailure("Network error: " + e.getMessage()));
                    return;
                }
                int code = response.code();
                boolean httpOk = response.isSuccessful();
                response.close();
                mainHandler.post(() -> handleResponse(httpOk, code, responseBody, title,
                        visibleOnHomepage));
            }
        });
    }

    /**
     * The server answers {"success": true, "data": {document}} (or the document under
     * "document"); on failure its "message" (or "error") is passed on.
     */
    private void handleResponse(boolean httpOk, int code, String responseBody, String title,
                                boolean visibleOnHomepage) {
        JSONObject json = null;
        try {
            json = new JSONObject(responseBody);
        } catch (Exception e) {
            Log.w(TAG, "Upload response is not JSON: " + responseBody);
        }

        boolean success = httpOk && (json == null || json.optBoolean("success", true));
        if (!success || json == null) {
            String message = null;
            if (json != null) {
                message = json.optString("message", null);
                if (message == null || message.isEmpty()) {
                    message = json.optString("error", null);
                }
            }
            if (message == null || message.isEmpty()) {
                message = httpOk ? "Unexpected server response" : "Server error (HTTP " + code + ")";
            }
            reportFailure(message);
            return;
        }

        JSONObject documentJson = json.optJSONObject("data");
        if (documentJson != null && documentJson.optJSONObject("document") != null) {
            documentJson = documentJson.optJSONObject("document");
        }
        if (documentJson == null) {
            documentJson = json.optJSONObject("document");
        }

        GroupDocument document = null;
        if (documentJson != null) {
            // The server's booleans may be 0/1, as ApiClient's Gson also allows for.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Boolean.class, new BooleanTypeAdapter())
                    .registerTypeAdapter(boolean.class, new BooleanTypeAdapter())
                    .create();
            try {
                document = gson.fromJson(documentJson.toString(), GroupDocument.class);
            } catch (JsonParseException e) {
                Log.w(TAG, "Could not read the uploaded document", e);
            }
        }
        if (document == null) {
            // Only an id came back: build the entry from what was sent.
            document = new GroupDocument();
            document.setId(json.optInt("document_id", json.optInt("id", 0)));
        }
        if (document.getGroupId() == 0) {
            document.setGroupId(groupId);
        }
        if (document.getTitle() == null || document.getTitle().isEmpty()) {
            document.setTitle(title);
            document.setVisibleOnHomepage(visibleOnHomepage);
        }

        Log.d(TAG, "Uploaded document id " + document.getId());
        if (listener != null) {
            listener.onDocumentUploaded(document);
        }
        dismissAllowingStateLoss();
    }

    private void reportFailure(String message) {
        if (isAdded()) {
            setUploading(false);
        }
        if (listener != null) {
            listener.onUploadFailed(message);
        }
    }

    private void setUploading(boolean uploading) {
        uploadProgressBar.setVisibility(uploading ? View.VISIBLE : View.GONE);
        uploadButton.setEnabled(!uploading);
        selectFileButton.setEnabled(!uploading);
        titleEditText.setEnabled(!uploading);
        descriptionEditText.setEnabled(!uploading);
        visibleOnHomepageCheckbox.setEnabled(!uploading);
    }

    private static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the dialog abandons an upload still in progress.
        if (uploadCall != null) {
            uploadCall.cancel();
        }
        mainHandler.removeCallbacksAndMessages(null);
    }
}
