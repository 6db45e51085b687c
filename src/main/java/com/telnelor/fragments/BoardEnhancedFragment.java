/*
 * Shows one board in three switchable sections: a chat that reloads every five seconds while the
 * fragment is resumed, a two-column media feed of folders and uploaded files, and a list of polls.
 * The Board comes from the fragment arguments in onCreate and the ApiService is fetched in
 * onViewCreated. Most network methods read the stored token first and stop when it is missing.
 * showMessages, showMedia and showPolls toggle which section is visible; the last two wire their
 * widgets lazily, and onDestroyView drops those widgets so a new view is wired again. Uploads run
 * from a system picker through onActivityResult into a multipart request, and poll creation runs
 * from CreatePollDialog into the API and then into notifications.
 */
package com.telnelor.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnelor.R;
import com.telnelor.adapters.ChatBubbleAdapter;
import com.telnelor.adapters.MediaFeedAdapter;
import com.telnelor.adapters.PollsAdapter;
import com.telnelor.dialogs.CreatePollDialog;
import com.telnelor.dialogs.GifPickerDialog;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Board;
import com.telnelor.models.BoardFolder;
import com.telnelor.models.BoardMedia;
import com.telnelor.models.BoardMessage;
import com.telnelor.models.GiphyGif;
import com.telnelor.models.MediaFeedItem;
import com.telnelor.models.Poll;
import com.telnelor.models.PollOption;
import com.telnelor.models.VideoMessagesResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.services.PollNotificationService;
import com.telnelor.utils.ProgressRequestBody;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BoardEnhancedFragment extends Fragment {
    private static final String TAG = "BoardEnhancedFragment";
    
    // UI Components
    private MaterialToolbar toolbarBoard;
    
    // Navigation icons
    private LinearLayout layoutChatIcon;
    private LinearLayout layoutMediaIcon;
    private LinearLayout layoutPollsIcon;
    private ImageView iconChat;
    private ImageView iconMedia;
    private ImageView iconPolls;
    
    // Header navigation buttons
    private ImageButton buttonPollsNav;
    private ImageButton buttonMediaNav;
    private RecyclerView recyclerViewMessages;
    private RecyclerView recyclerViewPolls;
    private RecyclerView recyclerViewMediaFeed;
    private EditText editTextMessage;
    private ImageButton buttonSendMessage;
    private ImageButton buttonSelectGif;
    private ImageButton buttonCreateSurvey;
    private FloatingActionButton fabCreatePoll;
    
    // Video filter UI components
    private MaterialButton buttonFilterNew;
    private MaterialButton buttonFilterRated;
    private TextView textVideoCount;
    private ImageView imageViewCrown;
    /**
     * Only "new" and "rated" switch loadBoardMessages to the video endpoint. Any other value,
     * including this starting "normal", loads the plain message list and counts video links on the
     * device.
     */
    private String currentVideoFilter = "normal"; // Default filter
    
    // Media feed UI components  
    private TextView textMedia;
    private TextView textFilesCount;
    private LinearLayout fabMenuMedia;
    private FloatingActionButton fabMainMedia;
    private FloatingActionButton fabUploadPhoto;
    private FloatingActionButton fabUploadVideo;
    private FloatingActionButton fabUploadFile;
    private ProgressBar uploadProgressBar;
    /**
     * Records whether openFabMenu or closeFabMenu ran last, so toggleFabMenu can pick the opposite
     * step. onDestroyView resets it because the next view's sub-buttons start from their layout
     * state.
     */
    private boolean isFabMenuOpen = false;
    
    // Layout sections
    private LinearLayout layoutMediaSection;
    
    // Adapters
    private ChatBubbleAdapter messagesAdapter;
    private PollsAdapter pollsAdapter;
    private MediaFeedAdapter mediaFeedAdapter;
    
    // Data
    private Board board;
    private ApiService apiService;
    /**
     * Handed to PollsAdapter and then refilled in place by loadPolls, which only calls
     * notifyDataSetChanged afterwards. For that reason this field must keep pointing at the same
     * list instance.
     */
    private List<Poll> pollsList = new ArrayList<>();

    /**
     * Same arrangement for the media feed: loadMediaFeed clears this list and appends to it, then
     * notifies MediaFeedAdapter. handleMediaClick and showMoveToFolderDialog read images and
     * folders from it, so they work on the feed as last loaded.
     */
    private List<MediaFeedItem> mediaFeedList = new ArrayList<>();

    /**
     * Counts loadMediaFeed calls; results from an older call are dropped.
     */
    private int mediaLoadGeneration = 0;
    
    // Dialog components
    private CreatePollDialog createPollDialog;
    /**
     * Registered once in onCreate and handed to each CreatePollDialog. The picked image goes to
     * whichever dialog createPollDialog pointed at last.
     */
    private ActivityResultLauncher<Intent> pollImagePickerLauncher;
    
    // File picker request codes
    private static final int REQUEST_IMAGE_PICK = 1001;
    private static final int REQUEST_VIDEO_PICK = 1002;
    private static final int REQUEST_FILE_PICK = 1003;
    
    // Static factory method for creating new instances
    public static BoardEnhancedFragment newInstance(Board board) {
        Log.d(TAG, "newInstance called with board: " + (board != null ? board.getName() : "null"));
        BoardEnhancedFragment fragment = new BoardEnhancedFragment();
        // The Board is stored in the arguments bundle as a Serializable under "board", and
        // onCreate reads it back. Keeping it in the arguments lets it survive the FragmentManager
        // recreating the fragment.
        Bundle args = new Bundle();
        args.putSerializable("board", board);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // board stays null when no arguments were given. loadBoardMessages and sendMessage
            // then show a toast, and the media and poll loaders return without one.
            board = (Board) getArguments().getSerializable("board");
        }
        
        // Initialize poll image picker launcher
        pollImagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Registered here because registerForActivityResult must be called before the
                // fragment is started. Only a successful pick that carries data reaches the
                // dialog; a cancelled pick, or no dialog having been opened, is ignored.
                if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
                    Uri selectedImageUri = result.getData().getData();
                    if (createPollDialog != null) {
                        createPollDialog.onImageSelected(selectedImageUri);
                    }
                }
            }
        );
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView called");
        View view = inflater.inflate(R.layout.fragment_board_enhanced, container, false);
        
        // Apply theme background color to the main container
        int bgColor = ThemeManager.getBackgroundColor(requireContext());
        Log.d(TAG, "Setting background color to: " + Integer.toHexString(bgColor));
        view.setBackgroundColor(bgColor);
        
        // initViews must run before setupAdapters, which attaches the chat adapter to the
        // recyclerViewMessages found there. Both run for each inflated view, so the chat widgets
        // and messagesAdapter belong to the current view. Section switching waits for
        // onViewCreated because the show methods read getView(), which is set only after this
        // method returns.
        initViews(view);
        setupAdapters();
        
        return view;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // apiService is first assigned here, so no method that calls the API may run before this
        // point; setupAdapters in onCreateView only builds adapters.
        apiService = ApiClient.getInstance(requireContext()).getApiService();

        // Load messages on opening board
        loadBoardMessages();
        
        // Start auto-refresh for board messages
        startAutoRefresh();
        
        // Check if we need to focus on a specific section
        String focusSection = null;
        if (getArguments() != null) {
            // focus_section picks the first visible section: "media", "polls", or chat for any
            // other value, including a missing key. setupIconNavigation applies the same rule to
            // the icon highlight, so the two agree.
            focusSection = getArguments().getString("focus_section");
        }
        
        // Initialize the board in the appropriate view based on focus_section
        if ("media".equals(focusSection)) {
            showMedia();
        } else if ("polls".equals(focusSection)) {
            showPolls();
        } else {
            // Default to Chat view
            showMessages();
        }
    }
    
    // Auto-refresh variables
    private static final long REFRESH_INTERVAL = 5000; // 5 seconds
    /**
     * Bound to the main looper, so each scheduled refresh runs on the UI thread and may touch
     * views directly.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper());
    private Runnable refreshRunnable;
    
    private void startAutoRefresh() {
        // Cancel any refresh loop that is already scheduled
        stopAutoRefresh();
        // The runnable reposts itself after every run, even when it skipped the load because the
        // fragment is detached or has no board. The loop therefore ends only when stopAutoRefresh
        // removes it.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (isAdded() && board != null) {
                    loadBoardMessages();
                }
                // Schedule next refresh
                refreshHandler.postDelayed(this, REFRESH_INTERVAL);
            }
        };
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
    }
    
    private void stopAutoRefresh() {
        // refreshRunnable is null until the first startAutoRefresh, so stopping before any start
        // is a no-op.
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stopping here means no chat request is started by the timer while the fragment is
        // paused; onResume restarts the loop.
        stopAutoRefresh();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // On first display onViewCreated has already loaded once and started the loop.
        // startAutoRefresh cancels that loop before scheduling its own, so at most one chain of
        // refreshes stays scheduled.
        if (board != null) {
            // Refresh immediately and restart auto-refresh
            loadBoardMessages();
            startAutoRefresh();
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopAutoRefresh();
        // A view made again after Back (the fragment stays on the back stack) gets its media and
        // poll sections set up again by showMedia and showPolls.
        recyclerViewMediaFeed = null;
        // Clearing the adapters together with the RecyclerViews makes the next showMedia or
        // showPolls build fresh adapters for the new view. pollsList and mediaFeedList are kept,
        // so the new adapters start from the last loaded data.
        mediaFeedAdapter = null;
        isFabMenuOpen = false;
        recyclerViewPolls = null;
        pollsAdapter = null;
    }
    
    private void initViews(View view) {
        // Every field found here belongs to the view being inflated, which is why this runs from
        // onCreateView each time.
        toolbarBoard = view.findViewById(R.id.toolbarBoard);
        buttonPollsNav = view.findViewById(R.id.buttonPollsNav);
        buttonMediaNav = view.findViewById(R.id.buttonMediaNav);
        
        // Set up toolbar
        if (board != null) {
            // Without a board the toolbar keeps whatever title the layout gives it.
            toolbarBoard.setTitle(board.getName());
        }
        
        // The navigation arrow pops the activity's fragment back stack, returning to the screen
        // that added this board.
        toolbarBoard.setNavigationOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        
        // These header buttons switch sections without calling updateIconSelection, so the icon
        // highlight keeps its previous state.
        buttonPollsNav.setOnClickListener(v -> showPolls());
        buttonMediaNav.setOnClickListener(v -> showMedia());
        
        // Initialize icon navigation elements
        layoutChatIcon = view.findViewById(R.id.layoutChatIcon);
        layoutMediaIcon = view.findViewById(R.id.layoutMediaIcon);
        layoutPollsIcon = view.findViewById(R.id.layoutPollsIcon);
        iconChat = view.findViewById(R.id.iconChat);
        iconMedia = view.findViewById(R.id.iconMedia);
        iconPolls = view.findViewById(R.id.iconPolls);
        
        // Initialize chat components
        recyclerViewMessages = view.findViewById(R.id.recyclerViewMessages);
        editTextMessage = view.findViewById(R.id.editTextMessage);
        buttonSendMessage = view.findViewById(R.id.buttonSendMessage);
        buttonSelectGif = view.findViewById(R.id.buttonSelectGif);
        
        // Initialize video filter UI components
        buttonFilterNew = view.findViewById(R.id.buttonFilterNew);
        buttonFilterRated = view.findViewById(R.id.buttonFilterRated);
        textVideoCount = view.findViewById(R.id.textVideoCount);
        imageViewCrown = view.findViewById(R.id.imageViewCrown);
        
        // Apply theme to send button
        ThemeManager.applyThemeToView(requireContext(), buttonSendMessage);
        // Apply theme background to RecyclerView
        recyclerViewMessages.setBackgroundColor(ThemeManager.getBackgroundColor(requireContext()));
        
        // Setup listeners
        buttonSendMessage.setOnClickListener(v -> sendMessage());
        buttonSelectGif.setOnClickListener(v -> openGifPicker());
        
        // Setup video filter functionality
        setupVideoFilters();
        
        // Setup icon navigation
        setupIconNavigation();
    }
    
    private void setupIconNavigation() {
        // Chat icon click
        layoutChatIcon.setOnClickListener(v -> {
            // Indices 0, 1 and 2 stand for chat, media and polls in updateIconSelection. Each
            // click recolours the icons first and then switches the section.
            updateIconSelection(0);
            showMessages();
        });
        
        // Media icon click
        layoutMediaIcon.setOnClickListener(v -> {
            updateIconSelection(1);
            showMedia();
        });
        
        // Polls icon click
        layoutPollsIcon.setOnClickListener(v -> {
            updateIconSelection(2);
            showPolls();
        });
        
        // Check if we need to focus on a specific section
        String focusSection = null;
        if (getArguments() != null) {
            // Read here, before onViewCreated runs, so the highlighted icon already matches the
            // section that onViewCreated is about to show.
            focusSection = getArguments().getString("focus_section");
        }
        
        // Set initial selection based on focus
        if ("media".equals(focusSection)) {
            updateIconSelection(1);
        } else if ("polls".equals(focusSection)) {
            updateIconSelection(2);
        } else {
            updateIconSelection(0);
        }
    }
    
    private void updateIconSelection(int selectedIndex) {
        // Reset all icons to normal state
        iconChat.setColorFilter(ThemeManager.getTextSecondaryColor(requireContext()));
        iconMedia.setColorFilter(ThemeManager.getTextSecondaryColor(requireContext()));
        iconPolls.setColorFilter(ThemeManager.getTextSecondaryColor(requireContext()));
        
        // Highlight selected icon
        switch (selectedIndex) {
            case 0: // Chat
                iconChat.setColorFilter(ThemeManager.getPrimaryColor(requireContext()));
                break;
            case 1: // Media
                iconMedia.setColorFilter(ThemeManager.getPrimaryColor(requireContext()));
                break;
            case 2: // Polls
                iconPolls.setColorFilter(ThemeManager.getPrimaryColor(requireContext()));
                break;
        }
    }
    
    private void setupAdapters() {
        // Messages adapter
        messagesAdapter = new ChatBubbleAdapter(requireContext(), new ArrayList<>());
        
        // Set up click listeners for messages
        messagesAdapter.setOnMessageClickListener(new ChatBubbleAdapter.OnMessageClickListener() {
            @Override
            public void onMessageClick(BoardMessage message, int position, List<BoardMessage> allMessages) {
                // A tap only logs whether the message text looks like a video link. For example
                // "see youtu.be/x" is logged as a video click.
                handleMessageClick(message);
            }
            
            @Override
            public void onMessageLongClick(BoardMessage message, int position) {
                // A long press asks for confirmation first; nothing is sent to the server unless
                // Delete is chosen.
                showDeleteMessageDialog(message, position);
            }
        });
        
        recyclerViewMessages.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerViewMessages.setAdapter(messagesAdapter);
    }
    
    private void handleMessageClick(BoardMessage message) {
        if (message.getMessage() != null && isVideoUrl(message.getMessage())) {
            Log.d(TAG, "Video message clicked: " + message.getMessage());
        } else {
            Log.d(TAG, "Text message clicked: " + message.getMessage());
        }
    }
    
    private void showDeleteMessageDialog(BoardMessage message, int position) {
        new AlertDialog.Builder(requireContext())
            .setTitle("Delete Message")
            .setMessage("Are you sure you want to delete this message?")
            .setPositiveButton("Delete", (dialog, which) -> {
                deleteMessage(message, position);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * The message is looked up by id in the adapter's list as it stands when the response
     * arrives, so an auto-refresh in between does not change which message is removed.
     */
    private void deleteMessage(BoardMessage message, int position) {
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Authentication token missing", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Only the message id goes to the server, and the local list is changed only after the
        // server reports success.
        Call<ApiResponse<String>> call = apiService.deleteMessage("Bearer " + token, message.getId());
        call.enqueue(new Callback<ApiResponse<String>>() {
            @Override
            public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Remove message from UI
                    if (messagesAdapter != null) {
                        // A copy is edited so that the list returned by getMessages is not
                        // modified directly; the copy then goes back through updateMessages.
                        // Objects.equals keeps the id comparison working when an id is null.
                        List<BoardMessage> currentMessages = new ArrayList<>(messagesAdapter.getMessages());
                        for (int i = 0; i < currentMessages.size(); i++) {
                            if (java.util.Objects.equals(currentMessages.get(i).getId(), message.getId())) {
                                // The loop stops at the first match, so a single entry is removed
                                // even if ids repeat. When a refresh has already dropped the
                                // message, nothing is updated, but the success toast still
                                // appears.
                                currentMessages.remove(i);
                                messagesAdapter.updateMessages(currentMessages);
                                break;
                            }
                        }
                    }
                    Toast.makeText(requireContext(), "Message deleted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), "Failed to delete message", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private boolean isVideoUrl(String message) {
        if (message == null) return false;
        String lowerMessage = message.toLowerCase();
        return lowerMessage.contains("facebook.com/") ||
               lowerMessage.contains("fb.watch/") ||
               lowerMessage.contains("youtube.com/") ||
               lowerMessage.contains("youtu.be/") ||
               lowerMessage.contains("instagram.com/") ||
               lowerMessage.contains("tiktok.com/") ||
               lowerMessage.contains("vimeo.com/") ||
               lowerMessage.contains("dailymotion.com/");
    }
    
    private void setupVideoFilters() {
        // NEW filter button
        if (buttonFilterNew != null) {
            // Each filter button stores its filter, restyles both buttons and reloads at once, so
            // the chat list switches to the video endpoint without waiting for the next
            // auto-refresh.
            buttonFilterNew.setOnClickListener(v -> {
                Log.d("BoardEnhanced", "NEW filter button clicked");
                setVideoFilter("new");
                Toast.makeText(requireContext(), "Filtering by newest videos first", Toast.LENGTH_SHORT).show();
                loadBoardMessages(); // Reload with new filter
            });
        }
        
        // RATED filter button
        if (buttonFilterRated != null) {
            buttonFilterRated.setOnClickListener(v -> {
                Log.d("BoardEnhanced", "RATED filter button clicked");
                setVideoFilter("rated");
                Toast.makeText(requireContext(), "Filtering by highest rated videos", Toast.LENGTH_SHORT).show();
                loadBoardMessages(); // Reload with new filter
            });
        }
        
        // Crown click (show liked videos page)
        if (imageViewCrown != null) {
            // The crown opens the liked-videos screen for this board's group and leaves the
            // current filter unchanged.
            imageViewCrown.setOnClickListener(v -> {
                Log.d("BoardEnhanced", "Crown clicked - opening liked videos page");
                openLikedVideosPage();
            });
        }
    }
    
    private void setVideoFilter(String filter) {
        // The filter is stored before the restyle is posted, so a loadBoardMessages call made
        // right after this returns already uses it. runOnUiThread runs the block at once when the
        // caller is on the main thread, as the button clicks are.
        currentVideoFilter = filter;
        
        // Update button appearances on UI thread
        requireActivity().runOnUiThread(() -> {
            // Styling is skipped when either button is missing from the layout, but the filter
            // value above is still stored.
            if (buttonFilterNew != null && buttonFilterRated != null) {
                // For "new" or "rated", exactly one button is filled, with white text and no
                // stroke; the other gets a primary-colour outline of width 2. Any other value,
                // such as the starting "normal", outlines both buttons.
                if ("new".equals(filter)) {
                    // NEW button selected - make it solid filled
                    buttonFilterNew.setBackgroundTintList(
                        ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                    buttonFilterNew.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white));
                    buttonFilterNew.setStrokeWidth(0); // Remove border when filled
                    
                    // RATED button normal state - outline only
                    buttonFilterRated.setBackgroundTintList(null);
                    buttonFilterRated.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_color));
                    buttonFilterRated.setStrokeWidth(2); // Add border when not filled
                    buttonFilterRated.setStrokeColor(
                        ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                    
                    Log.d("BoardEnhanced", "Set filter to NEW - button should be highlighted");
                } else if ("rated".equals(filter)) {
                    // RATED button selected - make it solid filled
                    buttonFilterRated.setBackgroundTintList(
                        ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                    buttonFilterRated.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white));
                    buttonFilterRated.setStrokeWidth(0); // Remove border when filled
                    
                    // NEW button normal state - outline only
                    buttonFilterNew.setBackgroundTintList(null);
                    buttonFilterNew.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_color));
                    buttonFilterNew.setStrokeWidth(2); // Add border when not filled
                    buttonFilterNew.setStrokeColor(
                        ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                    
                    Log.d("BoardEnhanced", "Set filter to RATED - button should be highlighted");
                } else {
                    // Both buttons in unselected state - outline only
                    buttonFilterNew.setBackgroundTintList(null);
                    buttonFilterNew.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_color));
                    buttonFilterNew.setStrokeWidth(2); // Add border when not filled
                    buttonFilterNew.setStrokeColor(
                        ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                        
                    buttonFilterRated.setBackgroundTintList(null);
                    buttonFilterRated.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_color));
                    buttonFilterRated.setStrokeWidth(2); // Add border when not filled  
                    buttonFilterRated.setStrokeColor(
                        ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                    
                    Log.d("BoardEnhanced", "Reset both filter buttons to normal state");
                }
            }
        });
    }
    
    private void showMessages() {
        // Sections are looked up again on each call instead of being kept in fields, so this acts
        // on whichever view is current. fabCreatePoll and buttonCreateSurvey are fields that stay
        // null until showPolls has wired them, hence the null checks below.
        View view = getView();
        if (view == null) {
            Log.e(TAG, "showMessages: View is null, cannot show messages section");
            return;
        }
        
        // Show chat components
        LinearLayout layoutChatSection = view.findViewById(R.id.layoutChatSection);
        LinearLayout layoutMediaSection = view.findViewById(R.id.layoutMediaSection);
        LinearLayout layoutPollsSection = view.findViewById(R.id.layoutPollsSection);
        
        if (layoutChatSection != null) {
            layoutChatSection.setVisibility(View.VISIBLE);
        }
        if (layoutMediaSection != null) {
            layoutMediaSection.setVisibility(View.GONE);
        }
        if (layoutPollsSection != null) {
            layoutPollsSection.setVisibility(View.GONE);
        }
        
        // Hide other FABs
        LinearLayout fabMenuMedia = view.findViewById(R.id.fabMenuMedia);
        if (fabMenuMedia != null) {
            fabMenuMedia.setVisibility(View.GONE);
        }
        if (fabCreatePoll != null) {
            fabCreatePoll.setVisibility(View.GONE);
        }
        if (buttonCreateSurvey != null) {
            buttonCreateSurvey.setVisibility(View.GONE);
        }
        
        // Switching to chat reloads at once instead of waiting up to five seconds for the timer.
        // On first display this load comes in addition to the one in onViewCreated.
        loadBoardMessages();
    }
    
    /**
     * Shows the media section and sets up its views, adapter and FAB listeners only on the first
     * call for each view. That setup is keyed on recyclerViewMediaFeed being null. The feed is reloaded on every
     * call.
     */
    private void showMedia() {
        View view = getView();
        if (view == null) {
            Log.e(TAG, "showMedia: View is null, cannot show media section");
            return;
        }
        
        // Get the section views
        LinearLayout layoutChatSection = view.findViewById(R.id.layoutChatSection);
        layoutMediaSection = view.findViewById(R.id.layoutMediaSection);
        LinearLayout layoutPollsSection = view.findViewById(R.id.layoutPollsSection);
        
        if (layoutChatSection != null) {
            layoutChatSection.setVisibility(View.GONE);
        }
        
        if (layoutMediaSection != null) {
            layoutMediaSection.setVisibility(View.VISIBLE);
        }
        
        if (layoutPollsSection != null) {
            layoutPollsSection.setVisibility(View.GONE);
        }
        
        // Initialize media feed components if needed
        if (recyclerViewMediaFeed == null) {
            recyclerViewMediaFeed = view.findViewById(R.id.recyclerViewMediaFeed);
            textFilesCount = view.findViewById(R.id.textFilesCount);
            uploadProgressBar = view.findViewById(R.id.uploadProgressBar);
            
            // Initialize FAB components
            fabMenuMedia = view.findViewById(R.id.fabMenuMedia);
            fabMainMedia = view.findViewById(R.id.fabMainMedia);
            fabUploadPhoto = view.findViewById(R.id.fabUploadPhoto);
            fabUploadVideo = view.findViewById(R.id.fabUploadVideo);
            fabUploadFile = view.findViewById(R.id.fabUploadFile);
            
            // Setup adapter
            if (mediaFeedAdapter == null) {
                mediaFeedAdapter = new MediaFeedAdapter(requireContext(), mediaFeedList);
                mediaFeedAdapter.setOnItemClickListener(this::handleMediaClick);
                mediaFeedAdapter.setOnItemLongClickListener(this::handleMediaLongClick);
                recyclerViewMediaFeed.setLayoutManager(new GridLayoutManager(requireContext(), 2));
                recyclerViewMediaFeed.setAdapter(mediaFeedAdapter);
            }
            
            // Setup FAB listeners
            setupMediaFabListeners();
        }
        
        // Hide other FABs
        if (fabCreatePoll != null) {
            fabCreatePoll.setVisibility(View.GONE);
        }
        if (buttonCreateSurvey != null) {
            buttonCreateSurvey.setVisibility(View.GONE);
        }
        
        // Show media FABs
        if (fabMenuMedia != null) {
            fabMenuMedia.setVisibility(View.VISIBLE);
        }
        
        // The feed is cleared and fetched again on every visit. loadMediaFeed's generation counter
        // drops any answer from an earlier visit that is still in flight.
        loadMediaFeed();
    }
    
    /**
     * Called from showMedia after its getView() check, so the getView() lookup below finds the
     * current view. Each sub-button first calls toggleFabMenu, which hides the menu when it was
     * open, and then starts its picker or dialog.
     */
    private void setupMediaFabListeners() {
        // Main FAB toggle
        if (fabMainMedia != null) {
            fabMainMedia.setOnClickListener(v -> {
                toggleFabMenu();
            });
        }
        
        // Create Folder
        FloatingActionButton fabCreateFolder = getView().findViewById(R.id.fabCreateFolder);
        if (fabCreateFolder != null) {
            fabCreateFolder.setOnClickListener(v -> {
                toggleFabMenu();
                showCreateFolderDialog();
            });
        }
        
        // Upload Photo
        if (fabUploadPhoto != null) {
            fabUploadPhoto.setOnClickListener(v -> {
                toggleFabMenu();
                openImagePicker();
            });
        }
        
        // Upload Video
        if (fabUploadVideo != null) {
            fabUploadVideo.setOnClickListener(v -> {
                toggleFabMenu();
                openVideoPicker();
            });
        }
        
        // Upload File
        if (fabUploadFile != null) {
            fabUploadFile.setOnClickListener(v -> {
                toggleFabMenu();
                openFilePicker();
            });
        }
    }
    
    private void loadMediaFeed() {
        if (board == null) return;
        
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) return;
        
        // The list is emptied before the requests start, and each answer appends to it. A stale
        // call appending after this clear would mix two feeds, which the generation check
        // prevents. For example, suppose a reload with generation 3 starts after a rename while a
        // visit's reload with generation 2 is still waiting. When generation 2's folders arrive, 2
        // != 3, so they are dropped.
        mediaFeedList.clear();
        final int generation = ++mediaLoadGeneration;
        
        // Load folders first
        Observable<ApiResponse<List<BoardFolder>>> foldersCall = apiService.getBoardFolders(board.getId(), null);
        
        // Load media files
        Call<ApiResponse<List<BoardMedia>>> mediaCall = apiService.getBoardMedia("Bearer " + token, board.getGroupId(), 50);
        
        // Execute folder call first
        foldersCall.subscribeOn(Schedulers.io())
                   .observeOn(AndroidSchedulers.mainThread())
                   .subscribe(foldersResponse -> {
            if (generation != mediaLoadGeneration) return;
            // A folder answer that reports failure still leads on to the media call below; only
            // the folder entries are missing then.
            if (foldersResponse.isSuccess() && foldersResponse.getData() != null) {
                // Add folders to feed
                for (BoardFolder folder : foldersResponse.getData()) {
                    mediaFeedList.add(new MediaFeedItem(folder));
                }
            }
            
            // Now execute media call
            mediaCall.enqueue(new Callback<ApiResponse<List<BoardMedia>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<BoardMedia>>> call, Response<ApiResponse<List<BoardMedia>>> response) {
                    // Checked again because the media answer can arrive after yet another reload
                    // has started.
                    if (generation != mediaLoadGeneration) return;
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        List<BoardMedia> mediaList = response.body().getData();
                        if (mediaList != null) {
                            // Add media files to feed
                            for (BoardMedia media : mediaList) {
                                mediaFeedList.add(new MediaFeedItem(media));
                            }
                        }
                    }
                    
                    // Update adapter
                    if (mediaFeedAdapter != null) {
                        mediaFeedAdapter.notifyDataSetChanged();
                    }
                    
                    // Update text
                    if (textFilesCount != null) {
                        // Files and folders are counted over the whole list with isFolder. For
                        // example, 3 folders followed by 5 media entries give "5 files, 3
                        // folders".
                        int fileCount = 0;
                        int folderCount = 0;
                        for (MediaFeedItem item : mediaFeedList) {
                            if (item.isFolder()) {
                                folderCount++;
                            } else {
                                fileCount++;
                            }
                        }
                        // Display breakdown of files and folders
                        textFilesCount.setText(String.format("%d files, %d folders", fileCount, folderCount));
                    }
                }
                
                @Override
                public void onFailure(Call<ApiResponse<List<BoardMedia>>> call, Throwable t) {
                    Toast.makeText(requireContext(), "Network error loading media", Toast.LENGTH_SHORT).show();
                    // The list then holds only this load's folders, and the notify lets the grid
                    // show them.
                    if (mediaFeedAdapter != null) {
                        mediaFeedAdapter.notifyDataSetChanged();
                    }
                }
            });
        }, throwable -> {
            // When the folder request errors, the toast is shown first and the media request is
            // still queued, so files can appear without folders.
            Toast.makeText(requireContext(), "Error loading folders: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
            // Still try to load media even if folders fail
            mediaCall.enqueue(new Callback<ApiResponse<List<BoardMedia>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<BoardMedia>>> call, Response<ApiResponse<List<BoardMedia>>> response) {
                    if (generation != mediaLoadGeneration) return;
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        List<BoardMedia> mediaList = response.body().getData();
                        if (mediaList != null) {
                            for (BoardMedia media : mediaList) {
                                mediaFeedList.add(new MediaFeedItem(media));
                            }
                        }
                    }
                    
                    if (mediaFeedAdapter != null) {
                        mediaFeedAdapter.notifyDataSetChanged();
                    }
                    
                    if (textFilesCount != null) {
                        // No folders were added on this path, so every entry counts as a file; for
                        // example 7 media entries give "7 files".
                        textFilesCount.setText(String.format("%d files", mediaFeedList.size()));
                    }
                }
                
                @Override
                public void onFailure(Call<ApiResponse<List<BoardMedia>>> call, Throwable t) {
                    Toast.makeText(requireContext(), "Network error loading media", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
    
    private void toggleFabMenu() {
        if (isFabMenuOpen) {
            closeFabMenu();
        } else {
            openFabMenu();
        }
    }
    
    private void openFabMenu() {
        // Show all sub-FABs
        FloatingActionButton fabCreateFolder = getView().findViewById(R.id.fabCreateFolder);
        if (fabCreateFolder != null) fabCreateFolder.setVisibility(View.VISIBLE);
        if (fabUploadPhoto != null) fabUploadPhoto.setVisibility(View.VISIBLE);
        if (fabUploadVideo != null) fabUploadVideo.setVisibility(View.VISIBLE);
        if (fabUploadFile != null) fabUploadFile.setVisibility(View.VISIBLE);
        
        isFabMenuOpen = true;
    }
    
    private void closeFabMenu() {
        // Hide all sub-FABs
        FloatingActionButton fabCreateFolder = getView().findViewById(R.id.fabCreateFolder);
        if (fabCreateFolder != null) fabCreateFolder.setVisibility(View.GONE);
        if (fabUploadPhoto != null) fabUploadPhoto.setVisibility(View.GONE);
        if (fabUploadVideo != null) fabUploadVideo.setVisibility(View.GONE);
        if (fabUploadFile != null) fabUploadFile.setVisibility(View.GONE);
        
        isFabMenuOpen = false;
    }
    
    private void openImagePicker() {
        // ACTION_GET_CONTENT with an image MIME filter lets the user pick any image content. The
        // chosen URI comes back to onActivityResult with REQUEST_IMAGE_PICK and is uploaded from
        // there.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select Image"), REQUEST_IMAGE_PICK);
    }
    
    private void openVideoPicker() {
        // Same flow as the image picker, limited to video content and tagged with
        // REQUEST_VIDEO_PICK.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_VIDEO_PICK);
    }
    
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_FILE_PICK);
    }
    
    /**
     * Images open in ImageGalleryActivity over the feed's images, other files in their viewer,
     * folders through openFolder.
     */
    private void handleMediaClick(MediaFeedItem item) {
        // The gallery gets only the image entries, in feed order, plus the tapped entry's index
        // within that sublist. For example, for a feed [folder, image A, video, image B], tapping
        // B sends [A, B] and position 1.
        if (item.isImage()) {
            ArrayList<MediaFeedItem> images = new ArrayList<>();
            for (MediaFeedItem feedItem : mediaFeedList) {
                if (feedItem.isImage()) images.add(feedItem);
            }
            Intent intent = new Intent(requireContext(), com.telnelor.activities.ImageGalleryActivity.class);
            intent.putParcelableArrayListExtra("imageList", images);
            intent.putExtra("position", images.indexOf(item));
            intent.putExtra("folderName", board != null ? board.getName() : null);
            startActivity(intent);
        } else if (!item.isFolder()) {
            // Non-image files open through MediaUtils with their path, title and uploader label.
            // Folders fall through to openFolder.
            com.telnelor.utils.MediaUtils.openMediaFile(requireContext(), item.getFilePath(), item.getDisplayTitle(), item.getDisplayUser());
        } else {
            openFolder(item);
        }
    }
    
    private void handleMediaLongClick(MediaFeedItem item) {
        // Show dialog with options
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireContext());
        String[] options;
        
        // Option positions map to the switch cases below by index, so adding, removing or
        // reordering an entry in either array needs the matching switch changed too. Folders get
        // three options and files four.
        if (item.isFolder()) {
            options = new String[]{"Open", "Rename", "Delete"};
        } else {
            options = new String[]{"Download", "Move to Folder", "Rename", "Delete"};
        }
        
        builder.setTitle(item.getDisplayTitle())
               .setItems(options, (dialog, which) -> {
                    if (item.isFolder()) {
                        switch (which) {
                            case 0: // Open
                                openFolder(item);
                                break;
                            case 1: // Rename
                                renameItem(item);
                                break;
                            case 2: // Delete
                                deleteItem(item);
                                break;
                        }
                    } else {
                        switch (which) {
                            case 0: // Download
                                downloadFile(item);
                                break;
                            case 1: // Move to Folder
                                showMoveToFolderDialog(item);
                                break;
                            case 2: // Rename
                                renameItem(item);
                                break;
                            case 3: // Delete
                                deleteItem(item);
                                break;
                        }
                    }
               })
               .show();
    }
    
    private void downloadFile(MediaFeedItem item) {
        // Download file functionality
        if (item.getFilePath() != null && !item.getFilePath().isEmpty()) {
            // filePath is used directly as the download URI, and DownloadManager.Request accepts
            // only http and https URIs, so it must be an absolute web address. The file is saved
            // in the public Downloads folder under its display title, and a system notification is
            // shown during the download and when it completes.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.getFilePath()));
            request.setTitle("Downloading " + item.getDisplayTitle());
            request.setDescription("Downloading file from board");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, item.getDisplayTitle());
            
            DownloadManager downloadManager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
            
            Toast.makeText(requireContext(), "Download started: " + item.getDisplayTitle(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireContext(), "File path not available", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void renameItem(MediaFeedItem item) {
        // Show rename dialog
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireContext());
        // The field starts with the current title fully selected, so typing replaces it.
        EditText editText = new EditText(requireContext());
        editText.setText(item.getDisplayTitle());
        editText.selectAll();
        
        builder.setTitle(item.isFolder() ? "Rename Folder" : "Rename File")
               .setView(editText)
               .setPositiveButton("Rename", (dialog, which) -> {
                   String newName = editText.getText().toString().trim();
                   // A rename is requested only when the trimmed text is non-empty and differs
                   // from the current title. For example, typing "  Photos " for a folder titled
                   // "Photos" does nothing.
                   if (!newName.isEmpty() && !newName.equals(item.getDisplayTitle())) {
                       // Call API to rename
                       performRename(item, newName);
                   }
               })
               .setNegativeButton("Cancel", null)
               .show();
    }
    
    private void performRename(MediaFeedItem item, String newName) {
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) return;
        
        // Folders are renamed through updateFolder with only folder_name in the body, and on
        // success the whole feed reloads instead of patching the one entry. For files no request
        // is sent; only the toast below appears.
        if (item.isFolder()) {
            // Create update request for folder
            Map<String, Object> request = new HashMap<>();
            request.put("folder_name", newName);
            
            Observable<ApiResponse<Map<String, Object>>> updateCall = apiService.updateFolder(item.getId(), request);
            updateCall.subscribeOn(Schedulers.io())
                     .observeOn(AndroidSchedulers.mainThread())
                     .subscribe(response -> {
                         if (response.isSuccess()) {
                             Toast.makeText(requireContext(), "Folder renamed to: " + newName, Toast.LENGTH_SHORT).show();
                             // Reload media feed
                             loadMediaFeed();
                         } else {
                             String error = response.getMessage() != null ? response.getMessage() : "Failed to rename folder";
                             Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
                         }
                     }, throwable -> {
                         Toast.makeText(requireContext(), "Error renaming folder: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                     });
        } else {
            // Renaming media files is not supported
            Toast.makeText(requireContext(), "File renaming is not yet implemented in the API", Toast.LENGTH_LONG).show();
        }
    }
    
    private void deleteItem(MediaFeedItem item) {
        // Show confirmation dialog
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Delete " + (item.isFolder() ? "Folder" : "File"))
               .setMessage("Are you sure you want to delete " + item.getDisplayTitle() + "?")
               .setPositiveButton("Delete", (dialog, which) -> {
                   performDelete(item);
               })
               .setNegativeButton("Cancel", null)
               .show();
    }
    
    private void performDelete(MediaFeedItem item) {
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) return;
        
        // Folders go through the RxJava deleteFolder call, and files through the Retrofit
        // deleteBoardMedia call with the Bearer token. In both cases the feed reloads only after
        // the server reports success.
        if (item.isFolder()) {
            // Delete folder
            Toast.makeText(requireContext(), "Deleting folder: " + item.getDisplayTitle(), Toast.LENGTH_SHORT).show();
            Observable<ApiResponse<Map<String, Object>>> deleteCall = apiService.deleteFolder(item.getId());
            deleteCall.subscribeOn(Schedulers.io())
                     .observeOn(AndroidSchedulers.mainThread())
                     .subscribe(response -> {
                         if (response.isSuccess()) {
                             Toast.makeText(requireContext(), "Folder deleted", Toast.LENGTH_SHORT).show();
                             // Reload media feed
                             loadMediaFeed();
                         } else {
                             String error = response.getMessage() != null ? response.getMessage() : "Failed to delete folder";
                             Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
                         }
                     }, throwable -> {
                         Toast.makeText(requireContext(), "Error deleting folder: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                     });
        } else {
            // Delete file
            Call<ApiResponse<Map<String, Object>>> call = apiService.deleteBoardMedia("Bearer " + token, item.getId());
            call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                @Override
                public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        Toast.makeText(requireContext(), "File deleted", Toast.LENGTH_SHORT).show();
                        loadMediaFeed();
                    } else {
                        Toast.makeText(requireContext(), "Failed to delete file", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                    Toast.makeText(requireContext(), "Error deleting file", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    
    private void showCreateFolderDialog() {
        // Create a dialog to enter folder name
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireContext());
        EditText input = new EditText(requireContext());
        input.setHint("Folder name");
        
        builder.setTitle("Create New Folder")
               .setView(input)
               .setPositiveButton("Create", (dialog, which) -> {
                   String folderName = input.getText().toString().trim();
                   // Names that are empty after trimming are dropped without a message.
                   if (!folderName.isEmpty()) {
                       createFolder(folderName);
                   }
               })
               .setNegativeButton("Cancel", null)
               .show();
    }
    
    private void createFolder(String folderName) {
        if (board == null) return;
        
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) return;
        
        // Create Map for folder creation request
        Map<String, Object> request = new HashMap<>();
        // board_id is filled from getGroupId(). Every field except the name is fixed, so all
        // folders created here get the same colour and an empty description.
        request.put("board_id", board.getGroupId());
        request.put("folder_name", folderName);
        request.put("parent_folder_id", null); // null for root folder
        request.put("description", "");
        request.put("folder_color", "#2196F3"); // default blue
        
        Toast.makeText(requireContext(), "Creating folder: " + folderName, Toast.LENGTH_SHORT).show();
        
        // A success reloads the whole feed, whose folder request then includes the new folder.
        Observable<ApiResponse<Map<String, Object>>> createCall = apiService.createFolder(request);
        createCall.subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(response -> {
                      if (response.isSuccess()) {
                          Toast.makeText(requireContext(), "Folder created: " + folderName, Toast.LENGTH_SHORT).show();
                          // Reload media feed to show the new folder
                          loadMediaFeed();
                      } else {
                          String error = response.getMessage() != null ? response.getMessage() : "Failed to create folder";
                          Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show();
                      }
                  }, throwable -> {
                      Toast.makeText(requireContext(), "Error creating folder: " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                  });
    }
    
    private void showMoveToFolderDialog(MediaFeedItem item) {
        // Get list of folders
        List<MediaFeedItem> folders = new ArrayList<>();
        for (MediaFeedItem feedItem : mediaFeedList) {
            if (feedItem.isFolder()) {
                folders.add(feedItem);
            }
        }
        
        // With no folder at all the dialog is skipped, so the root choice is offered only when at
        // least one folder exists.
        if (folders.isEmpty()) {
            Toast.makeText(requireContext(), "No folders available. Create a folder first.", Toast.LENGTH_LONG).show();
            return;
        }
        
        // Create list of folder names (including root option)
        String[] folderNames = new String[folders.size() + 1];
        folderNames[0] = "Root (No Folder)";
        for (int i = 0; i < folders.size(); i++) {
            folderNames[i + 1] = folders.get(i).getDisplayTitle();
        }
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Move " + item.getDisplayTitle() + " to folder")
               .setItems(folderNames, (dialog, which) -> {
                   if (which == 0) {
                       // Move to root
                       moveFileToFolder(item, null);
                   } else {
                       // Move to selected folder
                       MediaFeedItem selectedFolder = folders.get(which - 1);
                       moveFileToFolder(item, selectedFolder);
                   }
               })
               .show();
    }
    
    private void moveFileToFolder(MediaFeedItem item, MediaFeedItem targetFolder) {
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) return;
        
        Map<String, Object> request = new HashMap<>();
        // A null folder_id stands for the root, matching the dialog's first entry.
        request.put("folder_id", targetFolder != null ? targetFolder.getId() : null);
        
        Call<ApiResponse<Map<String, Object>>> call = apiService.moveBoardMedia("Bearer " + token, item.getId(), request);
        call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                // On success the whole feed reloads so the file shows in its new place; the label
                // names the target folder or "Root".
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    String folderName = targetFolder != null ? targetFolder.getDisplayTitle() : "Root";
                    Toast.makeText(requireContext(), "Moved to: " + folderName, Toast.LENGTH_SHORT).show();
                    loadMediaFeed();
                } else {
                    Toast.makeText(requireContext(), "Failed to move file", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                Toast.makeText(requireContext(), "Error moving file", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /** Shows the folder in MediaFragment, in the main container; Back returns to the board. */
    private void openFolder(MediaFeedItem folder) {
        // board is not null-checked here. Folder entries exist only after loadMediaFeed has run,
        // and that method returns early without a board.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer,
                        MediaFragment.newInstance(board.getGroupId(), board.getGroupName(), folder.getId(), folder.getFolderName()))
                .addToBackStack(null)
                .commit();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == -1 && data != null) { // -1 is Activity.RESULT_OK
            // Any request code with a successful result and a URI goes on to uploadFile, which
            // maps the three picker codes to a media-type label.
            Uri fileUri = data.getData();
            if (fileUri != null) {
                uploadFile(fileUri, requestCode);
            }
        }
    }
    
    private void uploadFile(Uri fileUri, int requestCode) {
        if (board == null) return;
        
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) return;
        
        // Determine media type based on request code
        String mediaType = "";
        // An unknown request code leaves the label empty. The label appears only in toasts, so the
        // upload itself is unaffected.
        switch (requestCode) {
            case REQUEST_IMAGE_PICK:
                mediaType = "image";
                break;
            case REQUEST_VIDEO_PICK:
                mediaType = "video";
                break;
            case REQUEST_FILE_PICK:
                mediaType = "file";
                break;
        }
        
        // Show progress bar
        if (uploadProgressBar != null) {
            // The bar is made determinate and reset to 0 before any bytes are read, so a previous
            // upload's value is not shown.
            uploadProgressBar.setVisibility(View.VISIBLE);
            uploadProgressBar.setProgress(0);
            uploadProgressBar.setIndeterminate(false);
        }
        
        Toast.makeText(requireContext(), "Preparing " + mediaType + " for upload...", Toast.LENGTH_SHORT).show();
        
        try {
            // Get the actual group ID from the board, not the board ID
            okhttp3.RequestBody groupId = okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), String.valueOf(board.getGroupId()));
            
            // Get file name and type
            String fileName = getFileName(fileUri);
            // The resolver's MIME type goes on the file part. When the resolver has none,
            // application/octet-stream is sent.
            String mimeType = requireContext().getContentResolver().getType(fileUri);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            
            // Get InputStream and create custom request body with progress
            byte[] fileBytes;
            // The whole file is read into memory before the request is built, so its full size is
            // known to the progress body. try-with-resources closes the stream even when reading
            // fails, and any failure lands in the catch below.
            try (InputStream inputStream = requireContext().getContentResolver().openInputStream(fileUri)) {
                fileBytes = getBytes(inputStream);
            }
            
            // Create progress request body
            ProgressRequestBody progressBody = new ProgressRequestBody(
                okhttp3.MediaType.parse(mimeType),
                fileBytes,
                new ProgressRequestBody.ProgressListener() {
                    @Override
                    public void onProgress(long bytesWritten, long totalBytes) {
                        // Update progress on UI thread
                        requireActivity().runOnUiThread(() -> {
                            if (uploadProgressBar != null && totalBytes > 0) {
                                // The percentage is computed in long arithmetic before the cast,
                                // so large files do not overflow. For example, 512,000 of
                                // 2,048,000 bytes gives 51,200,000 / 2,048,000 = 25. A totalBytes
                                // of 0 skips the update instead of dividing by zero.
                                int progress = (int) ((bytesWritten * 100) / totalBytes);
                                uploadProgressBar.setProgress(progress);
                                
                                // Reaching 100 only means the body has been written. The server's
                                // answer arrives later in onResponse, hence the processing toast.
                                if (progress >= 100) {
                                    Toast.makeText(requireContext(), "Processing upload...", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            );
            
            // Create multipart body
            okhttp3.MultipartBody.Part filePart = okhttp3.MultipartBody.Part.createFormData(
                "media_file", fileName, progressBody
            );
            
            Toast.makeText(requireContext(), "Uploading " + mediaType + "...", Toast.LENGTH_SHORT).show();
            
            Call<ApiResponse<Map<String, Object>>> call = apiService.uploadBoardMedia("Bearer " + token, groupId, filePart);
            
            call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                @Override
                public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                    // Hide progress bar
                    if (uploadProgressBar != null) {
                        // Both callbacks hide the bar. Only a reported success reloads the feed,
                        // and a failure shows the server's message when the body has one.
                        uploadProgressBar.setVisibility(View.GONE);
                    }
                    
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        Toast.makeText(requireContext(), "Upload successful!", Toast.LENGTH_SHORT).show();
                        loadMediaFeed(); // Refresh the media feed
                    } else {
                        String errorMsg = "Upload failed";
                        if (response.body() != null && response.body().getMessage() != null) {
                            errorMsg = response.body().getMessage();
                        }
                        Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
                
                @Override
                public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                    // Hide progress bar
                    if (uploadProgressBar != null) {
                        uploadProgressBar.setVisibility(View.GONE);
                    }
                    
                    Toast.makeText(requireContext(), "Upload failed: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            
        } catch (Exception e) {
            // Hide progress bar on error
            if (uploadProgressBar != null) {
                // Anything thrown while reading the URI or building the parts ends here before a
                // request is queued, so the bar is hidden and no upload runs.
                uploadProgressBar.setVisibility(View.GONE);
            }
            
            Toast.makeText(requireContext(), "Error preparing file: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    private String getFileName(android.net.Uri uri) {
        String result = "unknown";
        if (uri.getScheme().equals("content")) {
            android.database.Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        result = cursor.getString(nameIndex);
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is released even when reading the name
                // throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            result = new File(uri.getPath()).getName();
        }
        return result;
    }
    
    private byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        // Copies in 1 KB chunks until read returns -1. Writing only len bytes keeps a short last
        // chunk correct; for example a 2,500-byte stream is copied as 1,024 + 1,024 + 452.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
    
    /**
     * Shows the polls section. The adapter, FAB and survey button are set up only on the first
     * call for each view, keyed on recyclerViewPolls being null. canManagePolls and
     * canCreateSurveys are therefore read once per view. Polls are reloaded on every call.
     */
    private void showPolls() {
        View view = getView();
        if (view == null) {
            Log.e(TAG, "showPolls: View is null, cannot show polls section");
            return;
        }
        
        // Hide media section and chat section
        LinearLayout layoutChatSection = view.findViewById(R.id.layoutChatSection);
        LinearLayout layoutMediaSection = view.findViewById(R.id.layoutMediaSection);
        LinearLayout layoutPollsSection = view.findViewById(R.id.layoutPollsSection);
        
        if (layoutChatSection != null) {
            layoutChatSection.setVisibility(View.GONE);
        }
        if (layoutMediaSection != null) {
            layoutMediaSection.setVisibility(View.GONE);
        }
        if (layoutPollsSection != null) {
            layoutPollsSection.setVisibility(View.VISIBLE);
        }
        
        // Hide media FAB menu
        LinearLayout fabMenuMedia = view.findViewById(R.id.fabMenuMedia);
        // Looked up locally, as in showMessages, because the fabMenuMedia field is set only by
        // showMedia.
        if (fabMenuMedia != null) {
            fabMenuMedia.setVisibility(View.GONE);
        }
        
        // Setup poll components if needed
        if (recyclerViewPolls == null) {
            recyclerViewPolls = view.findViewById(R.id.recyclerViewPolls);
            fabCreatePoll = view.findViewById(R.id.fabCreatePoll);
            buttonCreateSurvey = view.findViewById(R.id.buttonCreateSurvey);
            
            if (pollsAdapter == null) {
                // The adapter is built over pollsList, which loadPolls refills in place. Tapping a
                // poll only shows its title; votes go to votePoll and results to showPollResults.
                pollsAdapter = new PollsAdapter(requireContext(), pollsList);
                pollsAdapter.setOnPollClickListener(new PollsAdapter.OnPollClickListener() {
                    @Override
                    public void onPollClick(Poll poll) {
                        Toast.makeText(requireContext(), "Poll: " + poll.getTitle(), Toast.LENGTH_SHORT).show();
                    }
                    
                    @Override
                    public void onVoteClick(Poll poll, int optionIndex) {
                        votePoll(poll, optionIndex);
                    }
                    
                    @Override
                    public void onResultsClick(Poll poll) {
                        showPollResults(poll);
                    }
                });
                
                if (recyclerViewPolls != null) {
                    recyclerViewPolls.setLayoutManager(new LinearLayoutManager(requireContext()));
                    recyclerViewPolls.setAdapter(pollsAdapter);
                }
            }
            
            // Setup create poll FAB
            if (fabCreatePoll != null) {
                // Check if user can create polls
                boolean canCreatePolls = board != null && board.canManagePolls();
                
                // The FAB stays enabled in both branches, so every tap reaches one of these
                // listeners. Only the alpha and the listener differ.
                if (canCreatePolls) {
                    fabCreatePoll.setOnClickListener(v -> showCreatePollDialog());
                    fabCreatePoll.setEnabled(true);
                    fabCreatePoll.setAlpha(1.0f);
                } else {
                    fabCreatePoll.setOnClickListener(v -> {
                        // Shown to users without poll-management rights; the button is also dimmed.
                        Toast.makeText(requireContext(), "Only moderators and admins can create polls", 
                                     Toast.LENGTH_SHORT).show();
                    });
                    fabCreatePoll.setEnabled(true);
                    fabCreatePoll.setAlpha(0.5f);
                }
                
                fabCreatePoll.setVisibility(View.VISIBLE);
            }
            
            // Setup create survey button
            if (buttonCreateSurvey != null) {
                // Check if user can create surveys
                boolean canCreateSurveys = board != null && board.canCreateSurveys();
                
                // Unlike the poll FAB, the survey button is disabled for users without rights, so
                // taps on it do not reach its toast listener. It stays visible at half opacity.
                if (canCreateSurveys) {
                    buttonCreateSurvey.setOnClickListener(v -> showCreateSurveyActivity());
                    buttonCreateSurvey.setEnabled(true);
                    buttonCreateSurvey.setAlpha(1.0f);
                } else {
                    buttonCreateSurvey.setOnClickListener(v -> {
                        Toast.makeText(requireContext(), "Only moderators and admins can create surveys", 
                                     Toast.LENGTH_SHORT).show();
                    });
                    buttonCreateSurvey.setEnabled(false);
                    buttonCreateSurvey.setAlpha(0.5f);
                }
                
                buttonCreateSurvey.setVisibility(View.VISIBLE);
            }
        }
        
        // Show polls list
        if (recyclerViewPolls != null) {
            recyclerViewPolls.setVisibility(View.VISIBLE);
        }
        
        // Load polls from API
        loadPolls();
    }
    
    private void loadBoardMessages() {
        Log.d("BoardEnhanced", "loadBoardMessages called with filter: " + currentVideoFilter);
        
        // The timer and onResume check the board before calling, so this toast comes from direct
        // calls such as onViewCreated, showMessages or the filter buttons.
        if (board == null) {
            Log.e("BoardEnhanced", "Board is null! Cannot load messages");
            Toast.makeText(requireContext(), "Board not available - board is null", Toast.LENGTH_LONG).show();
            return;
        }
        
        Log.d("BoardEnhanced", "Board found: " + board.getName() + " (Group ID: " + board.getGroupId() + ")");
        
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) {
            Log.e("BoardEnhanced", "Token is null!");
            Toast.makeText(requireContext(), "Authentication token missing", Toast.LENGTH_LONG).show();
            return;
        }
        
        // Check current filter and call appropriate API
        if ("new".equals(currentVideoFilter) || "rated".equals(currentVideoFilter)) {
            // Use video messages API with filter
            Log.d("BoardEnhanced", "Making API call to load video messages with filter: " + currentVideoFilter);
            Call<VideoMessagesResponse> call = apiService.getVideoMessages("Bearer " + token, board.getGroupId(), currentVideoFilter, 50);
            
            call.enqueue(new Callback<VideoMessagesResponse>() {
                @Override
                public void onResponse(Call<VideoMessagesResponse> call, Response<VideoMessagesResponse> response) {
                    Log.d("BoardEnhanced", "Video API Response received - Success: " + response.isSuccessful() + ", Code: " + response.code());
                    // isAdded is checked before anything that needs requireContext, since an
                    // answer can arrive after the user has left the board.
                    if (!isAdded()) return;
                    
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        List<BoardMessage> messages = response.body().getData();
                        int videoCount = response.body().getVideoCount();
                        Log.d("BoardEnhanced", "Video messages received: " + (messages != null ? messages.size() : "null") + ", total videos: " + videoCount);
                        
                        if (messages != null) {
                            // updateMessages receives the complete list from this answer. The
                            // count label uses the server's total, which may differ from
                            // messages.size().
                            messagesAdapter.updateMessages(messages);
                            updateVideoCount(videoCount);
                            
                            // Log filter result
                            String filterResult = "Loaded " + messages.size() + " video messages (filter: " + currentVideoFilter + ")";
                            Log.d("BoardEnhanced", "Filter Result: " + filterResult);
                            
                            // Force a visual update
                            if (recyclerViewMessages != null) {
                                // getAdapter() here returns messagesAdapter from setupAdapters, so
                                // this notify repeats the refresh for the same adapter.
                                recyclerViewMessages.getAdapter().notifyDataSetChanged();
                            }
                        }
                    } else {
                        Log.e("BoardEnhanced", "Video API Error - Code: " + response.code() + ", Body: " + (response.body() != null ? response.body().getMessage() : "null"));
                        Toast.makeText(requireContext(), "Failed to load video messages", Toast.LENGTH_LONG).show();
                    }
                }
                
                @Override
                public void onFailure(Call<VideoMessagesResponse> call, Throwable t) {
                    Log.e("BoardEnhanced", "Video API Call failed: " + t.getMessage(), t);
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Use regular messages API for all messages
            Log.d("BoardEnhanced", "Making API call to load board messages for group " + board.getGroupId());
            Call<ApiResponse<List<BoardMessage>>> call = apiService.getBoardMessages("Bearer " + token, board.getGroupId(), 50);
            
            call.enqueue(new Callback<ApiResponse<List<BoardMessage>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<BoardMessage>>> call, Response<ApiResponse<List<BoardMessage>>> response) {
                    Log.d("BoardEnhanced", "API Response received - Success: " + response.isSuccessful() + ", Code: " + response.code());
                    if (!isAdded()) return;
                    
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        List<BoardMessage> messages = response.body().getData();
                        Log.d("BoardEnhanced", "Messages received: " + (messages != null ? messages.size() : "null"));
                        
                        if (messages != null) {
                            messagesAdapter.updateMessages(messages);
                            
                            // Update video count for regular messages too
                            int videoCount = countVideosInMessages(messages);
                            updateVideoCount(videoCount);
                            Log.d("BoardEnhanced", "Video count updated to: " + videoCount);
                        }
                    } else {
                        Log.e("BoardEnhanced", "API Error - Code: " + response.code() + ", Body: " + (response.body() != null ? response.body().getMessage() : "null"));
                        Toast.makeText(requireContext(), "Failed to load messages - Server error", Toast.LENGTH_LONG).show();
                    }
                }
                
                @Override
                public void onFailure(Call<ApiResponse<List<BoardMessage>>> call, Throwable t) {
                    Log.e("BoardEnhanced", "API Call failed: " + t.getMessage(), t);
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    
    private void updateVideoCount(int totalVideos) {
        if (textVideoCount != null) {
            // Only exactly 1 uses the singular: 0 gives "0 videos", 1 gives "1 video" and 2 gives
            // "2 videos".
            String countText = totalVideos + (totalVideos == 1 ? " video" : " videos");
            textVideoCount.setText(countText);
        }
    }
    
    private int countVideosInMessages(List<BoardMessage> messages) {
        // A null list counts as 0, and messages with null text are skipped.
        if (messages == null) return 0;
        
        int count = 0;
        for (BoardMessage message : messages) {
            if (message.getMessage() != null && isVideoUrl(message.getMessage())) {
                count++;
            }
        }
        return count;
    }
    
    private void openLikedVideosPage() {
        if (board == null) {
            Toast.makeText(requireContext(), "Board not available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Navigate to liked videos activity
        try {
            // The extras are group_id and the board's display name under group_name. A failure to
            // start the activity is caught and reported as a toast.
            android.content.Intent intent = new android.content.Intent(requireContext(), com.telnelor.activities.LikedVideosActivity.class);
            intent.putExtra("group_id", board.getGroupId());
            intent.putExtra("group_name", board.getName());
            startActivity(intent);
        } catch (Exception e) {
            Log.e("BoardEnhanced", "Error opening liked videos page: " + e.getMessage(), e);
            Toast.makeText(requireContext(), "Error opening liked videos page", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void sendMessage() {
        // Input that is only whitespace is rejected after trimming, and the trimmed text is what
        // gets sent.
        String messageText = editTextMessage.getText().toString().trim();
        if (messageText.isEmpty()) {
            Toast.makeText(requireContext(), "Please enter a message", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (board == null) {
            Toast.makeText(requireContext(), "Board not available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Disable send button while sending
        buttonSendMessage.setEnabled(false);
        
        // Call the API to send message
        Map<String, Object> messageRequest = new HashMap<>();
        messageRequest.put("group_id", board.getGroupId());
        messageRequest.put("message", messageText);
        // message_type is fixed to text here. GIFs go through sendGifMessageWithUrl with their own
        // type and URL fields.
        messageRequest.put("message_type", "text");
        
        Call<ApiResponse<Map<String, Object>>> call = apiService.sendBoardMessage("Bearer " + token, messageRequest);
        call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                // Re-enable send button
                buttonSendMessage.setEnabled(true);
                
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Clear input
                    editTextMessage.setText("");
                    
                    // Show a toast to indicate success
                    Toast.makeText(requireContext(), "Message sent", Toast.LENGTH_SHORT).show();
                    
                    // Refresh messages after a delay, unless the board has been left by then
                    new android.os.Handler().postDelayed(() -> {
                        if (isAdded()) {
                            loadBoardMessages();
                        }
                    }, 500);
                } else {
                    String errorMsg = "Failed to send message";
                    if (response.body() != null && response.body().getMessage() != null) {
                        errorMsg = response.body().getMessage();
                    }
                    Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                // Re-enable send button
                buttonSendMessage.setEnabled(true);
                
                Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void loadPolls() {
        if (board == null) return;
        
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) return;
        
        Call<ApiResponse<List<Poll>>> call = apiService.getGroupPolls("Bearer " + token, board.getGroupId());
        call.enqueue(new Callback<ApiResponse<List<Poll>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Poll>>> call, Response<ApiResponse<List<Poll>>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<Poll> polls = response.body().getData();
                    if (polls != null) {
                        // pollsList changes only when the answer carries a non-null list. A failed
                        // answer or a null list leaves the previous polls on screen, while an
                        // empty list clears them.
                        pollsList.clear();
                        pollsList.addAll(polls);
                        
                        if (pollsAdapter != null) {
                            pollsAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    Toast.makeText(requireContext(), "Failed to load polls", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<Poll>>> call, Throwable t) {
                Toast.makeText(requireContext(), "Network error loading polls", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void showCreatePollDialog() {
        // A new dialog is created on each call and stored in createPollDialog, so the image result
        // from pollImagePickerLauncher reaches the latest one.
        createPollDialog = new CreatePollDialog(requireContext());
        
        // Set up the image picker
        createPollDialog.setImagePickerLauncher(pollImagePickerLauncher);
        
        // Set listener for when poll is created with enhanced options
        createPollDialog.setOnPollCreatedListener((title, description, pollType, options, anonymous, alwaysVisible, sendNotification, imageUri) -> {
            // The eight values from the dialog are passed straight through to
            // createPollWithEnhancedOptions.
            createPollWithEnhancedOptions(title, description, pollType, options, anonymous, alwaysVisible, sendNotification, imageUri);
        });
        
        // Show the dialog
        createPollDialog.show();
    }
    
    private void showCreateSurveyActivity() {
        if (board == null) {
            Toast.makeText(requireContext(), "Group information not available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Navigate to the survey creation activity
        Intent intent = new Intent(requireContext(), com.telnelor.activities.CreateSurveyActivity.class);
        // The survey screen gets the group id and the group name, not the board's display name.
        intent.putExtra("group_id", board.getGroupId());
        intent.putExtra("group_name", board.getGroupName());
        startActivity(intent);
    }
    
    private void createPollWithEnhancedOptions(String title, String description, String pollType, List<String> options, 
                                             boolean anonymous, boolean alwaysVisible, boolean sendNotification, Uri imageUri) {
        if (board == null) return;
        
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) return;
        
        Map<String, Object> pollData = new HashMap<>();
        pollData.put("group_id", board.getGroupId());
        pollData.put("title", title);
        pollData.put("description", description);
        pollData.put("poll_type", pollType);
        // anonymous and send_notification keep the dialog's values, and alwaysVisible is sent
        // under show_results.
        pollData.put("anonymous", anonymous);
        pollData.put("show_results", alwaysVisible);
        pollData.put("send_notification", sendNotification);
        
        // Add scale configuration for scale polls
        if ("scale".equals(pollType)) {
            // Scale polls get a fixed range of 1 to 10. Other poll types send only the options
            // list from the dialog.
            pollData.put("scale_min", 1);
            pollData.put("scale_max", 10);
        }
        
        pollData.put("options", options);
        
        Log.d("BoardEnhanced", "Creating poll with data: " + pollData.toString());
        
        Call<ApiResponse<Poll>> call = apiService.createPoll("Bearer " + token, pollData);
        call.enqueue(new Callback<ApiResponse<Poll>>() {
            @Override
            public void onResponse(Call<ApiResponse<Poll>> call, Response<ApiResponse<Poll>> response) {
                Log.d("BoardEnhanced", "Poll create response - Success: " + response.isSuccessful() + ", Code: " + response.code());
                
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(requireContext(), "Poll created successfully!", Toast.LENGTH_SHORT).show();
                    // On success the polls reload and sendPollNotifications gets the created poll
                    // from the answer. If that poll is null, the method returns without notifying
                    // anyone.
                    loadPolls(); // Reload polls
                    
                    // Send notifications to group members
                    sendPollNotifications(response.body().getData());
                } else {
                    String errorMsg = "Failed to create poll";
                    if (response.body() != null && response.body().getMessage() != null) {
                        errorMsg += ": " + response.body().getMessage();
                    }
                    Log.e("BoardEnhanced", errorMsg);
                    Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Poll>> call, Throwable t) {
                Log.e("BoardEnhanced", "Network error creating poll: " + t.getMessage(), t);
                Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * The server tells the group's members (POST polls/notifications); this device shows the
     * invitation through PollNotificationService. When the board has no group name, the label
     * falls back to "Group".
     */
    private void sendPollNotifications(Poll poll) {
        if (poll == null || board == null) return;
        
        Log.d("BoardEnhanced", "Sending poll notifications for poll: " + poll.getTitle());
        
        // Send push notifications to all group members
        Map<String, Object> notificationData = new HashMap<>();
        notificationData.put("poll_id", poll.getId());
        // group_id is taken from the poll returned by the server, not from the board.
        notificationData.put("group_id", poll.getGroupId());
        apiService.sendPollNotification("Bearer " + com.telnelor.utils.TokenManager.getToken(requireContext()),
                notificationData).enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                Log.d("BoardEnhanced", "Poll notification request answered: " + response.code());
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Log.e("BoardEnhanced", "Failed to notify group members of the poll", t);
            }
        });
        // The local invitation is shown as soon as the request is queued, without waiting for the
        // server's answer, and the toast below follows at once too.
        PollNotificationService notificationService = new PollNotificationService(requireContext());
        notificationService.sendPollInvitation(poll, board.getGroupName() != null ? board.getGroupName() : "Group");
        
        // Show success message
        Toast.makeText(requireContext(), "Poll created and notifications sent to group members!", Toast.LENGTH_LONG).show();
    }
    
    private void createPoll(String title, String description, String option1, String option2, String option3, String option4) {
        if (board == null) return;
        
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) return;
        
        Map<String, Object> pollData = new HashMap<>();
        pollData.put("group_id", board.getGroupId());
        pollData.put("title", title);
        pollData.put("description", description);
        
        // Create options list
        java.util.List<String> options = new java.util.ArrayList<>();
        options.add(option1);
        options.add(option2);
        // Options 1 and 2 are sent as given, and options 3 and 4 only when non-empty. So ("Yes",
        // "No", "", "") sends two options.
        if (!option3.isEmpty()) options.add(option3);
        if (!option4.isEmpty()) options.add(option4);
        
        pollData.put("options", options);
        // The voting flags are fixed here and do not come from the user.
        pollData.put("allow_multiple_votes", false);
        pollData.put("show_results_before_voting", false);
        pollData.put("anonymous_voting", true);
        pollData.put("expires_at", null); // No expiration
        
        Toast.makeText(requireContext(), "Creating poll: " + title, Toast.LENGTH_SHORT).show();
        
        Call<ApiResponse<Poll>> call = apiService.createPoll("Bearer " + token, pollData);
        call.enqueue(new Callback<ApiResponse<Poll>>() {
            @Override
            public void onResponse(Call<ApiResponse<Poll>> call, Response<ApiResponse<Poll>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(requireContext(), "Poll created successfully!", Toast.LENGTH_SHORT).show();
                    loadPolls(); // Reload polls
                } else {
                    String errorMsg = "Failed to create poll";
                    if (response.body() != null && response.body().getMessage() != null) {
                        errorMsg = response.body().getMessage();
                    }
                    Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Poll>> call, Throwable t) {
                Toast.makeText(requireContext(), "Error creating poll: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    
    private void votePoll(Poll poll, int optionIndex) {
        // The index is checked against the option count; with three options, index 3 is rejected
        // with a toast.
        if (poll.getOptions() == null || optionIndex >= poll.getOptions().size()) {
            Toast.makeText(requireContext(), "Invalid poll option", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) return;
        
        // Get the option to vote for
        PollOption selectedOption = poll.getOptions().get(optionIndex);
        
        Map<String, Object> voteData = new HashMap<>();
        voteData.put("poll_id", poll.getId());
        // The vote carries the option's id, not its position in the list.
        voteData.put("option_id", selectedOption.getId());
        
        Toast.makeText(requireContext(), "Submitting vote...", Toast.LENGTH_SHORT).show();
        
        Call<ApiResponse<Object>> call = apiService.votePoll("Bearer " + token, voteData);
        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(requireContext(), "Vote submitted!", Toast.LENGTH_SHORT).show();
                    // A successful vote reloads the whole poll list so the new counts appear.
                    loadPolls(); // Reload polls to show updated results
                } else {
                    String errorMsg = "Failed to submit vote";
                    if (response.body() != null && response.body().getMessage() != null) {
                        errorMsg = response.body().getMessage();
                    }
                    Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Toast.makeText(requireContext(), "Error submitting vote: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    
    private void showPollResults(Poll poll) {
        // Show detailed poll results in a dialog
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireContext());
        
        StringBuilder resultsText = new StringBuilder();
        resultsText.append("Poll: ").append(poll.getTitle()).append("\n\n");
        resultsText.append("Total Votes: ").append(poll.getTotalVotes()).append("\n\n");
        
        if (poll.getOptions() != null) {
            for (int i = 0; i < poll.getOptions().size(); i++) {
                PollOption option = poll.getOptions().get(i);
                // Each option adds a numbered line and a vote line. For example, a first option
                // "Yes" with 4 votes at 40.0 gives "1. Yes" and "   Votes: 4 (40.0%)", where %%
                // prints a literal percent sign and %.1f keeps one decimal.
                resultsText.append(String.format("%d. %s\n", i + 1, option.getText()));
                resultsText.append(String.format("   Votes: %d (%.1f%%)\n\n", option.getVoteCount(), option.getPercentage()));
            }
        }
        
        resultsText.append("Status: ").append(poll.getStatusText());
        
        builder.setTitle("Poll Results")
               .setMessage(resultsText.toString())
               .setPositiveButton("OK", null)
               .show();
    }
    
    private void openGifPicker() {
        // The picker's callback hands the chosen GiphyGif to sendGifMessage.
        GifPickerDialog dialog = new GifPickerDialog(requireContext(), gif -> {
            // When a GIF is selected, send it as a message
            sendGifMessage(gif);
        });
        dialog.show();
    }
    
    private void sendGifMessage(GiphyGif gif) {
        if (board == null) {
            Toast.makeText(requireContext(), "Board not available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Disable send button while sending
        buttonSendMessage.setEnabled(false);
        // Both input buttons stay disabled across the two chained requests. Every callback path
        // ends in sendGifMessageWithUrl, whose two callbacks enable both buttons again.
        buttonSelectGif.setEnabled(false);
        
        // First, download GIF to server
        Map<String, Object> downloadRequest = new HashMap<>();
        // The server is first asked to copy the GIF from its full URL. The message then uses the
        // server's local_url when one comes back and the original URL otherwise.
        downloadRequest.put("url", gif.getFullUrl());
        downloadRequest.put("group_id", board.getGroupId());
        downloadRequest.put("media_type", "gif");
        downloadRequest.put("title", gif.getTitle());
        
        Call<ApiResponse<Map<String, Object>>> downloadCall = apiService.downloadExternalMedia("Bearer " + token, downloadRequest);
        downloadCall.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                String gifUrl = gif.getFullUrl(); // Fallback to original URL
                
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Server successfully downloaded the GIF
                    Map<String, Object> data = response.body().getData();
                    if (data != null && data.containsKey("local_url")) {
                        // Having the key present is enough to replace the fallback URL; its value
                        // is read as a String.
                        gifUrl = (String) data.get("local_url");
                        Log.d("BoardEnhanced", "GIF downloaded to server: " + gifUrl);
                    }
                } else {
                    Log.w("BoardEnhanced", "Failed to download GIF to server, using original URL");
                }
                
                // Now send the message with the selected GIF URL
                sendGifMessageWithUrl(gif, gifUrl, token);
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                Log.w("BoardEnhanced", "GIF download request failed: " + t.getMessage());
                // Continue with original URL if download fails
                sendGifMessageWithUrl(gif, gif.getFullUrl(), token);
            }
        });
    }
    
    private void sendGifMessageWithUrl(GiphyGif gif, String gifUrl, String token) {
        // Send message with GIF URL
        Map<String, Object> messageRequest = new HashMap<>();
        // board is not checked again here because sendGifMessage has already returned when it was
        // null. The text becomes "GIF: " plus the title, for example "GIF: dancing cat", and the
        // URL and title are also sent as separate fields.
        messageRequest.put("group_id", board.getGroupId());
        messageRequest.put("message", "GIF: " + gif.getTitle());
        messageRequest.put("message_type", "gif");
        messageRequest.put("gif_url", gifUrl);
        messageRequest.put("gif_title", gif.getTitle());
        
        Call<ApiResponse<Map<String, Object>>> call = apiService.sendBoardMessage("Bearer " + token, messageRequest);
        call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                buttonSendMessage.setEnabled(true);
                buttonSelectGif.setEnabled(true);
                
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Clear input
                    editTextMessage.setText("");
                    // The text box is cleared even though the GIF did not use it. The chat reloads
                    // immediately, without the delay used after a text send.
                    loadBoardMessages();
                    Toast.makeText(requireContext(), "GIF sent!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), "Failed to send GIF", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                buttonSendMessage.setEnabled(true);
                buttonSelectGif.setEnabled(true);
                Toast.makeText(requireContext(), "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
