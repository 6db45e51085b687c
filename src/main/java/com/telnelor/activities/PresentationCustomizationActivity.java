/*
 * Lets a user restyle one group's presentation page and saves the result to the server. onCreate
 * reads the group id, wires the views and fetches the stored style; applyCurrentStyle copies it
 * into the colour fields, spinners and switches. Every colour choice, preset, reset or spinner
 * change rewrites those fields and calls updatePreview, which redraws the preview card and the
 * swatches on the colour buttons from the current field values. Saving gathers the same fields
 * into a snake_case map and finishes the activity on success. Header images go through a separate
 * multipart upload that copies the picked image into a cache file first.
 */
package com.telnelor.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnelor.R;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.PresentationStyle;
import com.telnelor.models.StylePreset;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import java.io.File;
import java.io.FileOutputStream;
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

/**
 * PresentationCustomizationActivity - Visual customization for group presentation pages
 */
public class PresentationCustomizationActivity extends AppCompatActivity {

    /**
     * Id of the group being edited, read from the "group_id" extra; -1 means the extra was missing
     * and the activity has already finished.
     */
    private int groupId;
    private ApiService apiService;
    /**
     * Style last received from the server, or null when loading failed or has not finished; only
     * applyCurrentStyle reads it.
     */
    private PresentationStyle currentStyle;

    // UI Elements
    private CardView previewCard;
    /**
     * Preview widgets that updatePreview repaints; previewContent, the two content texts and
     * previewButton are null-checked before use, so a layout without them still works.
     */
    private LinearLayout previewHeader, previewContent;
    private TextView previewTitle, previewDescription, previewContentTitle, previewContentText;
    private ImageView previewHeaderImage;
    private MaterialButton previewButton;

    private LinearLayout colorPickersLayout;
    /**
     * Colour buttons each open the picker for one field and show that field's colour as a swatch
     * icon drawn by updateColorButton.
     */
    private MaterialButton headerColorButton, primaryColorButton, backgroundColorButton;
    private MaterialButton textColorButton, surfaceColorButton, accentColorButton;
    private MaterialButton presetsButton, resetButton;

    /**
     * Spinner positions 0, 1 and 2 map to the same values in applyCurrentStyle, updatePreview and
     * saveCustomization, so all of these places must change together.
     */
    private Spinner headerStyleSpinner, layoutStyleSpinner, cardStyleSpinner;
    private FloatingActionButton saveFab;
    /**
     * Content toggles, sent as booleans under the show_* keys on save.
     */
    private SwitchCompat switchShowFeaturedPages, switchShowRecentPhotos, switchShowTopRatedContent;

    // Image upload
    private MaterialButton uploadHeaderImageButton, removeHeaderImageButton;
    /**
     * Launcher for the image picker; its callback hands the chosen URI to uploadHeaderImage.
     */
    private ActivityResultLauncher<Intent> imagePickerLauncher;

    // Current color values
    private String currentHeaderGradientStart = "#667eea";
    /**
     * Colour fields hold strings that Color.parseColor must accept, such as "#RRGGBB", because
     * each preview refresh parses them. The same literals are repeated in resetToDefault.
     */
    private String currentHeaderGradientEnd = "#764ba2";
    private String currentPrimaryColor = "#3498db";
    private String currentBackgroundColor = "#f5f5f5";
    private String currentTextPrimaryColor = "#2c3e50";
    private String currentSurfaceColor = "#ffffff";
    private String currentAccentColor = "#e74c3c";
    /**
     * Stored header image URL; null means there is no image, and updateRemoveButtonVisibility
     * hides the remove button in that case.
     */
    private String currentHeaderImageUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentation_customization);

        getWindow().setStatusBarColor(getResources().getColor(R.color.primary_dark, getTheme()));
        // The status bar colour is set before ThemeManager runs, so anything ThemeManager applies
        // to the window comes later and takes precedence.
        ThemeManager.applyThemeToActivity(this);

        // Initialize image picker
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The launcher is registered here in onCreate, before the activity starts, as
                    // the Activity Result API requires. An upload happens only when the picker
                    // returns RESULT_OK with a data Intent that carries a URI.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri imageUri = result.getData().getData();
                        if (imageUri != null) {
                            uploadHeaderImage(imageUri);
                        }
                    }
                }
        );

        // -1 is the default when the extra is absent. The early return after finish() skips view
        // setup and the style request, so no later code ever sees groupId == -1.
        groupId = getIntent().getIntExtra("group_id", -1);
        if (groupId == -1) {
            Toast.makeText(this, "Invalid group", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must be looked up before setupViews attaches listeners and calls updatePreview,
        // which reads the spinners and preview widgets.
        initializeViews();
        setupViews();

        // The API service is created only after the views are set up. Nothing in setupViews makes
        // a network call, so the late assignment is harmless, and loadCurrentStyle needs it right
        // after.
        apiService = ApiClient.getInstance(this).getApiService();
        loadCurrentStyle();
    }

    private void initializeViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Customize Presentation");

        // Preview elements
        previewCard = findViewById(R.id.previewCard);
        previewHeader = findViewById(R.id.previewHeader);
        previewContent = findViewById(R.id.previewContent);
        previewTitle = findViewById(R.id.previewTitle);
        previewDescription = findViewById(R.id.previewDescription);
        previewContentTitle = findViewById(R.id.previewContentTitle);
        previewContentText = findViewById(R.id.previewContentText);
        previewButton = findViewById(R.id.previewButton);

        // Color controls
        colorPickersLayout = findViewById(R.id.colorPickersLayout);
        headerColorButton = findViewById(R.id.headerColorButton);
        primaryColorButton = findViewById(R.id.primaryColorButton);
        backgroundColorButton = findViewById(R.id.backgroundColorButton);
        textColorButton = findViewById(R.id.textColorButton);
        surfaceColorButton = findViewById(R.id.surfaceColorButton);
        accentColorButton = findViewById(R.id.accentColorButton);
        presetsButton = findViewById(R.id.presetsButton);
        resetButton = findViewById(R.id.resetButton);

        // Other controls
        headerStyleSpinner = findViewById(R.id.headerStyleSpinner);
        layoutStyleSpinner = findViewById(R.id.layoutStyleSpinner);
        cardStyleSpinner = findViewById(R.id.cardStyleSpinner);
        saveFab = findViewById(R.id.saveFab);

        // Feature toggle switches
        switchShowFeaturedPages = findViewById(R.id.switchShowFeaturedPages);
        switchShowRecentPhotos = findViewById(R.id.switchShowRecentPhotos);
        switchShowTopRatedContent = findViewById(R.id.switchShowTopRatedContent);

        // Image upload buttons
        uploadHeaderImageButton = findViewById(R.id.uploadHeaderImageButton);
        removeHeaderImageButton = findViewById(R.id.removeHeaderImageButton);
    }

    /**
     * Connects every control to its handler, then paints the preview once with the default field
     * values while the server style is still loading.
     */
    private void setupViews() {
        // Set up spinners and color picker dialogs
        setupSpinners();

        // Each button opens the same fixed palette dialog and passes the setter for its own field
        // as the callback. The header button sets both gradient ends.
        headerColorButton.setOnClickListener(v -> openColorPicker("Header Colors", this::updateHeaderColors));
        primaryColorButton.setOnClickListener(v -> openColorPicker("Primary Color", this::updatePrimaryColor));
        backgroundColorButton.setOnClickListener(v -> openColorPicker("Background Color", this::updateBackgroundColor));
        textColorButton.setOnClickListener(v -> openColorPicker("Text Color", this::updateTextColor));
        surfaceColorButton.setOnClickListener(v -> openColorPicker("Card Color", this::updateSurfaceColor));
        accentColorButton.setOnClickListener(v -> openColorPicker("Accent Color", this::updateAccentColor));

        // Make preview sections interactive
        previewHeader.setOnClickListener(v -> openColorPicker("Header Colors", this::updateHeaderColors));
        // Tapping the preview itself works as a shortcut to the matching picker: the header edits
        // header colours, the content area edits the card colour and the button edits the primary
        // colour.
        if (previewContent != null) {
            previewContent.setOnClickListener(v -> openColorPicker("Card Color", this::updateSurfaceColor));
        }
        if (previewButton != null) {
            previewButton.setOnClickListener(v -> openColorPicker("Primary Color", this::updatePrimaryColor));
        }

        presetsButton.setOnClickListener(v -> showStylePresets());
        resetButton.setOnClickListener(v -> resetToDefault());
        saveFab.setOnClickListener(v -> saveCustomization());

        // Image upload buttons
        if (uploadHeaderImageButton != null) {
            uploadHeaderImageButton.setOnClickListener(v -> openImagePicker());
        }
        if (removeHeaderImageButton != null) {
            removeHeaderImageButton.setOnClickListener(v -> removeHeaderImage());
        }

        // Set initial button states
        updatePreview();
    }

    /**
     * Fills the three spinners from fixed label arrays. The array order decides the positions that
     * the rest of the class maps to server values, for example Solid Color is position 1 and
     * becomes "solid".
     */
    private void setupSpinners() {
        // Header Style Spinner
        String[] headerStyles = {"Gradient", "Solid Color", "Image"};
        ArrayAdapter<String> headerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, headerStyles);
        headerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        headerStyleSpinner.setAdapter(headerAdapter);
        headerStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                // Any new selection, whether made by the user or by setSelection in code, leads
                // back to updatePreview.
                updatePreview();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Layout Style Spinner
        String[] layoutStyles = {"Standard", "Compact", "Spacious"};
        ArrayAdapter<String> layoutAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, layoutStyles);
        layoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        layoutStyleSpinner.setAdapter(layoutAdapter);
        layoutStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                updatePreview();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Card Style Spinner
        String[] cardStyles = {"Elevated", "Outlined", "Flat"};
        ArrayAdapter<String> cardAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, cardStyles);
        cardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cardStyleSpinner.setAdapter(cardAdapter);
        cardStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                updatePreview();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Fetches the saved style for groupId. Without a token it returns silently and the defaults
     * stay in place. A non-success response shows a toast and keeps the defaults; only a
     * successful body reaches applyCurrentStyle.
     */
    private void loadCurrentStyle() {
        String token = TokenManager.getToken(this);
        if (token == null) return;

        // The second argument is a string path selector passed to the ApiService method along with
        // the group id.
        Call<ApiResponse<PresentationStyle>> call = apiService.getGroupPresentationStyle("Bearer " + token, "group/style", groupId);
        call.enqueue(new Callback<ApiResponse<PresentationStyle>>() {
            @Override
            public void onResponse(Call<ApiResponse<PresentationStyle>> call, Response<ApiResponse<PresentationStyle>> response) {
                // All three checks are needed: an HTTP success, a non-null parsed body, and the
                // body's own success flag.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    currentStyle = response.body().getData();
                    applyCurrentStyle();
                } else {
                    Toast.makeText(PresentationCustomizationActivity.this, "Using default style", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<PresentationStyle>> call, Throwable t) {
                Toast.makeText(PresentationCustomizationActivity.this, "Error loading style", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies the server style into the editable state. A null colour keeps the current value, and
     * an unknown or null style string falls back to position 0. The header image URL is replaced
     * only when the server sends a non-empty value.
     */
    private void applyCurrentStyle() {
        if (currentStyle == null) return;

        // Apply colors
        if (currentStyle.getHeaderGradientStart() != null) currentHeaderGradientStart = currentStyle.getHeaderGradientStart();
        if (currentStyle.getHeaderGradientEnd() != null) currentHeaderGradientEnd = currentStyle.getHeaderGradientEnd();
        if (currentStyle.getPrimaryColor() != null) currentPrimaryColor = currentStyle.getPrimaryColor();
        if (currentStyle.getBackgroundColor() != null) currentBackgroundColor = currentStyle.getBackgroundColor();
        if (currentStyle.getTextPrimaryColor() != null) currentTextPrimaryColor = currentStyle.getTextPrimaryColor();
        if (currentStyle.getSurfaceColor() != null) currentSurfaceColor = currentStyle.getSurfaceColor();
        if (currentStyle.getAccentColor() != null) currentAccentColor = currentStyle.getAccentColor();

        // Apply spinner selections
        if ("solid".equals(currentStyle.getHeaderStyle())) {
            // "solid" maps to 1 and "image" to 2; any other value, including null or "gradient",
            // maps to 0.
            headerStyleSpinner.setSelection(1);
        } else if ("image".equals(currentStyle.getHeaderStyle())) {
            headerStyleSpinner.setSelection(2);
        } else {
            headerStyleSpinner.setSelection(0);
        }

        // Same pattern for layout: "compact" is 1, "spacious" is 2, anything else is Standard (0).
        if ("compact".equals(currentStyle.getLayoutStyle())) {
            layoutStyleSpinner.setSelection(1);
        } else if ("spacious".equals(currentStyle.getLayoutStyle())) {
            layoutStyleSpinner.setSelection(2);
        } else {
            layoutStyleSpinner.setSelection(0);
        }

        // Card style: "outlined" is 1, "flat" is 2, anything else is Elevated (0).
        if ("outlined".equals(currentStyle.getCardStyle())) {
            cardStyleSpinner.setSelection(1);
        } else if ("flat".equals(currentStyle.getCardStyle())) {
            cardStyleSpinner.setSelection(2);
        } else {
            cardStyleSpinner.setSelection(0);
        }

        // Apply content settings
        switchShowFeaturedPages.setChecked(currentStyle.shouldShowFeaturedPages());
        switchShowRecentPhotos.setChecked(currentStyle.shouldShowRecentPhotos());
        switchShowTopRatedContent.setChecked(currentStyle.shouldShowTopRatedContent());

        // Apply header image
        if (currentStyle.getHeaderImageUrl() != null && !currentStyle.getHeaderImageUrl().isEmpty()) {
            currentHeaderImageUrl = currentStyle.getHeaderImageUrl();
        }
        // Runs even when the URL was left unchanged, so the remove button matches whatever
        // currentHeaderImageUrl now holds.
        updateRemoveButtonVisibility();

        // An explicit repaint is needed because the colour fields changed without any spinner
        // callback, and setSelection to an unchanged position may not trigger one.
        updatePreview();
    }

    /**
     * Builds the header drawable from the header colours and the header spinner, then paints the
     * content card, the swatch buttons, the padding and the elevation. Header colours are parsed
     * outside the try block below, so an unparseable header string propagates out of this method.
     */
    private void updatePreview() {
        android.graphics.drawable.GradientDrawable headerGradient;

        // Only position 1 (Solid) takes this branch and uses just the gradient start colour.
        // Positions 0 and 2 both draw the left-to-right two-colour gradient; the header image URL
        // is not drawn in the preview.
        if (headerStyleSpinner.getSelectedItemPosition() == 1) {
            // Solid color mode
            headerGradient = new android.graphics.drawable.GradientDrawable();
            headerGradient.setColor(Color.parseColor(currentHeaderGradientStart));
        } else {
            // Gradient mode
            headerGradient = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor(currentHeaderGradientStart), Color.parseColor(currentHeaderGradientEnd)}
            );
        }
        // Radius, padding and elevation values in this method are passed as raw pixels, not dp.
        headerGradient.setCornerRadius(16);
        previewHeader.setBackground(headerGradient);

        // Update preview colors
        previewTitle.setTextColor(Color.WHITE);
        // Header text stays white in every mode, whatever currentTextPrimaryColor holds.
        previewDescription.setTextColor(Color.WHITE);
        // Update preview content card if elements exist
        try {
            // Parsing failures for the content colours are caught and logged, so a bad surface,
            // text or primary string leaves those widgets in their last state instead of stopping
            // the padding and elevation updates below.
            if (previewContent != null) {
                previewContent.setBackgroundColor(Color.parseColor(currentSurfaceColor));
            }
            if (previewContentTitle != null) {
                previewContentTitle.setTextColor(Color.parseColor(currentTextPrimaryColor));
            }
            if (previewContentText != null) {
                previewContentText.setTextColor(Color.parseColor(currentTextPrimaryColor));
                previewContentText.setAlpha(0.7f);
            }
            if (previewButton != null) {
                previewButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor(currentPrimaryColor)));
            }
        } catch (Exception e) {
            android.util.Log.e("Customization", "Error updating preview content: " + e.getMessage());
        }

        // Update button colors/previews
        updateButtonColors();

        // Layout style
        int padding = 16;
        // Standard (0) or any unexpected position keeps 16; Compact uses 12 and Spacious uses 24,
        // applied on all four sides.
        switch (layoutStyleSpinner.getSelectedItemPosition()) {
            case 1: padding = 12; break;
            case 2: padding = 24; break;
        }
        previewCard.setContentPadding(padding, padding, padding, padding);

        // Card style
        switch (cardStyleSpinner.getSelectedItemPosition()) {
            // Outlined and Flat both remove the elevation, so the preview shows them the same way.
            case 0: previewCard.setCardElevation(8); break;
            case 1: previewCard.setCardElevation(0); break;
            case 2: previewCard.setCardElevation(0); break;
        }
    }

    /**
     * The header button's swatch shows only the gradient start colour, not the end colour.
     */
    private void updateButtonColors() {
        // Create color preview indicators on buttons
        updateColorButton(headerColorButton, currentHeaderGradientStart);
        updateColorButton(primaryColorButton, currentPrimaryColor);
        updateColorButton(backgroundColorButton, currentBackgroundColor);
        updateColorButton(textColorButton, currentTextPrimaryColor);
        updateColorButton(surfaceColorButton, currentSurfaceColor);
        updateColorButton(accentColorButton, currentAccentColor);
    }

    /**
     * Draws a square swatch of the given colour, sets it as the button's leading icon, and gives
     * the button neutral fill, text and stroke colours so the label stays readable whatever the
     * swatch colour is.
     */
    private void updateColorButton(MaterialButton button, String color) {
        try {
            // parseColor throws on a malformed string; the catch below then leaves this button as
            // it was.
            int parsedColor = Color.parseColor(color);

            // Create a color swatch drawable
            int size = (int)(24 * getResources().getDisplayMetrics().density); // 24dp
            // Size is 24dp in pixels: at a density of 2.0 that gives 48, so the bitmap is 48×48.
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);

            // Draw rounded color square
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColor(parsedColor);
            paint.setAntiAlias(true);

            android.graphics.RectF rect = new android.graphics.RectF(0, 0, size, size);
            // The fill is drawn first with the Paint's default FILL style, and the same Paint is
            // then switched to STROKE for the border. Reversing the order would paint over the
            // border.
            canvas.drawRoundRect(rect, 8, 8, paint);

            // Draw border
            paint.setColor(Color.parseColor("#CCCCCC"));
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // The 2px stroke is centred on the bitmap edge, so roughly half of it falls outside
            // the bitmap and is clipped.
            canvas.drawRoundRect(rect, 8, 8, paint);

            // Set as button icon
            android.graphics.drawable.BitmapDrawable drawable = new android.graphics.drawable.BitmapDrawable(getResources(), bitmap);
            drawable.setBounds(0, 0, size, size);

            button.setIcon(drawable);
            button.setIconGravity(MaterialButton.ICON_GRAVITY_START);
            // Clearing the tint keeps the swatch's own colours; otherwise MaterialButton would
            // tint the icon with its icon tint.
            button.setIconTint(null);
            button.setIconSize(size);
            button.setIconPadding((int)(8 * getResources().getDisplayMetrics().density));

            // Ensure text is readable
            button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#F0F0F0")));
            // The neutral button colours are reapplied on every refresh because this method is the
            // only place that styles these buttons.
            button.setTextColor(Color.parseColor("#333333"));
            button.setStrokeColor(android.content.res.ColorStateList.valueOf(Color.parseColor("#DDDDDD")));
            button.setStrokeWidth((int)(1 * getResources().getDisplayMetrics().density));

        } catch (Exception e) {
            // Errors are only logged; the activity keeps running with the previous icon.
            android.util.Log.e("Customization", "Error updating color button: " + e.getMessage());
        }
    }

    /**
     * Shows a list dialog of fixed palette names and passes the hex string for the tapped row to
     * the callback. Cancel or dismiss calls nothing, so the field keeps its value.
     */
    private void openColorPicker(String title, ColorPickerCallback callback) {
        // Color picker with preconfigured colors
        final String[] colors = {
            "#667eea", "#764ba2", "#3498db", "#2980b9", "#1abc9c", "#16a085",
            "#27ae60", "#2ecc71", "#f39c12", "#e67e22", "#e74c3c", "#c0392b",
            "#9b59b6", "#8e44ad", "#34495e", "#2c3e50", "#95a5a6", "#7f8c8d"
        };

        // colorNames lines up with colors by index (18 each). Adding or moving an entry in one
        // array without the other would mislabel colours or index past the end.
        final String[] colorNames = {
            "Light Blue", "Purple Blue", "Blue", "Dark Blue", "Teal", "Dark Teal",
            "Green", "Light Green", "Orange", "Dark Orange", "Red", "Dark Red",
            "Purple", "Dark Purple", "Dark Gray", "Very Dark", "Light Gray", "Gray"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose " + title);
        builder.setItems(colorNames, (dialog, which) -> {
            // which is the tapped row index, used directly on colors, so the two arrays' alignment
            // is what makes the choice correct.
            callback.onColorSelected(colors[which]);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Both gradient ends get the same colour, so a palette pick makes the header flat even in
     * gradient mode. Only a preset or the server style can restore two distinct ends.
     */
    private void updateHeaderColors(String color) {
        currentHeaderGradientStart = color;
        currentHeaderGradientEnd = color;
        updatePreview();
    }

    /**
     * Like the setters after it, this stores one field and repaints; nothing is sent to the server
     * until save.
     */
    private void updatePrimaryColor(String color) {
        currentPrimaryColor = color;
        updatePreview();
    }

    private void updateBackgroundColor(String color) {
        currentBackgroundColor = color;
        updatePreview();
    }

    private void updateTextColor(String color) {
        currentTextPrimaryColor = color;
        updatePreview();
    }

    private void updateSurfaceColor(String color) {
        currentSurfaceColor = color;
        updatePreview();
    }

    private void updateAccentColor(String color) {
        currentAccentColor = color;
        updatePreview();
    }

    /**
     * Fetches the server's preset list and shows it as a picker. Without a token it returns
     * silently, and failures only show a toast.
     */
    private void showStylePresets() {
        String token = TokenManager.getToken(this);
        if (token == null) return;

        // The "presets" string is the path selector passed to the ApiService method.
        Call<ApiResponse<List<StylePreset>>> call = apiService.getStylePresets("Bearer " + token, "presets");
        call.enqueue(new Callback<ApiResponse<List<StylePreset>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<StylePreset>>> call, Response<ApiResponse<List<StylePreset>>> response) {
                // The list is passed on as received; showPresetSelectionDialog calls size() on it,
                // so it relies on a successful body carrying a non-null list.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<StylePreset> presets = response.body().getData();
                    showPresetSelectionDialog(presets);
                } else {
                    Toast.makeText(PresentationCustomizationActivity.this, "Failed to load presets", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<StylePreset>>> call, Throwable t) {
                Toast.makeText(PresentationCustomizationActivity.this, "Error loading presets", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showPresetSelectionDialog(List<StylePreset> presets) {
        // Labels are built in list order so that the dialog's row index picks the same preset back
        // out of the list.
        String[] presetNames = new String[presets.size()];
        for (int i = 0; i < presets.size(); i++) {
            // Each label is the preset's category icon, one space, then its display name.
            presetNames[i] = presets.get(i).getCategoryIcon() + " " + presets.get(i).getDisplayName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Style Preset");
        builder.setItems(presetNames, (dialog, which) -> {
            // The preset is applied only locally; it is saved later as part of the custom style.
            applyPreset(presets.get(which));
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Overwrites only the two header colours, the primary colour and the background colour. Text,
     * surface and accent colours, the spinners and the toggles keep their current values.
     */
    private void applyPreset(StylePreset preset) {
        // Apply preset colors
        currentHeaderGradientStart = preset.getHeaderGradientStart();
        currentHeaderGradientEnd = preset.getHeaderGradientEnd();
        currentPrimaryColor = preset.getPrimaryColor();
        currentBackgroundColor = preset.getBackgroundColor();

        updatePreview();
        Toast.makeText(this, "Applied " + preset.getDisplayName() + " preset", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for confirmation, then restores the field defaults, puts all spinners on position 0 and
     * turns every toggle on. currentHeaderImageUrl is not cleared here, so the remove button keeps
     * its visibility. Nothing is saved until saveCustomization runs.
     */
    private void resetToDefault() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reset to Default");
        builder.setMessage("Are you sure you want to reset all customizations to default?");
        // These literals match the field initializers; keeping the two in step keeps reset
        // consistent with a fresh screen.
        builder.setPositiveButton("Reset", (dialog, which) -> {
            // Reset to default values
            currentHeaderGradientStart = "#667eea";
            currentHeaderGradientEnd = "#764ba2";
            currentPrimaryColor = "#3498db";
            currentBackgroundColor = "#f5f5f5";
            currentTextPrimaryColor = "#2c3e50";
            currentSurfaceColor = "#ffffff";
            currentAccentColor = "#e74c3c";

            // Position 0 of each spinner is Gradient, Standard and Elevated.
            headerStyleSpinner.setSelection(0);
            layoutStyleSpinner.setSelection(0);
            cardStyleSpinner.setSelection(0);

            // Reset all feature toggles to enabled
            switchShowFeaturedPages.setChecked(true);
            switchShowRecentPhotos.setChecked(true);
            switchShowTopRatedContent.setChecked(true);

            updatePreview();
            Toast.makeText(this, "Reset to default style", Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Gathers the whole editable state into a map keyed by the server's snake_case names and sends
     * it in one update call. The header image is not part of this map; it travels only through
     * uploadHeaderImage.
     */
    private void saveCustomization() {
        String token = TokenManager.getToken(this);
        if (token == null) return;

        // Prepare data
        Map<String, Object> styleData = new HashMap<>();
        styleData.put("header_gradient_start", currentHeaderGradientStart);
        styleData.put("header_gradient_end", currentHeaderGradientEnd);
        styleData.put("primary_color", currentPrimaryColor);
        styleData.put("background_color", currentBackgroundColor);
        styleData.put("text_primary_color", currentTextPrimaryColor);
        styleData.put("surface_color", currentSurfaceColor);
        styleData.put("accent_color", currentAccentColor);

        // Set spinners values
        String[] headerStyleValues = {"gradient", "solid", "image"};
        // The spinner position indexes a value array that must stay in the same order as the
        // spinner's label array; for example Solid Color at position 1 is sent as "solid".
        styleData.put("header_style", headerStyleValues[headerStyleSpinner.getSelectedItemPosition()]);

        String[] layoutStyleValues = {"standard", "compact", "spacious"};
        styleData.put("layout_style", layoutStyleValues[layoutStyleSpinner.getSelectedItemPosition()]);

        String[] cardStyleValues = {"elevated", "outlined", "flat"};
        styleData.put("card_style", cardStyleValues[cardStyleSpinner.getSelectedItemPosition()]);

        // Feature toggle switches
        styleData.put("show_featured_pages", switchShowFeaturedPages.isChecked());
        styleData.put("show_recent_photos", switchShowRecentPhotos.isChecked());
        styleData.put("show_top_rated_content", switchShowTopRatedContent.isChecked());

        // Every save is marked "custom", even when the colours came straight from a preset.
        styleData.put("theme_preset", "custom");

        // Only a fully successful response closes the screen; failures keep the user's edits so
        // they can retry.
        Call<ApiResponse<Object>> call = apiService.updateGroupPresentationStyle("Bearer " + token, "group/style", groupId, styleData);
        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(PresentationCustomizationActivity.this, "Customization saved!", Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells the launching activity that the style changed before this
                    // one finishes.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(PresentationCustomizationActivity.this, "Failed to save customization", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Toast.makeText(PresentationCustomizationActivity.this, "Error saving customization", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_presentation_customization, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves like back, and the reset and save menu items run the same code as their
        // on-screen buttons.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_reset:
                resetToDefault();
                return true;
            case R.id.action_save:
                saveCustomization();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Interface for color picker callbacks
    interface ColorPickerCallback {
        /**
         * Has a single method, so the update* setters can be passed as method references to
         * openColorPicker.
         */
        void onColorSelected(String color);
    }

    // ===== HEADER IMAGE UPLOAD METHODS =====

    private void openImagePicker() {
        // Asks for a picker over external-storage images; the result comes back through
        // imagePickerLauncher in onCreate.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        imagePickerLauncher.launch(intent);
    }

    /**
     * Copies the picked content into a cache file, uploads it as a multipart "image" part, and on
     * success stores the returned image_url and switches the header to Image mode. Upload results
     * arrive asynchronously in the callback.
     */
    private void uploadHeaderImage(Uri imageUri) {
        String token = TokenManager.getToken(this);
        if (token == null) {
            Toast.makeText(this, "Not authenticated", Toast.LENGTH_SHORT).show();
            return;
        }

        // This toast appears before the copy, so it shows even if reading the image fails right
        // after.
        Toast.makeText(this, "Uploading image...", Toast.LENGTH_SHORT).show();

        try {
            // Convert URI to file
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            // openInputStream can return null for some providers; that case stops before any temp
            // file is created.
            if (inputStream == null) {
                Toast.makeText(this, "Cannot read image", Toast.LENGTH_SHORT).show();
                return;
            }

            // Create temp file
            File tempFile = new File(getCacheDir(), "header_upload_" + System.currentTimeMillis() + ".jpg");
            // try-with-resources closes both streams even when the copy fails. The copy moves
            // 4096-byte chunks until read returns -1.
            try (InputStream in = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            // Create request body
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), tempFile);
            // The form field name is "image", and the file name gives the server a name with a
            // .jpg extension whatever the real format is.
            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image", tempFile.getName(), requestFile);

            // Upload to server
            Call<ApiResponse<Object>> call = apiService.uploadHeaderImage(
                "Bearer " + token,
                "group/style/upload-header-image",
                groupId,
                imagePart
            );

            call.enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    // The temp file is deleted as soon as any response arrives, and again in
                    // onFailure, so each finished request removes its own cache copy.
                    tempFile.delete(); // Clean up

                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        Toast.makeText(PresentationCustomizationActivity.this, "Header image uploaded!", Toast.LENGTH_SHORT).show();

                        // Get the image URL from response
                        Object data = response.body().getData();
                        // The URL is read only when the response data is a Map with an image_url
                        // entry; otherwise the old URL stays, but the spinner still switches to
                        // Image.
                        if (data instanceof java.util.Map) {
                            @SuppressWarnings("unchecked")
                            java.util.Map<String, Object> dataMap = (java.util.Map<String, Object>) data;
                            Object imageUrl = dataMap.get("image_url");
                            if (imageUrl != null) {
                                currentHeaderImageUrl = imageUrl.toString();
                            }
                        }

                        // Auto-select image style and show remove button
                        headerStyleSpinner.setSelection(2);
                        // The remove button is updated before the repaint so it reflects any newly
                        // stored URL.
                        updateRemoveButtonVisibility();
                        updatePreview();
                    } else {
                        String errorMsg = "Upload failed";
                        try {
                            if (response.errorBody() != null) {
                                // The raw error body text is shown when one can be read; any
                                // exception while reading it leaves the generic "Upload failed"
                                // message.
                                errorMsg = response.errorBody().string();
                            }
                        } catch (Exception e) {}
                        Toast.makeText(PresentationCustomizationActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    // On a transport failure the exception message is shown, which may be null.
                    tempFile.delete(); // Clean up
                    Toast.makeText(PresentationCustomizationActivity.this, "Upload error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            // Catches failures while opening or copying the image before any request is queued.
            Toast.makeText(this, "Error processing image: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After confirmation, clears only the local URL and sets the header back to Gradient; this
     * method makes no server call.
     */
    private void removeHeaderImage() {
        new AlertDialog.Builder(this)
            .setTitle("Remove Header Image")
            .setMessage("Are you sure you want to remove the header image?")
            .setPositiveButton("Remove", (dialog, which) -> {
                // Setting the URL to null is what hides the remove button in
                // updateRemoveButtonVisibility.
                currentHeaderImageUrl = null;
                headerStyleSpinner.setSelection(0); // Switch back to gradient
                updateRemoveButtonVisibility();
                updatePreview();
                Toast.makeText(this, "Header image removed", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * The remove button is visible exactly when currentHeaderImageUrl is non-null; an empty string
     * would still count as an image.
     */
    private void updateRemoveButtonVisibility() {
        if (removeHeaderImageButton != null) {
            removeHeaderImageButton.setVisibility(
                currentHeaderImageUrl != null ? android.view.View.VISIBLE : android.view.View.GONE
            );
        }
    }
}
