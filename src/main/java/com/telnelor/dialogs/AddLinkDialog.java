/*
 * Collects a title, URL and optional description for a link in a group and sends it to the
 * backend, either creating a new link or updating the one passed in. The constructor chosen fixes
 * the mode: a null existingLink means add, otherwise the fields are prefilled and the save button
 * reads Update. onCreate must run before any save, since it binds the views and obtains
 * apiService. A save click validates and normalizes input in saveLink, then one of two handlers
 * enqueues the request, disables the button while it is in flight, and on a successful body
 * notifies the listener and dismisses.
 */
package com.telnelor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.GroupLink;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddLinkDialog extends Dialog {
    /**
     * Kept for the Toasts, the token lookup and the ApiClient instance, all of which are used
     * after construction.
     */
    private Context context;
    private int groupId;
    private EditText titleEditText;
    private EditText urlEditText;
    private EditText descriptionEditText;
    private MaterialButton saveButton;
    private MaterialButton cancelButton;
    private ApiService apiService;
    /**
     * May be null; both response handlers check it before calling.
     */
    private OnLinkAddedListener listener;
    /**
     * Null selects add mode; non-null selects edit mode, prefills the form and supplies the id
     * used in the update request.
     */
    private GroupLink existingLink;

    public interface OnLinkAddedListener {
        void onLinkAdded();
    }

    /**
     * Add-mode constructor: leaves existingLink null so that saveLink creates rather than updates.
     */
    public AddLinkDialog(Context context, int groupId, OnLinkAddedListener listener) {
        super(context);
        this.context = context;
        this.groupId = groupId;
        this.listener = listener;
        this.existingLink = null;
    }

    public AddLinkDialog(Context context, int groupId, GroupLink existingLink, OnLinkAddedListener listener) {
        super(context);
        this.context = context;
        this.groupId = groupId;
        this.existingLink = existingLink;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_link);
        
        initializeViews();
        setupViews();
        
        // apiService is only used once the save button is clicked, which can only happen after
        // this method has run, so assigning it last is enough.
        apiService = ApiClient.getInstance(context).getApiService();
    }

    private void initializeViews() {
        titleEditText = findViewById(R.id.titleEditText);
        urlEditText = findViewById(R.id.urlEditText);
        descriptionEditText = findViewById(R.id.descriptionEditText);
        saveButton = findViewById(R.id.saveButton);
        cancelButton = findViewById(R.id.cancelButton);
    }

    private void setupViews() {
        if (existingLink != null) {
            // Edit mode
            setTitle("Edit Link");
            titleEditText.setText(existingLink.getTitle());
            urlEditText.setText(existingLink.getUrl());
            descriptionEditText.setText(existingLink.getDescription());
            saveButton.setText("Update");
        } else {
            // Add mode
            setTitle("Add Link");
            saveButton.setText("Add");
        }

        saveButton.setOnClickListener(v -> saveLink());
        cancelButton.setOnClickListener(v -> dismiss());
    }

    private void saveLink() {
        String title = titleEditText.getText().toString().trim();
        String url = urlEditText.getText().toString().trim();
        String description = descriptionEditText.getText().toString().trim();

        // The checks run in order and stop at the first empty field, so only one error shows and
        // focus goes to that field; the description may stay empty.
        if (title.isEmpty()) {
            titleEditText.setError("Title is required");
            titleEditText.requestFocus();
            return;
        }

        if (url.isEmpty()) {
            urlEditText.setError("URL is required");
            urlEditText.requestFocus();
            return;
        }

        // Add https:// if no protocol is specified
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
            urlEditText.setText(url);
        }

        // Without a stored token nothing is sent and the dialog stays open.
        String token = TokenManager.getToken(context);
        if (token == null) {
            Toast.makeText(context, "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }

        // Create and update send the same three keys; the description is sent even when empty.
        Map<String, Object> linkData = new HashMap<>();
        linkData.put("title", title);
        linkData.put("url", url);
        linkData.put("description", description);

        // For an update, the path string is built from the group id and the link id, and the link
        // id is also passed as its own argument; a create uses the group id in both places.
        if (existingLink != null) {
            // Update existing link
            Call<ApiResponse<Object>> call = apiService.updateGroupLink(
                "Bearer " + token, 
                "group/" + groupId + "/links/" + existingLink.getId(), 
                existingLink.getId(), 
                linkData
            );
            handleLinkApiCall(call);
        } else {
            // Add new link
            Call<ApiResponse<Map<String, Object>>> call = apiService.createGroupLink(
                "Bearer " + token, 
                "group/" + groupId + "/links", 
                groupId, 
                linkData
            );
            handleLinkCreateApiCall(call);
        }
    }

    private void handleLinkApiCall(Call<ApiResponse<Object>> call) {
        // Disabling the button while the request is in flight stops repeated clicks from sending
        // duplicate updates; both callbacks re-enable it and restore the Update label set in
        // setupViews.
        saveButton.setEnabled(false);
        saveButton.setText("Updating...");

        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                saveButton.setEnabled(true);
                saveButton.setText("Update");

                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Object> apiResponse = response.body();
                    // The listener is notified only on this path, before dismiss. A well-formed
                    // body with success false leaves the dialog open and shows the server's
                    // message, so the user can correct the input and retry.
                    if (apiResponse.isSuccess()) {
                        Toast.makeText(context, "Link updated successfully", Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onLinkAdded();
                        }
                        dismiss();
                    } else {
                        Toast.makeText(context, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached for a non-2xx status or an empty body.
                    Toast.makeText(context, "Failed to update link", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                saveButton.setEnabled(true);
                saveButton.setText("Update");
                Toast.makeText(context, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleLinkCreateApiCall(Call<ApiResponse<Map<String, Object>>> call) {
        // Mirrors handleLinkApiCall for the create response type; both callbacks restore the label
        // to Add, matching add mode.
        saveButton.setEnabled(false);
        saveButton.setText("Adding...");

        call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                saveButton.setEnabled(true);
                saveButton.setText("Add");

                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Map<String, Object>> apiResponse = response.body();
                    if (apiResponse.isSuccess()) {
                        Toast.makeText(context, "Link added successfully", Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onLinkAdded();
                        }
                        dismiss();
                    } else {
                        Toast.makeText(context, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Failed to add link", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                saveButton.setEnabled(true);
                saveButton.setText("Add");
                Toast.makeText(context, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
