/*
 * Shows a list of boards as cards in a RecyclerView and passes taps on a card, or on its chat,
 * media and polls areas, to a listener. onCreateViewHolder inflates each card and, when the TRON
 * theme is active at that moment, recolors the card background and every TextView inside it.
 * onBindViewHolder fills a holder from the board at its position and reapplies the header color on
 * every bind. The click handlers read the same boards list as binding and look up the board by the
 * holder's adapter position at tap time. updateBoards swaps in a new list and redraws every row.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.Board;
import com.telnelor.utils.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class BoardsAdapter extends RecyclerView.Adapter<BoardsAdapter.BoardViewHolder> {
    
    /**
     * Read by binding and by every holder's click handlers, so a tapped board is looked up by
     * position when the tap happens, not when the row was bound.
     */
    private List<Board> boards;
    /**
     * Used by the header theming in bind; card theming in onCreateViewHolder uses the parent's
     * context instead.
     */
    private Context context;
    private OnBoardClickListener listener;
    
    /**
     * One callback for a tap anywhere on the card and one for each of the three feature areas;
     * each gets the board at the holder's current adapter position.
     */
    public interface OnBoardClickListener {
        void onBoardClick(Board board);
        void onBoardChatClick(Board board);
        void onBoardMediaClick(Board board);
        void onBoardPollsClick(Board board);
    }
    
    public BoardsAdapter(Context context, List<Board> boards, OnBoardClickListener listener) {
        this.context = context;
        this.boards = boards;
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public BoardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; passing the parent
        // still lets the item layout's layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_board, parent, false);
        
        // Apply theme background to board items
        applyTronThemeToBoardItem(view, parent.getContext());
        
        return new BoardViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull BoardViewHolder holder, int position) {
        // With a null list or an out-of-range position, bind is skipped and the holder keeps
        // whatever it showed before.
        if (boards != null && position >= 0 && position < boards.size()) {
            Board board = boards.get(position);
            holder.bind(board);
        } else {
            Log.w("BoardsAdapter", "Invalid position or null boards list: " + position);
        }
    }
    
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return boards != null ? boards.size() : 0;
    }
    
    /**
     * Keeps the caller's list object as is; a null argument becomes a new empty list, so boards is
     * non-null after this call.
     */
    public void updateBoards(List<Board> newBoards) {
        if (newBoards != null) {
            this.boards = newBoards;
        } else {
            this.boards = new ArrayList<>();
            Log.w("BoardsAdapter", "Received null boards list, using empty list");
        }
        // Rebinds every visible row without item animations, since the whole list may have
        // changed.
        notifyDataSetChanged();
    }
    
    
    /**
     * Not static, so its click handlers can read the adapter's boards and listener directly.
     */
    class BoardViewHolder extends RecyclerView.ViewHolder {
        private TextView boardNameTextView;
        private TextView groupInfoTextView;
        private TextView privacyBadgeTextView;
        private TextView mediaCountTextView;
        private TextView chatCountTextView;
        private TextView pollsCountTextView;
        private TextView lastActivityTextView;
        private LinearLayout chatIconLayout;
        private LinearLayout mediaIconLayout;
        private LinearLayout pollsIconLayout;
        private LinearLayout boardHeaderLayout;
        private ImageView boardIconImageView;

        public BoardViewHolder(@NonNull View itemView) {
            super(itemView);
            
            boardNameTextView = itemView.findViewById(R.id.boardNameTextView);
            groupInfoTextView = itemView.findViewById(R.id.groupInfoTextView);
            privacyBadgeTextView = itemView.findViewById(R.id.privacyBadgeTextView);
            mediaCountTextView = itemView.findViewById(R.id.mediaCountTextView);
            chatCountTextView = itemView.findViewById(R.id.chatCountTextView);
            pollsCountTextView = itemView.findViewById(R.id.pollsCountTextView);
            lastActivityTextView = itemView.findViewById(R.id.lastActivityTextView);
            chatIconLayout = itemView.findViewById(R.id.chatIconLayout);
            mediaIconLayout = itemView.findViewById(R.id.mediaIconLayout);
            pollsIconLayout = itemView.findViewById(R.id.pollsIconLayout);
            boardHeaderLayout = itemView.findViewById(R.id.boardHeaderLayout);
            boardIconImageView = itemView.findViewById(R.id.boardIconImageView);
            
            // Handlers are set once per holder here, not per bind, so getAdapterPosition maps a
            // recycled holder to its current row; NO_POSITION means the position is not known yet,
            // for example while a data set change is pending, and the tap is dropped.
            itemView.setOnClickListener(v -> {
                android.util.Log.d("BoardsAdapter", "itemView clicked, listener: " + (listener != null));
                if (listener != null) {
                    int position = getAdapterPosition();
                    android.util.Log.d("BoardsAdapter", "position: " + position);
                    if (position != RecyclerView.NO_POSITION) {
                        Board board = boards.get(position);
                        android.util.Log.d("BoardsAdapter", "calling onBoardClick with board: " + (board != null ? board.getName() : "null"));
                        listener.onBoardClick(board);
                    }
                } else {
                    android.util.Log.e("BoardsAdapter", "listener is null!");
                }
            });
            
            // A child view with its own click listener takes the tap, so tapping a feature area
            // fires only its callback and not onBoardClick.
            chatIconLayout.setOnClickListener(v -> {
                android.util.Log.d("BoardsAdapter", "chatIconLayout clicked");
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && boards != null) {
                        Board board = boards.get(position);
                        android.util.Log.d("BoardsAdapter", "calling onBoardChatClick with board: " + (board != null ? board.getName() : "null"));
                        listener.onBoardChatClick(board);
                    }
                }
            });
            
            mediaIconLayout.setOnClickListener(v -> {
                android.util.Log.d("BoardsAdapter", "mediaIconLayout clicked");
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && boards != null) {
                        Board board = boards.get(position);
                        android.util.Log.d("BoardsAdapter", "calling onBoardMediaClick with board: " + (board != null ? board.getName() : "null"));
                        listener.onBoardMediaClick(board);
                    }
                }
            });
            
            pollsIconLayout.setOnClickListener(v -> {
                android.util.Log.d("BoardsAdapter", "pollsIconLayout clicked");
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && boards != null) {
                        Board board = boards.get(position);
                        android.util.Log.d("BoardsAdapter", "calling onBoardPollsClick with board: " + (board != null ? board.getName() : "null"));
                        listener.onBoardPollsClick(board);
                    }
                }
            });
        }
        
        /**
         * A null board returns early and leaves the previous row's content in place.
         */
        public void bind(Board board) {
            if (board == null) {
                android.util.Log.w("BoardsAdapter", "Attempted to bind null board");
                return;
            }
            

            // Board name
            String boardName = (board.getName() != null) ? board.getName() : "Unnamed Board";
            // For example, a board named "Design" shows as "Design Board".
            boardNameTextView.setText(boardName + " Board");
            
            // Group info with member count
            String memberText = board.getMemberCount() == 1 ? "member" : "members";
            String groupName = (board.getGroupName() != null) ? board.getGroupName() : "Unknown Group";
            groupInfoTextView.setText(groupName + " \u2022 " + board.getMemberCount() + " " + memberText);
            
            // Privacy badge (Public/Private)
            if (board.isPublic()) {
                privacyBadgeTextView.setText("Public");
                privacyBadgeTextView.setBackgroundResource(R.drawable.badge_public);
            } else {
                privacyBadgeTextView.setText("Private");
                privacyBadgeTextView.setBackgroundResource(R.drawable.badge_private);
            }
            
            // updateFeatureIconCounts below writes this view again with negative values clamped to
            // 0, so that later value is what shows.
            mediaCountTextView.setText(String.valueOf(board.getMediaCount()));
            String lastActivity = (board.getLastActivity() != null) ? board.getLastActivity() : "Unknown";
            lastActivityTextView.setText("Last activity: " + lastActivity);
            
            // Update feature icon counts
            updateFeatureIconCounts(board);
            
            // Apply theme to header
            applyThemeToHeader();
        }
        

        /**
         * Runs on every bind, so rows pick up a theme change as they are rebound; the card
         * background and text colors set at creation are not touched here.
         */
        private void applyThemeToHeader() {
            if (boardHeaderLayout != null) {
                ThemeManager.Theme currentTheme = ThemeManager.getTheme(context);
                
                // Both branches set a background, so a recycled holder never keeps the header
                // color from an earlier theme.
                if (currentTheme == ThemeManager.Theme.TRON) {
                    // Apply TRON theme header color
                    boardHeaderLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.theme_tron_orange));
                } else {
                    // Default header background for other themes
                    boardHeaderLayout.setBackgroundResource(R.drawable.section_header_background);
                }
            }
        }

        /**
         * Negative counts show as 0 and others as they are, so -2 shows "0" and 5 shows "5"; the
         * null checks let layouts without a count view still bind.
         */
        private void updateFeatureIconCounts(Board board) {
            // Update chat count
            if (chatCountTextView != null) {
                int chatCount = board.getChatCount() > 0 ? board.getChatCount() : 0;
                chatCountTextView.setText(String.valueOf(chatCount));
            }
            
            // Update media count 
            if (mediaCountTextView != null) {
                int mediaCount = board.getMediaCount() > 0 ? board.getMediaCount() : 0;
                mediaCountTextView.setText(String.valueOf(mediaCount));
            }
            
            // Update polls count
            if (pollsCountTextView != null) {
                int pollsCount = board.getPollsCount() > 0 ? board.getPollsCount() : 0;
                pollsCountTextView.setText(String.valueOf(pollsCount));
            }
        }
    }
    
    /**
     * Apply TRON theme background to board item card
     */
    private void applyTronThemeToBoardItem(View boardItemView, Context context) {
        // If the inflated root is not a CardView the cast throws, the catch logs it, and the item
        // keeps the layout's own colors.
        try {
            if (ThemeManager.getTheme(context) == ThemeManager.Theme.TRON) {
                // Apply the theme accent color to the card container
                CardView cardView = (CardView) boardItemView;
                if (cardView != null) {
                    int accentColor = ThemeManager.getAccentColor(context);
                    cardView.setCardBackgroundColor(accentColor);
                }
                
                // Update text colors for the TRON background
                updateBoardTextColorsForTron(boardItemView);
            }
        } catch (Exception e) {
            android.util.Log.e("BoardsAdapter", "Failed to apply Tron theme to board item", e);
        }
    }
    
    /**
     * Update text colors in board item for TRON theme  
     */
    private void updateBoardTextColorsForTron(View rootView) {
        // Walks the view tree depth first, giving every TextView at any depth the primary text
        // color, including subclasses such as Button; a root that is not a ViewGroup is left as
        // is.
        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof TextView) {
                    // Use the theme's primary text color
                    ((TextView) child).setTextColor(ThemeManager.getTextPrimaryColor(child.getContext()));
                } else if (child instanceof ViewGroup) {
                    updateBoardTextColorsForTron(child);
                }
            }
        }
    }
}
