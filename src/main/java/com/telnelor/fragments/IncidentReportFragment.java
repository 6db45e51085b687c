/*
 * Lets the user report an incident from a server-supplied template and browse recent incidents,
 * with every network call run on an io thread and answered on the main thread. onCreateView binds
 * the views, fills the severity spinner, wires the listeners and starts the template and stats
 * fetches. The template list then feeds the template spinner, and its selection builds input views
 * inside dynamicFieldsContainer. The submit button works in two steps guarded by isCreating: the
 * first click reveals the form, and the second validates it, reads the dynamic inputs back by
 * their view tags and posts the request. All subscriptions go into one CompositeDisposable that is
 * cleared in onDestroy.
 */
package com.telnelor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncidentReportFragment extends Fragment {

    private RecyclerView recyclerViewIncidents;
    private CardView cardCreateIncident;
    private Spinner spinnerTemplate;
    private Spinner spinnerSeverity;
    private EditText editTitle;
    private EditText editDescription;
    private EditText editLocation;
    private LinearLayout dynamicFieldsContainer;
    private Button btnSubmitIncident;
    private Button btnViewIncidents;
    private TextView textStats;
    
    private ApiService apiService;
    /**
     * Holds every subscription the fragment starts, including repeated ones from refreshes, so
     * onDestroy can dispose of them all at once.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    
    /**
     * Replaced wholesale by each successful template fetch. Index i here matches position i + 1 in
     * the template spinner, because position 0 is the placeholder entry.
     */
    private List<Map<String, Object>> templates = new ArrayList<>();
    /**
     * Replaced by each successful incident fetch and handed to a new IncidentAdapter, which keeps
     * a reference to this list.
     */
    private List<Map<String, Object>> incidents = new ArrayList<>();
    /**
     * False while the form card is hidden and decides whether the submit button reveals the form
     * or sends it. showCreateForm sets it true and clearForm sets it back to false.
     */
    private boolean isCreating = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_incident_report, container, false);

        initViews(view);
        setupSpinners();
        setupListeners();
        // Runs last because its callbacks write to the views bound above; results arrive later on
        // the main thread.
        loadTemplatesAndStats();

        return view;
    }

    private void initViews(View view) {
        recyclerViewIncidents = view.findViewById(R.id.recyclerViewIncidents);
        cardCreateIncident = view.findViewById(R.id.cardCreateIncident);
        spinnerTemplate = view.findViewById(R.id.spinnerTemplate);
        spinnerSeverity = view.findViewById(R.id.spinnerSeverity);
        editTitle = view.findViewById(R.id.editTitle);
        editDescription = view.findViewById(R.id.editDescription);
        editLocation = view.findViewById(R.id.editLocation);
        dynamicFieldsContainer = view.findViewById(R.id.dynamicFieldsContainer);
        btnSubmitIncident = view.findViewById(R.id.btnSubmitIncident);
        btnViewIncidents = view.findViewById(R.id.btnViewIncidents);
        textStats = view.findViewById(R.id.textStats);

        recyclerViewIncidents.setLayoutManager(new LinearLayoutManager(getContext()));
        // Uses requireContext, so initViews must run while the fragment is attached; every later
        // request goes through this instance.
        apiService = ApiClient.getInstance(requireContext()).getApiService();
    }

    private void setupSpinners() {
        // Setup severity spinner
        String[] severities = {"low", "medium", "high", "critical"};
        // The two arrays are parallel: the spinner shows the labels, and submitIncident maps the
        // selected position back through its own copy of the value list, e.g. position 3 sends
        // "critical".
        String[] severityLabels = {"Low", "Medium", "High", "Critical"};
        ArrayAdapter<String> severityAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, severityLabels);
        severityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSeverity.setAdapter(severityAdapter);
    }

    private void setupListeners() {
        // Two-step button: the first click only shows the form, and later clicks submit for as
        // long as isCreating stays true.
        btnSubmitIncident.setOnClickListener(v -> {
            if (isCreating) {
                submitIncident();
            } else {
                showCreateForm();
            }
        });

        btnViewIncidents.setOnClickListener(v -> {
            // Toggles the list. Each time it is shown the incidents are fetched again, and the
            // fetch result replaces the adapter.
            if (recyclerViewIncidents.getVisibility() == View.VISIBLE) {
                recyclerViewIncidents.setVisibility(View.GONE);
                btnViewIncidents.setText("View My Incidents");
            } else {
                loadIncidents();
                recyclerViewIncidents.setVisibility(View.VISIBLE);
                btnViewIncidents.setText("Hide Incidents");
            }
        });

        spinnerTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, so position p maps to templates.get(p - 1); e.g.
                // position 2 builds fields for the second template. The upper bound covers a
                // spinner that is out of step with the list, and any other case just empties the
                // container.
                if (position > 0 && position <= templates.size()) {
                    generateDynamicFields(templates.get(position - 1));
                } else {
                    dynamicFieldsContainer.removeAllViews();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Starts two independent requests whose results may arrive in either order. A failed template
     * request shows a toast and leaves the spinner as it was, and a non-success template response
     * is ignored. Stats failures and non-success responses leave textStats untouched. It is called
     * again after a successful submit to refresh both.
     */
    private void loadTemplatesAndStats() {
        // Load templates
        compositeDisposable.add(
            apiService.getIncidentTemplates(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            // The list reference is replaced, not merged, before the spinner
                            // adapter is rebuilt from it.
                            templates = response.getData();
                            setupTemplateSpinner();
                        }
                    },
                    throwable -> Toast.makeText(getContext(), "Failed to load templates", Toast.LENGTH_SHORT).show()
                )
        );

        // Load stats
        compositeDisposable.add(
            apiService.getIncidentStats()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            updateStatsDisplay(response.getData());
                        }
                    },
                    throwable -> {} // Silently handle stats error
                )
        );
    }

    /**
     * Builds a fresh adapter with the placeholder as entry 0, followed by each template's name in
     * list order. This keeps the index offset that onItemSelected and submitIncident rely on. A
     * missing name gives a null entry.
     */
    private void setupTemplateSpinner() {
        List<String> templateNames = new ArrayList<>();
        templateNames.add("Select Template");
        for (Map<String, Object> template : templates) {
            templateNames.add((String) template.get("name"));
        }
        
        ArrayAdapter<String> templateAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, templateNames);
        templateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTemplate.setAdapter(templateAdapter);
    }

    private void generateDynamicFields(Map<String, Object> template) {
        // Drops the views of any previously chosen template, so collectDynamicFieldData sees only
        // the current template's inputs.
        dynamicFieldsContainer.removeAllViews();
        
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> fields = (List<Map<String, Object>>) template.get("fields");
        // A template without a field list gets no inputs, and a submit then sends an empty
        // incident_data map.
        if (fields == null) return;

        for (Map<String, Object> field : fields) {
            String fieldType = (String) field.get("type");
            String fieldName = (String) field.get("name");
            String fieldLabel = (String) field.get("label");
            // Only a Boolean true marks a field required; a missing or other value counts as not
            // required. The flag only adds the asterisk to the label.
            boolean required = Boolean.TRUE.equals(field.get("required"));

            // Create label
            TextView label = new TextView(getContext());
            // String concatenation turns a missing label into the text "null". The label is added
            // untagged, which is how collectDynamicFieldData skips it.
            label.setText(fieldLabel + (required ? " *" : ""));
            label.setTextSize(14);
            label.setPadding(0, 16, 0, 8);
            dynamicFieldsContainer.addView(label);

            View fieldView = null;
            // Each input is tagged with the field name, which becomes its key in the collected
            // data. A type outside the listed cases leaves fieldView null, so that field shows
            // only its label and adds nothing to the data.
            switch (fieldType) {
                case "text":
                case "number":
                    EditText editText = new EditText(getContext());
                    editText.setHint(fieldLabel);
                    editText.setTag(fieldName);
                    if ("number".equals(fieldType)) {
                        // Only the keyboard changes; the value is still read back as text.
                        editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                    }
                    fieldView = editText;
                    break;
                    
                case "textarea":
                    EditText textArea = new EditText(getContext());
                    textArea.setHint(fieldLabel);
                    textArea.setTag(fieldName);
                    textArea.setMinLines(3);
                    textArea.setMaxLines(5);
                    textArea.setVerticalScrollBarEnabled(true);
                    fieldView = textArea;
                    break;
                    
                case "select":
                    Spinner spinner = new Spinner(getContext());
                    spinner.setTag(fieldName);
                    @SuppressWarnings("unchecked")
                    List<String> options = (List<String>) field.get("options");
                    // Without an options list the spinner has no adapter and so no selected item,
                    // and collectDynamicFieldData leaves its key out.
                    if (options != null) {
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, options);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                    }
                    fieldView = spinner;
                    break;
            }

            if (fieldView != null) {
                dynamicFieldsContainer.addView(fieldView);
            }
        }
    }

    /**
     * Only reveals the card and arms the next click for submission; the field values are left as
     * they are.
     */
    private void showCreateForm() {
        cardCreateIncident.setVisibility(View.VISIBLE);
        btnSubmitIncident.setText("Submit Incident");
        isCreating = true;
    }

    private void submitIncident() {
        // Position 0 is the placeholder, so any value of 0 or less means no template was chosen.
        if (spinnerTemplate.getSelectedItemPosition() <= 0) {
            Toast.makeText(getContext(), "Please select a template", Toast.LENGTH_SHORT).show();
            return;
        }

        // Title is the only free-text field checked here; an empty description or location is sent
        // as an empty string.
        if (editTitle.getText().toString().trim().isEmpty()) {
            Toast.makeText(getContext(), "Please enter a title", Toast.LENGTH_SHORT).show();
            return;
        }

        // Uses the same offset as onItemSelected: position p picks templates.get(p - 1).
        Map<String, Object> template = templates.get(spinnerTemplate.getSelectedItemPosition() - 1);
        // Collects whatever the dynamic inputs hold at this moment, keyed by their tags.
        Map<String, Object> incidentData = collectDynamicFieldData();

        String[] severities = {"low", "medium", "high", "critical"};
        Map<String, Object> request = new HashMap<>();
        request.put("template_id", template.get("id"));
        request.put("title", editTitle.getText().toString().trim());
        request.put("description", editDescription.getText().toString().trim());
        // The severity spinner's position indexes this array, so it must stay in the same order as
        // severityLabels.
        request.put("severity", severities[spinnerSeverity.getSelectedItemPosition()]);
        request.put("location", editLocation.getText().toString().trim());
        request.put("incident_data", incidentData);

        // Disabling blocks repeat clicks while the request is in flight; both callbacks enable the
        // button again.
        btnSubmitIncident.setEnabled(false);
        btnSubmitIncident.setText("Submitting...");

        compositeDisposable.add(
            apiService.createIncident(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        btnSubmitIncident.setEnabled(true);
                        if (response.isSuccess()) {
                            Toast.makeText(getContext(), "Incident reported successfully", Toast.LENGTH_SHORT).show();
                            // clearForm resets the button text and isCreating, so the next click
                            // shows the form again. The refresh that follows also fetches the
                            // templates again and rebuilds the template spinner.
                            clearForm();
                            loadTemplatesAndStats(); // Refresh stats
                        } else {
                            // On failure the form stays open with its values, and isCreating stays
                            // true, so the next click retries the submit.
                            btnSubmitIncident.setText("Submit Incident");
                            Toast.makeText(getContext(), "Failed to submit incident: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        btnSubmitIncident.setEnabled(true);
                        btnSubmitIncident.setText("Submit Incident");
                        Toast.makeText(getContext(), "Error submitting incident", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }

    /**
     * Walks the container's direct children and keeps only tagged ones, so labels are skipped.
     * EditText values are stored as raw text, empty strings included, and spinner values as the
     * toString of the selected item. E.g. a number field with 5 typed gives its name mapped to
     * "5".
     */
    private Map<String, Object> collectDynamicFieldData() {
        Map<String, Object> data = new HashMap<>();
        
        for (int i = 0; i < dynamicFieldsContainer.getChildCount(); i++) {
            View child = dynamicFieldsContainer.getChildAt(i);
            String fieldName = (String) child.getTag();
            
            if (fieldName != null) {
                if (child instanceof EditText) {
                    data.put(fieldName, ((EditText) child).getText().toString());
                } else if (child instanceof Spinner) {
                    Spinner spinner = (Spinner) child;
                    if (spinner.getSelectedItem() != null) {
                        data.put(fieldName, spinner.getSelectedItem().toString());
                    }
                }
            }
        }
        
        return data;
    }

    private void clearForm() {
        editTitle.setText("");
        editDescription.setText("");
        editLocation.setText("");
        spinnerTemplate.setSelection(0);
        spinnerSeverity.setSelection(1); // Default to medium
        dynamicFieldsContainer.removeAllViews();
        // Hiding the card and setting isCreating to false returns the submit button to its first,
        // form-opening step.
        cardCreateIncident.setVisibility(View.GONE);
        btnSubmitIncident.setText("Create New Incident");
        isCreating = false;
    }

    /**
     * Fetches with two null arguments and 20. A success replaces incidents and installs a new
     * adapter, while a non-success response changes nothing.
     */
    private void loadIncidents() {
        compositeDisposable.add(
            apiService.getIncidents(null, null, 20)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            incidents = response.getData();
                            setupIncidentsRecyclerView();
                        }
                    },
                    throwable -> Toast.makeText(getContext(), "Failed to load incidents", Toast.LENGTH_SHORT).show()
                )
        );
    }

    private void setupIncidentsRecyclerView() {
        // Simple adapter for incidents display
        IncidentAdapter adapter = new IncidentAdapter(incidents);
        // A new adapter is set on every load instead of the old one being updated.
        recyclerViewIncidents.setAdapter(adapter);
    }

    /**
     * StringBuilder.append(Object) writes "null" for any missing key; e.g. {total=5, open=2} gives
     * "Critical: null" and "High Priority: null".
     */
    private void updateStatsDisplay(Map<String, Object> stats) {
        StringBuilder statsText = new StringBuilder();
        statsText.append("Incident Statistics:\n");
        statsText.append("Total: ").append(stats.get("total")).append("\n");
        statsText.append("Open: ").append(stats.get("open")).append("\n");
        statsText.append("Critical: ").append(stats.get("critical")).append("\n");
        statsText.append("High Priority: ").append(stats.get("high"));
        
        textStats.setText(statsText.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear disposes of every pending request, so no callback touches the views after
        // destruction, and it leaves the container usable.
        compositeDisposable.clear();
    }

    // Simple adapter for incidents
    private static class IncidentAdapter extends RecyclerView.Adapter<IncidentAdapter.ViewHolder> {
        /**
         * Holds the list it was given, not a copy; the count and the rows are read from it each
         * time they are needed.
         */
        private final List<Map<String, Object>> incidents;

        public IncidentAdapter(List<Map<String, Object>> incidents) {
            this.incidents = incidents;
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The platform two-line row supplies the text1 and text2 views that ViewHolder looks
            // up.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Map<String, Object> incident = incidents.get(position);
            holder.bind(incident);
        }

        @Override
        public int getItemCount() {
            return incidents.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView text1;
            private final TextView text2;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                text1 = itemView.findViewById(android.R.id.text1);
                text2 = itemView.findViewById(android.R.id.text2);
            }

            public void bind(Map<String, Object> incident) {
                // The title must be a String or null. The second line joins status, severity and
                // template name, and prints null for any missing key.
                text1.setText((String) incident.get("title"));
                String details = "Status: " + incident.get("status") + 
                               " | Severity: " + incident.get("severity") +
                               " | " + incident.get("template_name");
                text2.setText(details);
            }
        }
    }
}
