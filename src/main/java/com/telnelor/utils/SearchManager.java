/*
 * Builds and runs a full-width search dialog whose behaviour depends on the SearchContext passed
 * to showSearch. It sets a title and hint, then feeds each trimmed query to whichever search
 * callback the caller registered for that context. Contact, group and board callbacks get a result
 * callback, which is a method reference back into this class; it fills the RecyclerView with an
 * adapter or toggles the result views, and tapping a row dismisses the dialog before the selection
 * or creation callback runs. Contacts, groups and boards are searched on every keystroke, while
 * group content is searched only on Enter or the search action. The dialog shows one state at a
 * time: instructions, no-results text, or the results list.
 */
package com.telnelor.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.adapters.ContactsAdapter;
import com.telnelor.adapters.GroupsAdapter;
import com.telnelor.models.Group;
import com.telnelor.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one dialog at a time, and the view fields point into the most recent one, so every handler
 * below acts on that dialog.
 */
public class SearchManager {

    /**
     * Used to build the dialog, the layout manager and the adapters, and to look up the theme; the
     * same context serves every dialog this instance shows.
     */
    private Context context;
    /**
     * Replaced by a new Dialog on each showSearch call; it stays null until the first call, which
     * is why dismiss checks it.
     */
    private Dialog searchDialog;
    private EditText editTextSearch;
    private ImageButton buttonClearSearch;
    private ImageButton buttonCloseSearch;
    private TextView textSearchTitle;
    private TextView textNoResults;
    private TextView textSearchInstructions;
    private RecyclerView recyclerViewSearchResults;

    // Search mode - what type of items to search
    public enum SearchContext {
        CONTACTS,
        GROUPS,
        BOARDS,
        /**
         * The only context that is searched on Enter rather than while typing. It is also the only
         * one whose search callback gets no result callback, so nothing is listed in this dialog
         * for it.
         */
        GROUP_PRESENTATION
    }

    /**
     * Set by showSearch before any view is wired. The listeners read it at keystroke and Enter
     * time, so it picks both the search callback and whether typing searches live.
     */
    private SearchContext currentContext;

    // Callbacks for different search types
    public interface ContactSearchCallback {
        /**
         * Implementations run the query and then call the given result callback with a non-null
         * list, because the display method calls isEmpty on it; an empty list shows the no-results
         * text.
         */
        void searchContacts(String query, ContactSearchResultCallback callback);
    }

    public interface ContactSearchResultCallback {
        void onContactResults(List<User> contacts);
    }

    public interface GroupSearchCallback {
        /**
         * The group list goes to showGroupResults, where an empty list becomes a single create row
         * instead of the no-results text.
         */
        void searchGroups(String query, GroupSearchResultCallback callback);
    }

    public interface GroupSearchResultCallback {
        void onGroupResults(List<Group> groups);
    }

    public interface BoardSearchCallback {
        /**
         * Only whether the result list is empty is used; the strings themselves are never
         * displayed by this class.
         */
        void searchBoards(String query, BoardSearchResultCallback callback);
    }

    public interface BoardSearchResultCallback {
        void onBoardResults(List<String> results);
    }

    public interface GroupPresentationSearchCallback {
        /**
         * Takes no result callback, and the Enter handler dismisses the dialog right after this
         * call.
         */
        void searchGroupContent(String query);
    }

    // Callbacks for when items are selected from search results
    public interface ContactSelectionCallback {
        void onContactSelected(User contact);
    }

    public interface GroupSelectionCallback {
        void onGroupSelected(Group group);
    }

    // Callback for requesting creation of a group with the searched name
    public interface GroupCreationCallback {
        /**
         * Receives the trimmed text of the search field at tap time, not the label shown on the
         * create row.
         */
        void onGroupCreationRequested(String groupName);
    }

    // Callback instances
    private ContactSearchCallback contactSearchCallback;
    /**
     * Any of these may stay null, in which case performSearch and the click handlers skip it
     * without notice. They read the field when they run, so a callback set after showSearch still
     * takes effect.
     */
    private GroupSearchCallback groupSearchCallback;
    private BoardSearchCallback boardSearchCallback;
    private GroupPresentationSearchCallback groupPresentationSearchCallback;
    private ContactSelectionCallback contactSelectionCallback;
    private GroupSelectionCallback groupSelectionCallback;
    private GroupCreationCallback groupCreationCallback;

    /**
     * Only stores the context; no views exist until showSearch is called.
     */
    public SearchManager(Context context) {
        this.context = context;
    }

    /**
     * Order matters here. createSearchDialog must run first because setupDialogContent uses the
     * view fields it assigns, and show comes last so the dialog appears fully wired. Each call
     * builds a fresh dialog and repoints every view field at it.
     */
    public void showSearch(SearchContext searchContext) {
        currentContext = searchContext;
        createSearchDialog();
        setupDialogContent();
        searchDialog.show();
    }

    private void createSearchDialog() {
        searchDialog = new Dialog(context);
        // setContentView must come before every findViewById below and before the theme step,
        // which looks up the root view in this layout.
        searchDialog.setContentView(R.layout.dialog_search);

        // getWindow can return null, in which case the size change is skipped. The current
        // attributes are copied first so only width and height change, making the dialog span the
        // screen width and fit its content height.
        Window window = searchDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

        // Apply Tron theme to search dialog (if available)
        applyTronThemeToSearchDialog();

        // Get views
        editTextSearch = searchDialog.findViewById(R.id.editTextSearch);
        buttonClearSearch = searchDialog.findViewById(R.id.buttonClearSearch);
        buttonCloseSearch = searchDialog.findViewById(R.id.buttonCloseSearch);
        textSearchTitle = searchDialog.findViewById(R.id.textSearchTitle);
        textNoResults = searchDialog.findViewById(R.id.textNoResults);
        textSearchInstructions = searchDialog.findViewById(R.id.textSearchInstructions);
        recyclerViewSearchResults = searchDialog.findViewById(R.id.recyclerViewSearchResults);

        // Setup RecyclerView
        recyclerViewSearchResults.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Runs after createSearchDialog, because every view it touches is assigned there; it sets the
     * text for the current context and then attaches the listeners.
     */
    private void setupDialogContent() {
        // Set title and hint based on context
        String title, hint;

        // The default branch is a fallback for any context without its own case; each of the four
        // current values has one.
        switch (currentContext) {
            case CONTACTS:
                title = "Search Contacts";
                hint = "Search by name or username...";
                break;
            case GROUPS:
                title = "Search Groups";
                hint = "Search group names...";
                break;
            case BOARDS:
                title = "Search Boards";
                hint = "Search board content...";
                break;
            case GROUP_PRESENTATION:
                title = "Search Group Content";
                hint = "Search pages, links, and gallery...";
                break;
            default:
                title = "Search";
                hint = "Type to search...";
                break;
        }

        textSearchTitle.setText(title);
        editTextSearch.setHint(hint);

        // Setup search input
        setupSearchInput();

        // Setup buttons
        setupButtons();
    }

    /**
     * Attaches a TextWatcher that reacts to every change of the field, plus an editor action
     * listener for Enter or the keyboard's search key.
     */
    private void setupSearchInput() {
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means text of only spaces counts as empty; for example, "  " shows the
                // instructions and hides the clear button.
                String query = s.toString().trim();

                // Show/hide clear button
                buttonClearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);

                // Empty text restores the instructions. Any other context than GROUP_PRESENTATION
                // searches on each change, while GROUP_PRESENTATION only shows a prompt.
                if (query.isEmpty()) {
                    showInstructions();
                } else if (currentContext != SearchContext.GROUP_PRESENTATION) {
                    // Runs once per text change, so typing "ann" calls the search callback for
                    // "a", "an" and "ann" in turn; whichever result callback arrives last decides
                    // what the list shows.
                    performSearch(query);
                } else {
                    // Group content is only searched on Enter; show a hint while typing
                    showGroupPresentationPreview(query);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Handle enter key / search action
        editTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Matches either the soft keyboard's search action or a hardware Enter key event;
            // event is null for plain IME actions, hence the null check.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String query = editTextSearch.getText().toString().trim();
                if (!query.isEmpty()) {
                    // Only handle Enter key press for GROUP_PRESENTATION, not during typing
                    if (currentContext == SearchContext.GROUP_PRESENTATION) {
                        // The dialog is dismissed right after the query is handed off, because
                        // group-content search passes no result callback and nothing would be
                        // listed here.
                        performSearch(query);
                        searchDialog.dismiss();
                    }
                }
                // Returns true in every context once search or Enter is pressed. The key is
                // consumed even when the query is empty or the context already searches while
                // typing, and in those cases nothing else happens.
                return true;
            }
            return false;
        });

        // Focus the search input
        editTextSearch.requestFocus();
    }

    private void setupButtons() {
        buttonClearSearch.setOnClickListener(v -> {
            // setText("") also fires the TextWatcher, which hides the clear button and shows the
            // instructions; the explicit showInstructions call sets that same state again.
            editTextSearch.setText("");
            showInstructions();
        });

        // Closing only dismisses the dialog and tells no callback; a later showSearch builds a new
        // dialog rather than reopening this one.
        buttonCloseSearch.setOnClickListener(v -> searchDialog.dismiss());
    }

    /**
     * Hides the instructions first, then hands the query to the callback for the current context,
     * together with a method reference that will display the results. If that callback is null,
     * the instructions stay hidden and the other views keep their previous state.
     */
    private void performSearch(String query) {
        textSearchInstructions.setVisibility(View.GONE);

        switch (currentContext) {
            case CONTACTS:
                if (contactSearchCallback != null) {
                    contactSearchCallback.searchContacts(query, this::showContactResults);
                }
                break;

            case GROUPS:
                if (groupSearchCallback != null) {
                    groupSearchCallback.searchGroups(query, this::showGroupResults);
                }
                break;

            case BOARDS:
                if (boardSearchCallback != null) {
                    boardSearchCallback.searchBoards(query, this::showBoardResults);
                }
                break;

            case GROUP_PRESENTATION:
                if (groupPresentationSearchCallback != null) {
                    groupPresentationSearchCallback.searchGroupContent(query);
                }
                break;
        }
    }

    // Show preview text for GROUP_PRESENTATION during typing
    private void showGroupPresentationPreview(String query) {
        textSearchInstructions.setVisibility(View.VISIBLE);
        // For the query "menu", the prompt reads: Press Enter to search for "menu" in pages,
        // links, and gallery. Both result views are hidden, so only this prompt shows.
        textSearchInstructions.setText("Press Enter to search for \"" + query + "\" in pages, links, and gallery");
        textNoResults.setVisibility(View.GONE);
        recyclerViewSearchResults.setVisibility(View.GONE);
    }

    /**
     * An empty list gives the no-results text. Otherwise a new ContactsAdapter replaces whatever
     * adapter the list held before.
     */
    private void showContactResults(List<User> contacts) {
        if (contacts.isEmpty()) {
            showNoResults();
        } else {
            ContactsAdapter adapter = new ContactsAdapter(context, contacts, new ContactsAdapter.OnContactClickListener() {
                @Override
                public void onContactClick(User contact) {
                    // A tap closes the dialog first and then passes the contact to the selection
                    // callback, if one is set; long press and the other row actions do nothing
                    // here.
                    searchDialog.dismiss();
                    if (contactSelectionCallback != null) {
                        contactSelectionCallback.onContactSelected(contact);
                    }
                }

                @Override
                public void onContactLongClick(User contact) {
                    // Do nothing
                }

                // Not used in search context
                @Override public void onToggleFavorite(User contact) {}
                @Override public void onToggleMute(User contact) {}
                @Override public void onViewCallLog(User contact) {}
                @Override public void onReplayLastMessage(User contact) {}

            });
            recyclerViewSearchResults.setAdapter(adapter);
            showResults();
        }
    }

    private void showGroupResults(List<Group> groups) {
        // Logs the result count and each group's name and id; these log lines do not change what
        // is shown.
        android.util.Log.d("SearchManager", "=== SHOW GROUP RESULTS CALLED ===");
        android.util.Log.d("SearchManager", "Results count: " + (groups != null ? groups.size() : "NULL"));

        if (groups != null && !groups.isEmpty()) {
            android.util.Log.d("SearchManager", "Group results found, displaying " + groups.size() + " groups:");
            for (int i = 0; i < groups.size(); i++) {
                Group group = groups.get(i);
                android.util.Log.d("SearchManager", "  Group " + i + ": " + group.getName() + " (ID: " + group.getId() + ")");
            }
        } else {
            android.util.Log.d("SearchManager", "No group results, showing create option");
        }

        // An empty list shows a single create row instead of the no-results text, so group
        // searches never reach showNoResults.
        if (groups.isEmpty()) {
            // Show "Create new group" option
            showCreateGroupOption();
        } else {
            // Same pattern as contacts: each result list gets a fresh adapter, and a tap dismisses
            // the dialog before the group goes to the selection callback.
            GroupsAdapter adapter = new GroupsAdapter(context, groups, new GroupsAdapter.OnGroupClickListener() {
                @Override
                public void onGroupClick(Group group) {
                    searchDialog.dismiss();
                    if (groupSelectionCallback != null) {
                        groupSelectionCallback.onGroupSelected(group);
                    }
                }

                @Override
                public void onGroupLongClick(Group group) {
                    // Not used in search context
                }

                @Override
                public void onDefaultPTTGroupChanged(Group group) {
                    // Not used in search context
                }
            });
            recyclerViewSearchResults.setAdapter(adapter);
            showResults();
        }
    }

    private void showBoardResults(List<String> boards) {
        // Board results are not listed; only the result views are toggled
        if (boards.isEmpty()) {
            // Only isEmpty is read from the list, and the list's adapter is left as it is.
            showNoResults();
        } else {
            showResults();
        }
    }

    /**
     * Each of these three helpers makes exactly one of the list, the no-results text and the
     * instructions visible and hides the other two, so the last one called decides the state.
     */
    private void showResults() {
        textNoResults.setVisibility(View.GONE);
        textSearchInstructions.setVisibility(View.GONE);
        recyclerViewSearchResults.setVisibility(View.VISIBLE);
    }

    private void showNoResults() {
        recyclerViewSearchResults.setVisibility(View.GONE);
        textSearchInstructions.setVisibility(View.GONE);
        textNoResults.setVisibility(View.VISIBLE);
    }

    private void showInstructions() {
        recyclerViewSearchResults.setVisibility(View.GONE);
        textNoResults.setVisibility(View.GONE);
        textSearchInstructions.setVisibility(View.VISIBLE);
    }

    private void showCreateGroupOption() {
        // Create a fake group object to show "create new" option
        List<Group> createOption = new ArrayList<>();
        Group createGroup = new Group();
        // The label wraps the trimmed query in quotes; for example, the query "Team A" shows a row
        // named Create "Team A".
        createGroup.setName("Create \"" + editTextSearch.getText().toString().trim() + "\"");
        createGroup.setId(-1); // Special ID to indicate create option
        createOption.add(createGroup);

        GroupsAdapter adapter = new GroupsAdapter(context, createOption, new GroupsAdapter.OnGroupClickListener() {
            @Override
            public void onGroupClick(Group group) {
                // Matches the -1 marker set above, and since the list holds only that row, every
                // tap passes this check.
                if (group.getId() == -1) {
                    // This is the create option
                    searchDialog.dismiss();
                    if (groupCreationCallback != null) {
                        // Reads the field again instead of using the row's label, so the callback
                        // gets the bare name without the Create wrapper.
                        String searchedName = editTextSearch.getText().toString().trim();
                        groupCreationCallback.onGroupCreationRequested(searchedName);
                    }
                }
            }

            @Override
            public void onGroupLongClick(Group group) {
                // Do nothing
            }

            @Override
            public void onDefaultPTTGroupChanged(Group group) {
                // Do nothing - not used in search
            }
        });
        recyclerViewSearchResults.setAdapter(adapter);
        showResults();
    }

    // Setter methods for callbacks
    public void setContactSearchCallback(ContactSearchCallback callback) {
        this.contactSearchCallback = callback;
    }

    /**
     * Like every setter here, it only stores the reference. It can be called before or after
     * showSearch, because the handlers read the field when they run.
     */
    public void setGroupSearchCallback(GroupSearchCallback callback) {
        this.groupSearchCallback = callback;
    }

    public void setBoardSearchCallback(BoardSearchCallback callback) {
        this.boardSearchCallback = callback;
    }

    public void setGroupPresentationSearchCallback(GroupPresentationSearchCallback callback) {
        this.groupPresentationSearchCallback = callback;
    }

    public void setContactSelectionCallback(ContactSelectionCallback callback) {
        this.contactSelectionCallback = callback;
    }

    public void setGroupSelectionCallback(GroupSelectionCallback callback) {
        this.groupSelectionCallback = callback;
    }

    public void setGroupCreationCallback(GroupCreationCallback callback) {
        this.groupCreationCallback = callback;
    }

    /**
     * Does nothing before the first showSearch, while searchDialog is null, or when the dialog is
     * already closed.
     */
    public void dismiss() {
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
        }
    }

    // TRON THEME: Apply Tron styling to search dialog
    private void applyTronThemeToSearchDialog() {
        // Only the TRON theme changes anything. Any exception from the theme lookup or from view
        // access is swallowed, which leaves the layout's default look.
        try {
            if (ThemeManager.getTheme(context) == ThemeManager.Theme.TRON) {
                android.view.View searchDialogRoot = searchDialog.findViewById(R.id.searchDialogRoot);

                // The background takes the theme's accent color only when the root view exists.
                // Text recoloring is still attempted with a null root, which matches neither
                // branch below and so does nothing.
                if (searchDialogRoot != null) {
                    // Apply Tron background to search dialog
                    searchDialogRoot.setBackgroundColor(ThemeManager.getAccentColor(context));
                }

                // Apply black text throughout search dialog
                applyTronTextColors(searchDialogRoot);
            }
        } catch (Exception e) {
            // Gracefully handle if ThemeManager not available
        }
    }

    // TRON THEME: Apply black text to search dialog components
    private void applyTronTextColors(android.view.View view) {
        try {
            // Walks the view tree depth-first. Every TextView gets opaque black text, including
            // the EditText because it extends TextView, and view groups are recursed into. Views
            // that are neither, such as the image buttons, are left unchanged.
            if (view instanceof android.widget.TextView) {
                ((android.widget.TextView) view).setTextColor(0xFF000000); // Black text
            } else if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup viewGroup = (android.view.ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    applyTronTextColors(viewGroup.getChildAt(i));
                }
            }
        } catch (Exception e) {
            // Ignore styling errors
        }
    }
}
