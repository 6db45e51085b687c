/*
 * Shows one row per tester with a name, a completed count out of TOTAL_TESTS, a progress ring and
 * an avatar. The adapter binds Tester records from a list it holds by reference. Each row colours
 * its count text by the tester's integer percentage of TOTAL_TESTS. Avatars are loaded through
 * ImageLoader from a fixed base path joined with the avatar file name, and fall back to a
 * placeholder icon.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.utils.ImageLoader;

import java.util.List;

public class TestersAdapter extends RecyclerView.Adapter<TestersAdapter.TesterViewHolder> {
    
    private final Context context;
    /**
     * Held by reference and never changed here, so a caller that changes the list must notify the
     * adapter itself.
     */
    private final List<Tester> testers;
    /**
     * Used as the denominator in the count text and the percentage, and as the progress ring's
     * maximum.
     */
    private static final int TOTAL_TESTS = 87;
    
    /**
     * Plain data record; bind shows only displayName, avatar and completedCount, while userId,
     * username and lastActivity are stored but not shown.
     */
    public static class Tester {
        public int userId;
        public String username;
        public String displayName;
        public String avatar;
        public int completedCount;
        public String lastActivity;
        
        public Tester(int userId, String username, String displayName, String avatar, int completedCount, String lastActivity) {
            this.userId = userId;
            this.username = username;
            this.displayName = displayName;
            this.avatar = avatar;
            this.completedCount = completedCount;
            this.lastActivity = lastActivity;
        }
    }
    
    public TestersAdapter(Context context, List<Tester> testers) {
        this.context = context;
        this.testers = testers;
    }
    
    @NonNull
    @Override
    public TesterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_tester, parent, false);
        return new TesterViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull TesterViewHolder holder, int position) {
        Tester tester = testers.get(position);
        holder.bind(tester);
    }
    
    @Override
    public int getItemCount() {
        return testers.size();
    }
    
    class TesterViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatarImage;
        private final TextView usernameText;
        private final TextView progressText;
        private final ProgressBar progressRing;
        
        TesterViewHolder(@NonNull View itemView) {
            super(itemView);
            
            avatarImage = itemView.findViewById(R.id.avatarImage);
            usernameText = itemView.findViewById(R.id.usernameText);
            progressText = itemView.findViewById(R.id.progressText);
            progressRing = itemView.findViewById(R.id.progressRing);
        }
        
        void bind(Tester tester) {
            // Set name
            usernameText.setText(tester.displayName);
            
            // Set progress text
            progressText.setText(tester.completedCount + "/" + TOTAL_TESTS);
            
            // Set progress ring
            progressRing.setMax(TOTAL_TESTS);
            // The ring uses the same count and maximum as the text, so both show the same
            // fraction.
            progressRing.setProgress(tester.completedCount);
            
            // Load avatar
            if (tester.avatar != null && !tester.avatar.isEmpty()) {
                // The avatar field holds a file name that is appended to a fixed base path.
                String avatarUrl = "https://talk.radio-host.example/uploads/avatars/" + tester.avatar;
                ImageLoader.loadCircularImage(context, avatarUrl, avatarImage);
            } else {
                // The placeholder is set explicitly so a recycled row does not keep the previous
                // tester's image.
                avatarImage.setImageResource(R.drawable.ic_person);
            }
            
            // Set progress color based on completion using progressText
            int percentage = (tester.completedCount * 100) / TOTAL_TESTS;
            // Integer division rounds down. With 44 done, 4400/87 gives 50, which is orange; 43
            // gives 49, which is gray; 87 or more gives at least 100, which is green.
            if (percentage >= 100) {
                progressText.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
            } else if (percentage >= 50) {
                progressText.setTextColor(context.getResources().getColor(android.R.color.holo_orange_dark));
            } else {
                progressText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            }
        }
    }
}
