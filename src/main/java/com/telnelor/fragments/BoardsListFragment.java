/*
 * Shows the signed-in user's groups as a list of boards and opens a selected board in
 * BoardEnhancedFragment. Once the view exists, the views, adapter and search are set up, then the
 * groups request runs on an RxJava IO thread and its result is handled on the main thread. Each
 * group with boards enabled becomes a Board in allBoards. A separate Retrofit request per board
 * then fills in media counts, thumbnails and activity text, refreshing the adapter as each reply
 * arrives. filteredBoards holds the subset the adapter shows and drives the empty view.
 */
package com.telnelor.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.activities.MainActivity;
import com.telnelor.adapters.BoardsAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Board;
import com.telnelor.models.BoardMedia;
import com.telnelor.models.Group;
import com.telnelor.network.ApiClient;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the adapter's click listener, so taps on a board, its chat, its media or its polls come
 * back to the four callbacks below.
 */
public class BoardsListFragment extends Fragment implements BoardsAdapter.OnBoardClickListener {

    private RecyclerView recyclerViewBoards;
    private ProgressBar progressBarBoards;
    private LinearLayout emptyViewBoards;

    private BoardsAdapter boardsAdapter;
    /**
     * Holds the groups subscription; it is replaced in initViews and disposed in onDestroy. The
     * per-board media calls are plain Retrofit calls and are not added to it.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * Every board built from the last groups reply. filterBoards copies references from here into
     * filteredBoards, so both lists share the same Board objects.
     */
    private List<Board> allBoards;
    /**
     * The list handed to BoardsAdapter at construction and refilled in place by filterBoards;
     * updateEmptyView reads its size.
     */
    private List<Board> filteredBoards;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_board_new, container, false);

        // Apply theme background
        view.setBackgroundColor(ThemeManager.getBackgroundColor(requireContext()));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: initViews creates the lists and the disposable that setupRecyclerView and
        // loadBoards use, and the adapter must exist before the loaded results reach filterBoards.
        // Returning from the back stack recreates the view, so this whole sequence runs again,
        // including the network load.
        initViews(view);
        setupRecyclerView();
        setupSearch();
        loadBoards();
    }

    private void initViews(View view) {
        recyclerViewBoards = view.findViewById(R.id.recyclerViewBoards);
        progressBarBoards = view.findViewById(R.id.progressBarBoards);
        emptyViewBoards = view.findViewById(R.id.emptyViewBoards);

        // Apply theme to views
        recyclerViewBoards.setBackgroundColor(ThemeManager.getBackgroundColor(requireContext()));
        emptyViewBoards.setBackgroundColor(ThemeManager.getBackgroundColor(requireContext()));

        // When the view is recreated, disposing the old container cancels a groups request still
        // in flight for the previous view.
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
        compositeDisposable = new CompositeDisposable();
        // Fresh lists here mean setupRecyclerView hands the new adapter the new filteredBoards,
        // not the list from an earlier view.
        allBoards = new ArrayList<>();
        filteredBoards = new ArrayList<>();
    }

    private void setupRecyclerView() {
        boardsAdapter = new BoardsAdapter(requireContext(), filteredBoards, this);
        recyclerViewBoards.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewBoards.setAdapter(boardsAdapter);
    }

    private void setupSearch() {
        // Search is only wired up when a search box has been assigned
        if (searchEditText != null) {
            // Only afterTextChanged does work, so each edit runs one full pass of filterBoards
            // over allBoards.
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                    // Do nothing
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Do nothing
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    filterBoards();
                }
            });
        }
    }

    private EditText searchEditText; // Never assigned, so search stays inactive

    private void loadBoards() {
        try {
            // Shows the spinner and hides the list. Every exit path below (success, reply error or
            // thrown exception) turns this off again through setLoading(false).
            setLoading(true);

            String token = TokenManager.getToken(requireContext());
            // Without a token no request is made; the error path shows a "Not authenticated" toast
            // and updates the empty view.
            if (token == null) {
                handleGroupsError(new Exception("Not authenticated"));
                return;
            }

            // Load user's groups - we'll display them as boards
            compositeDisposable.add(
                    ApiClient.getInstance(requireContext()).getApiService().getUserGroups("Bearer " + token)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    this::handleGroupsLoaded,
                                    this::handleGroupsError
                            )
            );
        } catch (Exception e) {
            // Catches failures thrown while building or subscribing to the request, such as
            // requireContext() on a detached fragment. Errors from the request itself reach
            // handleGroupsError through subscribe instead.
            Log.e("BoardsListFragment", "Error loading boards", e);
            setLoading(false);
            handleGroupsError(e);
        }
    }

    /**
     * Runs on the main thread because of observeOn. On success the order is: rebuild allBoards
     * (which also starts the media requests), copy into filteredBoards, then update the empty
     * view. Media replies arrive later and change the shared Board objects.
     */
    private void handleGroupsLoaded(ApiResponse<List<Group>> response) {
        setLoading(false);

        if (response.isSuccess() && response.getData() != null) {
            // Convert groups to boards
            convertGroupsToBoards(response.getData());
            filterBoards();
            updateEmptyView();
        } else {
            // A reply without success or without data shows the server's message if there is one,
            // or else a fixed text. allBoards and filteredBoards keep whatever they held before.
            String error = (response != null && response.getMessage() != null)
                    ? response.getMessage() : "Failed to load boards";
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            updateEmptyView();
        }
    }

    /**
     * Shared by the RxJava error callback, the missing-token case and the catch in loadBoards. A
     * throwable whose message is null falls back to "Network error", and a null throwable skips
     * the stack trace.
     */
    private void handleGroupsError(Throwable error) {
        setLoading(false);
        String errorMessage = "Network error";
        if (error != null) {
            error.printStackTrace();
            errorMessage = error.getMessage() != null ? error.getMessage() : "Network error";
        }
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        updateEmptyView();
    }

    /**
     * Rebuilds allBoards from scratch on each call. A group is skipped when it is null or has
     * boards disabled. For example, groups A (enabled), null, B (disabled) and C (enabled) give
     * two boards, A then C.
     */
    private void convertGroupsToBoards(List<Group> groups) {
        allBoards.clear();

        if (groups == null) {
            Log.w("BoardsListFragment", "Groups list is null");
            return;
        }

        for (Group group : groups) {
            if (group == null) {
                Log.w("BoardsListFragment", "Skipping null group");
                continue;
            }

            // Check if board is enabled for this group
            if (!group.isBoardEnabled()) {
                Log.d("BoardsListFragment", "Skipping group '" + group.getName() + "' - board not enabled");
                continue;
            }

            Board board = new Board();
            // Board id and group id are both the group id, so the media request below is keyed by
            // the group's id.
            board.setId(group.getId());

            // Use group name as board name initially - handle null
            String groupName = group.getName() != null ? group.getName() : "Unnamed Board";
            board.setName(groupName);
            board.setGroupId(group.getId());
            board.setGroupName(group.getName() != null ? group.getName() : "Unnamed Group");
            board.setPublic(group.isPublic());
            board.setMemberCount(group.getMemberCount());
            board.setMediaCount(0); // Will be updated when we load media
            board.setLastActivity("Recently"); // Placeholder
            board.setMediaThumbnails(new ArrayList<>()); // Filled in by loadBoardDetails

            allBoards.add(board);
        }

        // Load media thumbnails for each board
        loadBoardDetails();
    }

    /**
     * Starts one asynchronous media request per board in allBoards. The loop does not wait, so
     * replies can come back in any order and after filterBoards has already run. Each callback
     * updates only the Board it captured, then redraws the whole adapter. Without a token it fills
     * the boards with random placeholder values instead, synchronously.
     */
    private void loadBoardDetails() {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            setPlaceholderData();
            return;
        }

        // Load media for each board to show thumbnails and counts
        for (Board board : allBoards) {
            // board is effectively final within each iteration, which lets each anonymous callback
            // capture its own Board.
            ApiClient.getInstance(requireContext()).getApiService().getBoardMedia("Bearer " + token, board.getId(), 10)
                    .enqueue(new Callback<ApiResponse<List<BoardMedia>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<BoardMedia>>> call,
                                               Response<ApiResponse<List<BoardMedia>>> response) {
                            // Counts as success only when the HTTP status is 2xx, a body was
                            // parsed and the body's own success flag is set. Anything else takes
                            // the default values in the else branch.
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                List<BoardMedia> mediaList = response.body().getData();
                                if (mediaList != null) {
                                    // The count is the size of the list returned for this request,
                                    // not a separately reported total.
                                    board.setMediaCount(mediaList.size());

                                    // Extract thumbnail URLs
                                    List<String> thumbnails = new ArrayList<>();
                                    // Prefers a non-empty thumbnail URL, falls back to the file
                                    // URL, and skips media with neither. Example: for six items
                                    // where the third has no URLs, items 1, 2, 4 and 5 are taken
                                    // and the size check then stops the loop; mediaCount is still
                                    // 6.
                                    for (BoardMedia media : mediaList) {
                                        if (media.getThumbnailUrl() != null && !media.getThumbnailUrl().isEmpty()) {
                                            thumbnails.add(media.getThumbnailUrl());
                                        } else if (media.getFileUrl() != null) {
                                            thumbnails.add(media.getFileUrl());
                                        }

                                        // Limit to 4 thumbnails for display
                                        if (thumbnails.size() >= 4) {
                                            break;
                                        }
                                    }

                                    board.setMediaThumbnails(thumbnails);
                                    // A present but empty list reads "No activity", while a null
                                    // list reads "No media".
                                    board.setLastActivity(mediaList.isEmpty() ? "No activity" : "Recently updated");
                                } else {
                                    board.setMediaCount(0);
                                    board.setMediaThumbnails(new ArrayList<>());
                                    board.setLastActivity("No media");
                                }

                                // notifyDataSetChanged is enough because the changed Board is the
                                // same object that filteredBoards references.
                                if (boardsAdapter != null) {
                                    boardsAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // If media load fails, just use defaults
                                board.setMediaCount(0);
                                board.setMediaThumbnails(new ArrayList<>());
                                board.setLastActivity("No media");
                                if (boardsAdapter != null) {
                                    boardsAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<BoardMedia>>> call, Throwable t) {
                            // A transport failure, as opposed to an unsuccessful reply, lands here
                            // and is labelled "Unable to load" rather than "No media".
                            Log.e("BoardsListFragment", "Error loading media for board " + board.getId(), t);
                            // If media load fails, just use defaults
                            board.setMediaCount(0);
                            board.setMediaThumbnails(new ArrayList<>());
                            board.setLastActivity("Unable to load");
                            if (boardsAdapter != null) {
                                boardsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

    /**
     * Gives each board random values: a media count from 0 to 19, one of seven activity labels,
     * and 0 to 4 thumbnail paths numbered from 0. Values change on every load. No adapter refresh
     * happens here; filterBoards, which handleGroupsLoaded calls next, pushes the boards to the
     * adapter.
     */
    private void setPlaceholderData() {
        // Add some placeholder data for demonstration
        for (Board board : allBoards) {
            board.setMediaCount((int)(Math.random() * 20)); // Random media count
            board.setLastActivity(getRandomLastActivity());

            // Add some placeholder thumbnails
            List<String> placeholderThumbnails = new ArrayList<>();
            // The cast truncates, so Math.random() in [0,1) times 5 gives 0 through 4. For
            // example, 0.83 gives 4.15, which becomes 4 thumbnails.
            int thumbnailCount = (int)(Math.random() * 5); // 0-4 thumbnails
            for (int i = 0; i < thumbnailCount; i++) {
                placeholderThumbnails.add("/uploads/board_media/placeholder_" + i + ".jpg");
            }
            board.setMediaThumbnails(placeholderThumbnails);
        }
    }

    private String getRandomLastActivity() {
        String[] activities = {
                "just now",
                "5 minutes ago",
                "1 hour ago",
                "3 hours ago",
                "yesterday",
                "2 days ago",
                "1 week ago"
        };
        // The index is always 0 to 6, since Math.random() stays below 1 and the product is
        // truncated.
        return activities[(int)(Math.random() * activities.length)];
    }

    /**
     * Rebuilds filteredBoards in place from allBoards, keeping their order. An empty query keeps
     * every non-null board. Otherwise a board stays when its lowercased name or group name
     * contains the lowercased, trimmed query; for example, " Art " becomes "art" and matches
     * "Smart Team". With no search box the query stays empty.
     */
    private void filterBoards() {
        try {
            String query = "";

            // Only filter if a search box has been assigned
            if (searchEditText != null) {
                query = searchEditText.getText().toString().toLowerCase().trim();
            }

            // Clearing and refilling the same list, rather than assigning a new one, keeps the
            // object the adapter was constructed with.
            if (filteredBoards == null) {
                filteredBoards = new ArrayList<>();
            }

            filteredBoards.clear();

            if (allBoards == null) {
                allBoards = new ArrayList<>();
            }

            for (Board board : allBoards) {
                if (board == null) {
                    continue;
                }

                if (query.isEmpty()) {
                    filteredBoards.add(board);
                } else {
                    // Search in board name and group name - handle nulls
                    String boardName = board.getName() != null ?
                            board.getName().toLowerCase() : "";
                    String groupName = board.getGroupName() != null ?
                            board.getGroupName().toLowerCase() : "";

                    if ((boardName.contains(query) || groupName.contains(query))) {
                        filteredBoards.add(board);
                    }
                }
            }

            if (boardsAdapter != null) {
                boardsAdapter.updateBoards(filteredBoards);
            }

            updateEmptyView();

        } catch (Exception e) {
            // After logging, the adapter and empty view get the same refresh as the normal path,
            // so both match the list's current contents.
            Log.e("BoardsListFragment", "Error filtering boards", e);
            // On error, show whatever was filtered so far
            if (filteredBoards == null) {
                filteredBoards = new ArrayList<>();
            }
            if (boardsAdapter != null) {
                boardsAdapter.updateBoards(filteredBoards);
            }
            updateEmptyView();
        }
    }

    /**
     * Shows either the spinner or the list, never both. The empty view is set separately by
     * updateEmptyView.
     */
    private void setLoading(boolean loading) {
        progressBarBoards.setVisibility(loading ? View.VISIBLE : View.GONE);
        recyclerViewBoards.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Depends on filteredBoards, so a search with no matches also shows the empty view even when
     * allBoards has entries.
     */
    private void updateEmptyView() {
        emptyViewBoards.setVisibility(
                filteredBoards.isEmpty() ? View.VISIBLE : View.GONE
        );
    }

    // BoardsAdapter.OnBoardClickListener implementation

    @Override
    public void onBoardClick(Board board) {
        // A null board is tolerated in these messages and is still passed on to newInstance.
        Log.d("BoardsListFragment", "onBoardClick called for board: " + (board != null ? board.getName() : "null"));
        Toast.makeText(requireContext(), "Opening board: " + (board != null ? board.getName() : "unknown"), Toast.LENGTH_SHORT).show();

        try {
            // Open the enhanced board fragment
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                BoardEnhancedFragment boardFragment = BoardEnhancedFragment.newInstance(board);
                Log.d("BoardsListFragment", "About to replace fragment with BoardEnhancedFragment");

                // replace swaps this fragment out of fragmentContainer, and addToBackStack lets
                // Back return here. On return onViewCreated runs again and reloads the boards.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, boardFragment)
                        .addToBackStack(null)
                        .commit();

                Log.d("BoardsListFragment", "Fragment transaction committed");
            } else {
                // Only this callback logs the non-MainActivity case; the other three click
                // handlers do nothing there.
                Log.e("BoardsListFragment", "Activity is not MainActivity: " + getActivity());
            }
        } catch (Exception e) {
            Log.e("BoardsListFragment", "Error opening board", e);
            Toast.makeText(requireContext(), "Error opening board: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBoardChatClick(Board board) {
        Log.d("BoardsListFragment", "onBoardChatClick called for board: " + (board != null ? board.getName() : "null"));
        Toast.makeText(requireContext(), "Opening chat for: " + (board != null ? board.getName() : "unknown"), Toast.LENGTH_SHORT).show();

        try {
            // Open board and switch to chat tab
            if (getActivity() instanceof MainActivity) {
                // Same navigation as onBoardClick, plus a focus_section argument set to "chat".
                BoardEnhancedFragment boardFragment = BoardEnhancedFragment.newInstance(board);

                // Set the fragment to show chat section
                Bundle args = boardFragment.getArguments();
                // newInstance may already have set arguments. Adding the key to that Bundle keeps
                // them, and a new Bundle is made only when none exist.
                if (args == null) {
                    args = new Bundle();
                }
                args.putString("focus_section", "chat");
                // Arguments are set before the transaction commits, while the fragment is not yet
                // added, which is when setArguments is allowed.
                boardFragment.setArguments(args);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, boardFragment)
                        .addToBackStack(null)
                        .commit();

                Log.d("BoardsListFragment", "Opened board with chat focus");
            }
        } catch (Exception e) {
            Log.e("BoardsListFragment", "Error opening board chat", e);
            Toast.makeText(requireContext(), "Error opening chat: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBoardMediaClick(Board board) {
        Log.d("BoardsListFragment", "onBoardMediaClick called for board: " + (board != null ? board.getName() : "null"));
        Toast.makeText(requireContext(), "Opening media gallery for: " + (board != null ? board.getName() : "unknown"), Toast.LENGTH_SHORT).show();

        try {
            // Open board and switch to media tab
            if (getActivity() instanceof MainActivity) {
                // Same as onBoardChatClick except that focus_section is "media".
                BoardEnhancedFragment boardFragment = BoardEnhancedFragment.newInstance(board);

                // Set the fragment to show media section
                Bundle args = boardFragment.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                args.putString("focus_section", "media");
                boardFragment.setArguments(args);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, boardFragment)
                        .addToBackStack(null)
                        .commit();

                Log.d("BoardsListFragment", "Opened board with media focus");
            }
        } catch (Exception e) {
            Log.e("BoardsListFragment", "Error opening board media", e);
            Toast.makeText(requireContext(), "Error opening media: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBoardPollsClick(Board board) {
        Log.d("BoardsListFragment", "onBoardPollsClick called for board: " + (board != null ? board.getName() : "null"));
        Toast.makeText(requireContext(), "Opening polls for: " + (board != null ? board.getName() : "unknown"), Toast.LENGTH_SHORT).show();

        try {
            // Open board and switch to polls tab
            if (getActivity() instanceof MainActivity) {
                // Same as onBoardChatClick except that focus_section is "polls".
                BoardEnhancedFragment boardFragment = BoardEnhancedFragment.newInstance(board);

                // Set the fragment to show polls section
                Bundle args = boardFragment.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                args.putString("focus_section", "polls");
                boardFragment.setArguments(args);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, boardFragment)
                        .addToBackStack(null)
                        .commit();

                Log.d("BoardsListFragment", "Opened board with polls focus");
            }
        } catch (Exception e) {
            Log.e("BoardsListFragment", "Error opening board polls", e);
            Toast.makeText(requireContext(), "Error opening polls: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        // Disposes the groups subscription if the fragment is destroyed before the request
        // completes.
        super.onDestroy();
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }
}
