/*
 * Shows one level of a board's folder tree, with a breadcrumb trail above it, and lets the user
 * create, rename and delete folders there. The board and starting folder come from the fragment
 * arguments; currentFolderId (null meaning the board root) and currentPath (folders from the root
 * down to the current one) are the shared navigation state. Folder taps and breadcrumb taps both
 * go through navigateToFolder, which updates that state and calls loadFolders, whose result fills
 * the adapter, empty view and breadcrumbs. Each request runs on the io scheduler, reports on the
 * main thread and is held in compositeDisposable, which onDestroy disposes.
 */
package com.telnelor.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnelor.R;
import com.telnelor.adapters.BoardFolderAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Board;
import com.telnelor.models.BoardFolder;
import com.telnelor.network.ApiClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment for navigating board folders
 */
public class FolderNavigationFragment extends Fragment implements BoardFolderAdapter.OnFolderClickListener, BoardFolderAdapter.OnFolderLongClickListener {
    
    /**
     * Bundle keys; the folder id key is written only for a non-null id, so its absence means the
     * board root.
     */
    private static final String ARG_BOARD = "board";
    private static final String ARG_CURRENT_FOLDER_ID = "current_folder_id";
    
    private Board board;
    /**
     * Folder whose children are listed; null means the board root. It is sent as the parent in
     * getBoardFolders and createFolder.
     */
    private Integer currentFolderId;
    /**
     * Folders from the root down to currentFolderId, in order; each entry becomes one breadcrumb
     * after the root crumb.
     */
    private List<BoardFolder> currentPath;
    
    // UI Components
    private RecyclerView foldersRecyclerView;
    private ProgressBar progressBar;
    private LinearLayout emptyView;
    private TextView emptyText;
    private FloatingActionButton fabCreateFolder;
    private HorizontalScrollView breadcrumbScrollView;
    private LinearLayout breadcrumbContainer;
    
    // Adapters and Services
    private BoardFolderAdapter foldersAdapter;
    private CompositeDisposable compositeDisposable;
    /**
     * Handle of the latest folder-list request, kept so the next loadFolders call can cancel it
     * before starting another.
     */
    private Disposable foldersDisposable;
    
    /**
     * The board must not be null, because loadFolders and createFolder read its id. Pass null for
     * currentFolderId to open at the board root.
     */
    public static FolderNavigationFragment newInstance(Board board, Integer currentFolderId) {
        FolderNavigationFragment fragment = new FolderNavigationFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_BOARD, board);
        if (currentFolderId != null) {
            args.putInt(ARG_CURRENT_FOLDER_ID, currentFolderId);
        }
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            board = (Board) getArguments().getSerializable(ARG_BOARD);
            // containsKey is needed because getInt returns 0 for a missing key, which would be
            // read as folder 0 instead of the root.
            if (getArguments().containsKey(ARG_CURRENT_FOLDER_ID)) {
                currentFolderId = getArguments().getInt(ARG_CURRENT_FOLDER_ID);
            }
        }
        
        compositeDisposable = new CompositeDisposable();
        // The path starts empty even when a start folder was given, so only the root crumb shows
        // until the user navigates.
        currentPath = new ArrayList<>();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folder_navigation, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Order matters: views must be bound and the adapter attached before loadFolders, whose
        // callbacks touch the progress bar, the list and the breadcrumb container.
        initViews(view);
        setupRecyclerView();
        setupClickListeners();
        loadFolders();
    }
    
    private void initViews(View view) {
        foldersRecyclerView = view.findViewById(R.id.foldersRecyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        emptyView = view.findViewById(R.id.emptyView);
        emptyText = view.findViewById(R.id.emptyText);
        fabCreateFolder = view.findViewById(R.id.fabCreateFolder);
        breadcrumbScrollView = view.findViewById(R.id.breadcrumbScrollView);
        breadcrumbContainer = view.findViewById(R.id.breadcrumbContainer);
    }
    
    private void setupRecyclerView() {
        // Starts with an empty list; handleFoldersLoaded replaces its contents through
        // updateFolders.
        foldersAdapter = new BoardFolderAdapter(requireContext(), new ArrayList<>());
        foldersAdapter.setOnFolderClickListener(this);
        foldersAdapter.setOnFolderLongClickListener(this);
        foldersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        foldersRecyclerView.setAdapter(foldersAdapter);
    }
    
    private void setupClickListeners() {
        fabCreateFolder.setOnClickListener(v -> showCreateFolderDialog());
    }
    
    private void loadFolders() {
        setLoading(true);
        
        if (foldersDisposable != null) {
            // Removing also disposes, so an older folder request cannot deliver its result.
            compositeDisposable.remove(foldersDisposable);
        }
        // The assignment inside add keeps foldersDisposable pointing at this request, so the next
        // call can remove and cancel it.
        compositeDisposable.add(foldersDisposable =
            ApiClient.getInstance(requireContext()).getApiService()
                .getBoardFolders(board.getId(), currentFolderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::handleFoldersLoaded,
                    this::handleError
                )
        );
    }
    
    private void handleFoldersLoaded(ApiResponse<List<BoardFolder>> response) {
        setLoading(false);
        
        // A failed response, or a successful one without data, goes to handleError; if the
        // response message is null, the exception has no message and handleError shows its default
        // text.
        if (response.isSuccess() && response.getData() != null) {
            List<BoardFolder> folders = response.getData();
            foldersAdapter.updateFolders(folders);
            updateEmptyView(folders.isEmpty());
            
            // Update breadcrumbs
            updateBreadcrumbs();
        } else {
            handleError(new Exception(response.getMessage()));
        }
    }
    
    private void handleError(Throwable error) {
        setLoading(false);
        // Errors also show the empty view, with its text chosen by whether the list is at the
        // root.
        updateEmptyView(true);
        
        String message = "Failed to load folders";
        if (error != null && error.getMessage() != null) {
            message = error.getMessage();
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
    
    private void setLoading(boolean loading) {
        // The spinner and the list are shown in turn, never both at once.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        foldersRecyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }
    
    private void updateEmptyView(boolean isEmpty) {
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        
        // The text is set only when empty; otherwise the old text stays but is hidden.
        if (isEmpty) {
            if (currentFolderId == null) {
                emptyText.setText("No folders yet. Create your first folder!");
            } else {
                emptyText.setText("This folder is empty. Add some folders or files!");
            }
        }
    }
    
    private void updateBreadcrumbs() {
        // Rebuilt from scratch on each load, so crumbs dropped by trimming currentPath disappear.
        breadcrumbContainer.removeAllViews();
        
        // Add root breadcrumb
        addBreadcrumb("\ud83d\udcc1 " + board.getName(), null, true);
        
        // Add folder breadcrumbs
        for (int i = 0; i < currentPath.size(); i++) {
            BoardFolder folder = currentPath.get(i);
            // Only the final folder crumb hides its separator; with path [A, B], A shows its
            // separator and B does not.
            boolean isLast = (i == currentPath.size() - 1);
            addBreadcrumb(folder.getFolderName(), folder.getId(), isLast);
        }
        
        // Scroll to end
        breadcrumbScrollView.post(() -> breadcrumbScrollView.fullScroll(View.FOCUS_RIGHT));
    }
    
    private void addBreadcrumb(String text, Integer folderId, boolean isLast) {
        View breadcrumbView = LayoutInflater.from(getContext()).inflate(R.layout.breadcrumb_item, breadcrumbContainer, false);
        
        TextView breadcrumbText = breadcrumbView.findViewById(R.id.breadcrumbText);
        TextView breadcrumbSeparator = breadcrumbView.findViewById(R.id.breadcrumbSeparator);
        
        breadcrumbText.setText(text);
        breadcrumbSeparator.setVisibility(isLast ? View.GONE : View.VISIBLE);
        
        // The root crumb passes null, so tapping it returns to the board root.
        breadcrumbText.setOnClickListener(v -> navigateToFolder(folderId));
        
        breadcrumbContainer.addView(breadcrumbView);
    }
    
    private void navigateToFolder(Integer folderId) {
        // The early return needs a non-null id, so tapping the root crumb while already at the
        // root still clears the path and reloads.
        if (currentFolderId != null && currentFolderId.equals(folderId)) {
            return; // Already in this folder
        }
        
        // Set before updateCurrentPath and loadFolders, since loadFolders sends it as the parent
        // id.
        currentFolderId = folderId;
        
        // Update current path
        updateCurrentPath(folderId);
        
        loadFolders();
    }
    
    private void updateCurrentPath(Integer folderId) {
        // The root has an empty path.
        if (folderId == null) {
            currentPath.clear();
            return;
        }
        
        // Find the folder in current path
        int targetIndex = -1;
        for (int i = 0; i < currentPath.size(); i++) {
            if (currentPath.get(i).getId() == folderId) {
                targetIndex = i;
                break;
            }
        }
        
        // Example: with path [A, B, C], tapping crumb A finds index 0 and keeps [A]; a folder tap
        // adds the folder first, so it is found at the end and the path keeps its length. If the
        // id is absent, currentPath stays as it was and the server trail is requested.
        if (targetIndex >= 0) {
            // Trim path to this point
            currentPath = currentPath.subList(0, targetIndex + 1);
        } else {
            // Folder not in current path, need to load breadcrumbs from server
            loadFolderBreadcrumbs(folderId);
        }
    }
    
    /**
     * Takes an int, so the id is unboxed here; it is only reached with a non-null id. This request
     * is not stored in foldersDisposable, so later loads do not cancel it, and on error it calls
     * loadFolders, which navigateToFolder has already called once for the same folder.
     */
    private void loadFolderBreadcrumbs(int folderId) {
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService()
                .getFolderBreadcrumbs(folderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    // The returned breadcrumbs are not applied to the current path
                    response -> response.isSuccess(),
                    error -> {
                        // Fallback: just navigate to folder
                        loadFolders();
                    }
                )
        );
    }
    
    @Override
    public void onFolderClick(BoardFolder folder) {
        // Add folder to current path and navigate
        currentPath.add(folder);
        // The folder must be in currentPath before navigating, so updateCurrentPath finds it at
        // the end instead of asking the server.
        navigateToFolder(folder.getId());
    }
    
    @Override
    public void onFolderLongClick(BoardFolder folder) {
        showFolderOptionsDialog(folder);
    }
    
    private void showCreateFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_folder, null);
        EditText folderNameInput = dialogView.findViewById(R.id.folderNameInput);
        EditText folderDescriptionInput = dialogView.findViewById(R.id.folderDescriptionInput);
        
        builder.setView(dialogView)
               .setTitle("Create New Folder")
               .setPositiveButton("Create", (dialog, which) -> {
                   // Both inputs are trimmed, so a name of only spaces counts as empty and gets a
                   // toast instead of a request.
                   String folderName = folderNameInput.getText().toString().trim();
                   String description = folderDescriptionInput.getText().toString().trim();
                   
                   if (!TextUtils.isEmpty(folderName)) {
                       createFolder(folderName, description);
                   } else {
                       Toast.makeText(getContext(), "Please enter a folder name", Toast.LENGTH_SHORT).show();
                   }
               })
               .setNegativeButton("Cancel", null)
               .show();
    }
    
    private void createFolder(String folderName, String description) {
        // parent_folder_id is put even when null, meaning the root; description is left out when
        // empty.
        Map<String, Object> request = new HashMap<>();
        request.put("board_id", board.getId());
        request.put("folder_name", folderName);
        request.put("parent_folder_id", currentFolderId);
        if (!TextUtils.isEmpty(description)) {
            request.put("description", description);
        }
        
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService()
                .createFolder(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        // On success the current folder is reloaded so the new folder appears; a
                        // refusal shows the server's message.
                        if (response.isSuccess()) {
                            Toast.makeText(getContext(), "Folder created successfully", Toast.LENGTH_SHORT).show();
                            loadFolders(); // Refresh the list
                        } else {
                            Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Toast.makeText(getContext(), "Failed to create folder", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void showFolderOptionsDialog(BoardFolder folder) {
        String[] options = {"Rename", "Delete"};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(folder.getFolderName())
               .setItems(options, (dialog, which) -> {
                   // which is the index into options, so the cases must follow that array's order.
                   switch (which) {
                       case 0: // Rename
                           showRenameFolderDialog(folder);
                           break;
                       case 1: // Delete
                           showDeleteFolderDialog(folder);
                           break;
                   }
               })
               .show();
    }
    
    private void showRenameFolderDialog(BoardFolder folder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        
        // The current name is prefilled and selected, so typing replaces it.
        EditText input = new EditText(getContext());
        input.setText(folder.getFolderName());
        input.selectAll();
        
        builder.setTitle("Rename Folder")
               .setView(input)
               .setPositiveButton("Rename", (dialog, which) -> {
                   String newName = input.getText().toString().trim();
                   // A blank name closes the dialog with no request and no message.
                   if (!TextUtils.isEmpty(newName)) {
                       renameFolder(folder.getId(), newName);
                   }
               })
               .setNegativeButton("Cancel", null)
               .show();
    }
    
    /**
     * Deletion only happens after the user confirms; the message names the folder.
     */
    private void showDeleteFolderDialog(BoardFolder folder) {
        new AlertDialog.Builder(getContext())
               .setTitle("Delete Folder")
               .setMessage("Are you sure you want to delete \"" + folder.getFolderName() + "\"?\n\nThis action cannot be undone.")
               .setPositiveButton("Delete", (dialog, which) -> deleteFolder(folder.getId()))
               .setNegativeButton("Cancel", null)
               .show();
    }
    
    private void renameFolder(int folderId, String newName) {
        Map<String, Object> request = new HashMap<>();
        // Only the name is sent; on success the current folder is reloaded to show it.
        request.put("folder_name", newName);
        
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService()
                .updateFolder(folderId, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            Toast.makeText(getContext(), "Folder renamed successfully", Toast.LENGTH_SHORT).show();
                            loadFolders(); // Refresh the list
                        } else {
                            Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Toast.makeText(getContext(), "Failed to rename folder", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void deleteFolder(int folderId) {
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService()
                .deleteFolder(folderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            Toast.makeText(getContext(), "Folder deleted successfully", Toast.LENGTH_SHORT).show();
                            loadFolders(); // Refresh the list
                        } else {
                            Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Toast.makeText(getContext(), "Failed to delete folder", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels every request still running, so none of their callbacks run after the
        // fragment is destroyed.
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }
}
