/*
 * Lets the user edit four visibility flags of one group document in a dialog fragment and sends
 * them to the server in an authenticated JSON PUT. newInstance packs the title, both ids and the
 * homepage flag into the fragment arguments, and onCreate rebuilds a GroupDocument from them, so
 * the dialog works from the arguments and not from the caller's object. onCreateDialog inflates
 * the layout and fills the checkboxes. Save builds the request and enqueues it on OkHttp. The
 * callback posts back through the activity captured at save time and, on success, updates the
 * local homepage flag and notifies the listener.
 */
package com.telnelor.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telnelor.R;
import com.telnelor.models.GroupDocument;
import com.telnelor.utils.TokenManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class DocumentVisibilityDialog extends DialogFragment {
    
    /**
     * Rebuilt in onCreate from the arguments, so it carries only the title, id, group id and
     * homepage flag; its other fields keep GroupDocument's defaults.
     */
    private GroupDocument document;
    private CheckBox visibleOnHomepageCheckBox;
    private CheckBox showDownloadCountCheckBox;
    private CheckBox allowPreviewCheckBox;
    private CheckBox requirePermissionCheckBox;
    
    
    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(GroupDocument document);
    }
    
    /**
     * Not stored in the arguments, so a fragment recreated by the system has no listener until it
     * is set again.
     */
    private OnVisibilityChangedListener listener;
    
    /**
     * Only these four values travel in the Bundle; the other three checkbox values are not taken
     * from the document.
     */
    public static DocumentVisibilityDialog newInstance(GroupDocument document) {
        DocumentVisibilityDialog dialog = new DocumentVisibilityDialog();
        Bundle args = new Bundle();
        args.putString("document_title", document.getTitle());
        args.putInt("document_id", document.getId());
        args.putInt("group_id", document.getGroupId());
        args.putBoolean("visible_on_homepage", document.isVisibleOnHomepage());
        dialog.setArguments(args);
        return dialog;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, document stays null and initializeViews then dereferences it, so
        // instances have to come from newInstance.
        if (getArguments() != null) {
            document = new GroupDocument();
            document.setTitle(getArguments().getString("document_title"));
            document.setId(getArguments().getInt("document_id"));
            document.setGroupId(getArguments().getInt("group_id"));
            document.setVisibleOnHomepage(getArguments().getBoolean("visible_on_homepage"));
        }
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_document_visibility, null);
        
        // The views are bound first so that setupViews can set their state.
        initializeViews(view);
        setupViews();
        
        builder.setView(view)
                .setTitle("Document Visibility Settings")
                .setPositiveButton("Save", (dialog, which) -> {
                    saveVisibilitySettings();
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        
        return builder.create();
    }
    
    private void initializeViews(View view) {
        TextView documentTitle = view.findViewById(R.id.documentTitle);
        visibleOnHomepageCheckBox = view.findViewById(R.id.visibleOnHomepageCheckBox);
        showDownloadCountCheckBox = view.findViewById(R.id.showDownloadCountCheckBox);
        allowPreviewCheckBox = view.findViewById(R.id.allowPreviewCheckBox);
        requirePermissionCheckBox = view.findViewById(R.id.requirePermissionCheckBox);
        
        documentTitle.setText(document.getTitle());
    }
    
    private void setupViews() {
        // Set current values
        visibleOnHomepageCheckBox.setChecked(document.isVisibleOnHomepage());
        // These three flags are not passed in, so they start at fixed values; Save sends those
        // values unless the user changes them.
        showDownloadCountCheckBox.setChecked(true); // Default
        allowPreviewCheckBox.setChecked(true); // Default
        requirePermissionCheckBox.setChecked(false); // Default
        
        // Set up dependent visibility
        visibleOnHomepageCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Enable/disable dependent options based on main visibility
            if (!isChecked) {
                showDownloadCountCheckBox.setEnabled(false);
                allowPreviewCheckBox.setEnabled(false);
            } else {
                showDownloadCountCheckBox.setEnabled(true);
                allowPreviewCheckBox.setEnabled(true);
            }
        });
        // Needed because the listener above only reacts to later changes, and the homepage box was
        // checked before the listener was attached.
        showDownloadCountCheckBox.setEnabled(visibleOnHomepageCheckBox.isChecked());
        allowPreviewCheckBox.setEnabled(visibleOnHomepageCheckBox.isChecked());
    }
    
    private void saveVisibilitySettings() {
        // With no token, no request is built or sent.
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // Create JSON for visibility settings
            JSONObject json = new JSONObject();
            json.put("visible_on_homepage", visibleOnHomepageCheckBox.isChecked());
            json.put("show_download_count", showDownloadCountCheckBox.isChecked());
            json.put("allow_preview", allowPreviewCheckBox.isChecked());
            json.put("download_requires_permission", requirePermissionCheckBox.isChecked());
            
            // Make API call to update visibility
            String url = "https://server.example/api/group_documents/" + 
                        document.getGroupId() + "/" + document.getId() + "/visibility";
            
            RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), json.toString());
            
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + token)
                    .put(body)
                    .build();
            
            // The dialog is dismissed before the response arrives, so keep the activity now
            final Activity activity = requireActivity();
            
            // A new client is created for each save, so no connection pool is shared between
            // saves.
            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, "Failed to update settings", Toast.LENGTH_SHORT).show();
                    });
                }
                
                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // The status is read and the response closed on OkHttp's background thread, so
                    // the UI-thread lambda only needs this boolean.
                    final boolean success = response.isSuccessful();
                    response.close();
                    activity.runOnUiThread(() -> {
                        if (success) {
                            // Update the document object
                            document.setVisibleOnHomepage(visibleOnHomepageCheckBox.isChecked());
                            if (listener != null) {
                                listener.onVisibilityChanged(document);
                            }
                            Toast.makeText(activity, "Visibility settings updated", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "Failed to update settings", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.listener = listener;
    }
}
