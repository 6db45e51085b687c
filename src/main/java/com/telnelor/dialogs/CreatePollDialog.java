/*
 * Builds a poll-creation form inside an AlertDialog, checks the input and hands the collected
 * values to a listener. show() must run first: it inflates the layout, binds every view field,
 * clears any earlier image and wires the handlers that the other private methods depend on. Image
 * picking is split in two: selectImage starts a launcher that the host supplies, and the host must
 * pass the picked Uri back through onImageSelected so the preview and stored Uri change.
 * createPoll reads the title, the options for the chosen type and the three checkboxes. On bad
 * input it stops with a toast; otherwise it calls the listener and closes the dialog.
 */
package com.telnelor.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.telnelor.R;
import com.telnelor.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CreatePollDialog {

    private Context context;
    /**
     * Created only by show(), so it is null before the first show; the Cancel and Create handlers
     * use it unchecked because they can only fire after show().
     */
    private AlertDialog dialog;

    // Views
    private EditText editPollTitle, editPollDescription;
    private RadioGroup radioGroupPollType;
    private RadioButton radioCustomOptions, radioYesNo, radioScale;
    private LinearLayout layoutCustomOptions, layoutYesNoOptions, layoutScaleOptions;
    private EditText editOption1, editOption2, editOption3, editOption4, editOption5;
    private CheckBox checkboxAnonymous, checkboxShowResults, checkboxSendNotification;

    // Image views
    private LinearLayout layoutImagePreview;
    private ImageView imagePreview;
    private TextView textImageName;
    private ImageButton buttonSelectImage, buttonRemoveImage;

    private Button buttonCreate, buttonCancel;

    // Image selection
    private Uri selectedImageUri;
    /**
     * Supplied by the host. The picked result never comes back through this class directly, so the
     * host's result callback has to call onImageSelected.
     */
    private ActivityResultLauncher<Intent> imagePickerLauncher;

    /**
     * May be null; createPoll then only logs an error and still closes the dialog, so the entered
     * poll is not passed anywhere.
     */
    private OnPollCreatedListener listener;

    public interface OnPollCreatedListener {
        /**
         * pollType is one of "custom", "yes_no" or "scale"; imageUri is null when no image was
         * picked or the picked one was removed.
         */
        void onPollCreated(String title, String description, String pollType,
                           List<String> options, boolean isAnonymous,
                           boolean showResultsBeforeVoting, boolean sendNotification, Uri imageUri);
    }

    /**
     * Only keeps the context; no views exist until show() inflates them.
     */
    public CreatePollDialog(Context context) {
        this.context = context;
    }

    public void setOnPollCreatedListener(OnPollCreatedListener listener) {
        this.listener = listener;
    }

    /**
     * The launcher is read when the select-image button is tapped, so setting it after show()
     * still takes effect.
     */
    public void setImagePickerLauncher(ActivityResultLauncher<Intent> launcher) {
        this.imagePickerLauncher = launcher;
    }

    /**
     * Each call inflates a fresh layout and replaces the dialog field, so dismiss() reaches only
     * the most recent dialog.
     */
    public void show() {
        Log.d("CreatePollDialog", "show() called - creating dialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_create_poll, null);

        initializeViews(dialogView);
        // The field outlives each dialog, so clearing it stops an image picked in an earlier
        // showing from going out with the new poll.
        selectedImageUri = null;
        // Must follow initializeViews, because every handler refers to the view fields bound
        // there.
        setupListeners();

        builder.setView(dialogView);
        builder.setCancelable(true);

        dialog = builder.create();
        dialog.show();

        Log.d("CreatePollDialog", "Dialog shown successfully");
    }

    /**
     * Every later method assumes these lookups succeeded, so each id must exist in
     * dialog_create_poll.
     */
    private void initializeViews(View view) {
        editPollTitle = view.findViewById(R.id.editPollTitle);
        editPollDescription = view.findViewById(R.id.editPollDescription);

        radioGroupPollType = view.findViewById(R.id.radioGroupPollType);
        radioCustomOptions = view.findViewById(R.id.radioCustomOptions);
        radioYesNo = view.findViewById(R.id.radioYesNo);
        radioScale = view.findViewById(R.id.radioScale);

        layoutCustomOptions = view.findViewById(R.id.layoutCustomOptions);
        layoutYesNoOptions = view.findViewById(R.id.layoutYesNoOptions);
        layoutScaleOptions = view.findViewById(R.id.layoutScaleOptions);

        editOption1 = view.findViewById(R.id.editOption1);
        editOption2 = view.findViewById(R.id.editOption2);
        editOption3 = view.findViewById(R.id.editOption3);
        editOption4 = view.findViewById(R.id.editOption4);
        editOption5 = view.findViewById(R.id.editOption5);

        checkboxAnonymous = view.findViewById(R.id.checkboxAnonymous);
        checkboxShowResults = view.findViewById(R.id.checkboxShowResults);
        checkboxSendNotification = view.findViewById(R.id.checkboxSendNotification);

        // Image views
        layoutImagePreview = view.findViewById(R.id.layoutImagePreview);
        imagePreview = view.findViewById(R.id.imagePreview);
        textImageName = view.findViewById(R.id.textImageName);
        buttonSelectImage = view.findViewById(R.id.buttonSelectImage);
        buttonRemoveImage = view.findViewById(R.id.buttonRemoveImage);

        buttonCreate = view.findViewById(R.id.buttonCreate);
        buttonCancel = view.findViewById(R.id.buttonCancel);
    }

    /**
     * updatePollTypeVisibility is not called here, so the option sections keep the visibility set
     * in the layout until the checked button first changes.
     */
    private void setupListeners() {
        // Poll type selection change
        radioGroupPollType.setOnCheckedChangeListener((group, checkedId) -> {
            updatePollTypeVisibility(checkedId);
        });

        // Image selection
        buttonSelectImage.setOnClickListener(v -> selectImage());
        buttonRemoveImage.setOnClickListener(v -> removeImage());

        // Create button
        buttonCreate.setOnClickListener(v -> createPoll());

        // Cancel button
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Hides all three sections and then shows at most one; an id matching no button, such as -1
     * after the group is cleared, leaves all three hidden.
     */
    private void updatePollTypeVisibility(int checkedId) {
        // Hide all option layouts first
        layoutCustomOptions.setVisibility(View.GONE);
        layoutYesNoOptions.setVisibility(View.GONE);
        layoutScaleOptions.setVisibility(View.GONE);

        // Show based on selection
        if (checkedId == R.id.radioCustomOptions) {
            layoutCustomOptions.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.radioYesNo) {
            layoutYesNoOptions.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.radioScale) {
            layoutScaleOptions.setVisibility(View.VISIBLE);
        }
    }

    private void selectImage() {
        if (imagePickerLauncher != null) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            imagePickerLauncher.launch(intent);
        } else {
            Toast.makeText(context, "Image selection not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null Uri, as from a cancelled pick, is ignored and any earlier selection is kept. The
     * label shows fixed text rather than the file name.
     */
    public void onImageSelected(Uri imageUri) {
        if (imageUri != null) {
            selectedImageUri = imageUri;
            layoutImagePreview.setVisibility(View.VISIBLE);

            ImageLoader.loadImage(context, imageUri.toString(), imagePreview);

            textImageName.setText("Image selected");
        }
    }

    /**
     * Clearing the Uri as well as the preview means createPoll then passes null as the image.
     */
    private void removeImage() {
        selectedImageUri = null;
        layoutImagePreview.setVisibility(View.GONE);
        imagePreview.setImageDrawable(null);
    }

    /**
     * Checks run in order (title first, then options for the custom type); each failure returns
     * with the dialog still open so the user can correct it.
     */
    private void createPoll() {
        Log.d("CreatePollDialog", "createPoll() called - Create button clicked");

        String title = editPollTitle.getText().toString().trim();
        String description = editPollDescription.getText().toString().trim();

        Log.d("CreatePollDialog", "Title: '" + title + "', Description: '" + description + "'");

        // Validation
        if (title.isEmpty()) {
            Log.e("CreatePollDialog", "Title is empty - showing error");
            Toast.makeText(context, "Poll title is required", Toast.LENGTH_SHORT).show();
            return;
        }

        // Determine poll type and options
        String pollType = "custom";
        List<String> options = new ArrayList<>();

        int selectedPollType = radioGroupPollType.getCheckedRadioButtonId();
        Log.d("CreatePollDialog", "Selected poll type ID: " + selectedPollType);

        if (selectedPollType == R.id.radioCustomOptions) {
            pollType = "custom";

            // Get options
            String opt1 = editOption1.getText().toString().trim();
            String opt2 = editOption2.getText().toString().trim();
            String opt3 = editOption3.getText().toString().trim();
            String opt4 = editOption4.getText().toString().trim();
            String opt5 = editOption5.getText().toString().trim();

            // Only the first two fields are required: "Red", "" and "Blue" in fields 1 to 3 is
            // rejected, although two options are filled.
            if (opt1.isEmpty() || opt2.isEmpty()) {
                Log.e("CreatePollDialog", "Not enough options - need at least 2");
                Toast.makeText(context, "At least 2 options are required", Toast.LENGTH_SHORT).show();
                return;
            }

            // Add non-empty options
            options.add(opt1);
            options.add(opt2);
            // Optional fields are appended in order and blanks are skipped, so the list holds 2 to
            // 5 entries; with field 3 empty and field 4 "Green" it becomes [opt1, opt2, "Green"].
            if (!opt3.isEmpty()) options.add(opt3);
            if (!opt4.isEmpty()) options.add(opt4);
            if (!opt5.isEmpty()) options.add(opt5);

        } else if (selectedPollType == R.id.radioYesNo) {
            pollType = "yes_no";
            options.add("Yes");
            options.add("No");
        } else if (selectedPollType == R.id.radioScale) {
            pollType = "scale";
            // Add numeric scale options
            for (int i = 1; i <= 10; i++) {
                options.add(String.valueOf(i));
            }
        }

        boolean isAnonymous = checkboxAnonymous.isChecked();
        boolean showResultsBeforeVoting = checkboxShowResults.isChecked();
        boolean sendNotification = checkboxSendNotification.isChecked();

        Log.d("CreatePollDialog", "Poll validated - Type: " + pollType + ", Options: " + options.size() +
                      ", Anonymous: " + isAnonymous + ", ShowResults: " + showResultsBeforeVoting);

        // Call listener
        if (listener != null) {
            Log.d("CreatePollDialog", "Calling listener.onPollCreated()");
            listener.onPollCreated(title, description, pollType, options,
                                 isAnonymous, showResultsBeforeVoting, sendNotification, selectedImageUri);
        } else {
            Log.e("CreatePollDialog", "ERROR: Listener is NULL - poll will not be created!");
        }

        // Runs whether or not a listener was set.
        dialog.dismiss();
        Log.d("CreatePollDialog", "Dialog dismissed");
    }

    /**
     * The null check makes a call before show() do nothing.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
