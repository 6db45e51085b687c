/*
 * Shows a full-screen dialog with a two-column grid of GIFs fetched through GiphyClient, starting
 * with trending, and passes the tapped GIF to a listener before closing. The category buttons
 * clear the search box and then run a fixed search. Typing runs a search once the trimmed query is
 * longer than two characters and reloads trending when the box is emptied. Each load increments
 * requestGeneration, and its callbacks compare their own number against it, so a slower older
 * reply cannot replace a newer one.
 */
package com.telnelor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.telnelor.R;
import com.telnelor.adapters.GiphyAdapter;
import com.telnelor.models.GiphyGif;
import com.telnelor.models.GiphyResponse;
import com.telnelor.utils.GiphyClient;

public class GifPickerDialog extends Dialog {
    
    private OnGifSelectedListener listener;
    private GiphyClient giphyClient;
    private GiphyAdapter adapter;
    
    private TextInputEditText editTextSearch;
    private RecyclerView recyclerViewGifs;
    private ProgressBar progressBar;
    private MaterialButton buttonTrending;
    private MaterialButton buttonReactions;
    private MaterialButton buttonAnimals;
    private MaterialButton buttonSports;
    
    // Incremented for each request so that only the latest response updates the grid.
    private int requestGeneration;
    
    public interface OnGifSelectedListener {
        void onGifSelected(GiphyGif gif);
    }
    
    public GifPickerDialog(@NonNull Context context, OnGifSelectedListener listener) {
        // The dialog theme is set here because a Dialog's theme is fixed when it is constructed.
        super(context, R.style.Theme_TelneLor_Dialog_FullScreen);
        this.listener = listener;
        this.giphyClient = new GiphyClient();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Make it full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gif_picker);
        
        // Stretches the window to both screen dimensions after the content is set.
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, 
                                WindowManager.LayoutParams.MATCH_PARENT);
        }
        
        initViews();
        setupRecyclerView();
        setupClickListeners();
        setupSearch();
        // Runs last, because its callback uses the adapter and views created above.
        loadTrendingGifs();
    }
    
    private void initViews() {
        editTextSearch = findViewById(R.id.editTextGifSearch);
        recyclerViewGifs = findViewById(R.id.recyclerViewGifs);
        progressBar = findViewById(R.id.progressBarGifs);
        buttonTrending = findViewById(R.id.buttonTrending);
        buttonReactions = findViewById(R.id.buttonReactions);
        buttonAnimals = findViewById(R.id.buttonAnimals);
        buttonSports = findViewById(R.id.buttonSports);
    }
    
    private void setupRecyclerView() {
        adapter = new GiphyAdapter(getContext());
        // Two columns per row.
        recyclerViewGifs.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerViewGifs.setAdapter(adapter);
        
        // The listener is called before dismiss; with no listener the tap only closes the dialog.
        adapter.setOnGifClickListener(gif -> {
            if (listener != null) {
                listener.onGifSelected(gif);
            }
            dismiss();
        });
    }
    
    private void setupClickListeners() {
        findViewById(R.id.buttonCloseGifPicker).setOnClickListener(v -> dismiss());
        
        buttonTrending.setOnClickListener(v -> {
            // If clearing fires the text watcher, it starts a trending load; the load that follows
            // increments the generation again, so only the last request's reply is shown.
            clearSearch();
            loadTrendingGifs();
        });
        
        buttonReactions.setOnClickListener(v -> {
            clearSearch();
            searchGifs("reactions");
        });
        
        buttonAnimals.setOnClickListener(v -> {
            clearSearch();
            searchGifs("animals");
        });
        
        buttonSports.setOnClickListener(v -> {
            clearSearch();
            searchGifs("sports");
        });
    }
    
    private void setupSearch() {
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim();
                // Queries of one or two characters start nothing and the grid keeps its results.
                // Each longer keystroke starts a request: typing "cats" requests "cat" and then
                // "cats", and only "cats" is shown.
                if (query.length() > 2) {
                    searchGifs(query);
                } else if (query.isEmpty()) {
                    loadTrendingGifs();
                }
            }
        });
    }
    
    private void clearSearch() {
        editTextSearch.setText("");
    }
    
    private void loadTrendingGifs() {
        showLoading(true);
        // Pre-incrementing gives this call a number no earlier request has, and the callbacks
        // below capture it.
        final int generation = ++requestGeneration;
        // Asks for 20 items starting at offset 0.
        giphyClient.getTrendingGifs(20, 0, new GiphyClient.GiphySearchCallback() {
            @Override
            public void onSuccess(GiphyResponse response) {
                // A stale reply returns early, leaving the loading state for the newest request to
                // clear.
                if (generation != requestGeneration) return;
                showLoading(false);
                adapter.updateGifs(response.getData());
            }
            
            @Override
            public void onError(String error) {
                // An error only hides the spinner; the grid keeps whatever it showed before.
                if (generation != requestGeneration) return;
                showLoading(false);
            }
        });
    }
    
    private void searchGifs(String query) {
        showLoading(true);
        // Same generation scheme as loadTrendingGifs, so a search also cancels out any trending
        // reply still in flight.
        final int generation = ++requestGeneration;
        giphyClient.searchGifs(query, 20, 0, new GiphyClient.GiphySearchCallback() {
            @Override
            public void onSuccess(GiphyResponse response) {
                if (generation != requestGeneration) return;
                showLoading(false);
                adapter.updateGifs(response.getData());
            }
            
            @Override
            public void onError(String error) {
                if (generation != requestGeneration) return;
                showLoading(false);
            }
        });
    }
    
    /**
     * The spinner and the grid are never visible at the same time.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        recyclerViewGifs.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
