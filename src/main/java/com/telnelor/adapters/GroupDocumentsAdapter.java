/*
 * Lists a group's documents in a RecyclerView. Each row shows the title, an optional description,
 * the extension and size, an optional uploader, a download count, a type icon and a
 * homepage-visibility icon. Binding fills these for each row and wires three actions (tap, long
 * press and the download button) to one listener, which receives the document and its bound
 * position. getDocumentTypeIcon maps the file extension to a drawable. The adapter reads the
 * caller's list, treats null as empty, and replaces it wholesale through updateDocuments.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.GroupDocument;

import java.util.List;

public class GroupDocumentsAdapter extends RecyclerView.Adapter<GroupDocumentsAdapter.DocumentViewHolder> {

    private Context context;
    private List<GroupDocument> documents;
    /**
     * May be null; taps and download presses then do nothing, and long presses go unconsumed.
     */
    private OnDocumentClickListener onDocumentClickListener;

    public interface OnDocumentClickListener {
        void onDocumentClick(GroupDocument document, int position);
        void onDocumentLongClick(GroupDocument document, int position);
        void onDownloadClick(GroupDocument document, int position);
    }

    /**
     * Keeps the caller's list object itself, so changes to it appear only after a refresh such as
     * updateDocuments.
     */
    public GroupDocumentsAdapter(Context context, List<GroupDocument> documents) {
        this.context = context;
        this.documents = documents;
    }

    public void setOnDocumentClickListener(OnDocumentClickListener listener) {
        this.onDocumentClickListener = listener;
    }

    @NonNull
    @Override
    public DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent; RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_group_document, parent, false);
        return new DocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DocumentViewHolder holder, int position) {
        GroupDocument document = documents.get(position);

        // Set document title
        holder.documentTitle.setText(document.getTitle());

        // Set description (if available)
        if (document.getDescription() != null && !document.getDescription().isEmpty()) {
            holder.documentDescription.setText(document.getDescription());
            holder.documentDescription.setVisibility(View.VISIBLE);
        } else {
            // Visibility is set in both branches because recycled holders keep the last document's
            // state.
            holder.documentDescription.setVisibility(View.GONE);
        }

        // Set file info
        String fileInfo = document.getFileExtension() + " \u2022 " + document.getFormattedFileSize();
        // An extension of "pdf" with a formatted size of "1.2 MB" shows "pdf • 1.2 MB"; the
        // extension appears exactly as returned, with no change of case.
        holder.fileInfo.setText(fileInfo);

        // Set uploader info
        if (document.getUploaderName() != null && !document.getUploaderName().isEmpty()) {
            holder.uploaderInfo.setText("Uploaded by " + document.getUploaderName());
            holder.uploaderInfo.setVisibility(View.VISIBLE);
        } else {
            holder.uploaderInfo.setVisibility(View.GONE);
        }

        // Set download count
        if (document.getDownloadCount() > 0) {
            // Only positive counts are shown, for example 12 gives "12 downloads"; zero or less
            // hides the line.
            String downloadText = document.getDownloadCount() + " downloads";
            holder.downloadCount.setText(downloadText);
            holder.downloadCount.setVisibility(View.VISIBLE);
        } else {
            holder.downloadCount.setVisibility(View.GONE);
        }

        // Set document type icon
        holder.documentIcon.setImageResource(getDocumentTypeIcon(document.getFileExtension()));

        // Show visibility icon
        if (document.isVisibleOnHomepage()) {
            holder.visibilityIcon.setImageResource(R.drawable.ic_settings);
            // Both states use the same drawable and differ only in the content description that
            // accessibility services read.
            holder.visibilityIcon.setContentDescription("Visible on homepage");
        } else {
            holder.visibilityIcon.setImageResource(R.drawable.ic_settings);
            holder.visibilityIcon.setContentDescription("Hidden from homepage");
        }

        // Set click listener
        holder.itemView.setOnClickListener(v -> {
            if (onDocumentClickListener != null) {
                onDocumentClickListener.onDocumentClick(document, position);
            }
        });

        // Set long click listener
        holder.itemView.setOnLongClickListener(v -> {
            if (onDocumentClickListener != null) {
                onDocumentClickListener.onDocumentLongClick(document, position);
                return true;
            }
            // With no listener, returning false leaves the long press unhandled by this view.
            return false;
        });

        // Set download button click
        holder.downloadButton.setOnClickListener(v -> {
            if (onDocumentClickListener != null) {
                // The download button has its own handler, separate from the row tap.
                onDocumentClickListener.onDownloadClick(document, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return documents != null ? documents.size() : 0;
    }

    /**
     * Matching is case-insensitive through toLowerCase: "ZIP" and "zip" both give the folder icon,
     * and "JPG" gives the photo icon. Archive extensions map to the folder icon and image
     * extensions to the photo icon. The listed document types, null and any unknown extension all
     * return the generic file icon.
     */
    private int getDocumentTypeIcon(String fileExtension) {
        if (fileExtension == null) return R.drawable.ic_file;
        
        switch (fileExtension.toLowerCase()) {
            case "pdf":
                return R.drawable.ic_file;
            case "doc":
            case "docx":
                return R.drawable.ic_file;
            case "xls":
            case "xlsx":
                return R.drawable.ic_file;
            case "ppt":
            case "pptx":
                return R.drawable.ic_file;
            case "txt":
                return R.drawable.ic_file;
            case "zip":
            case "rar":
            case "7z":
                return R.drawable.ic_folder;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
                return R.drawable.ic_photo; // Image icon
            default:
                return R.drawable.ic_file; // Default file icon
        }
    }

    /**
     * Static holder that looks up its eight child views once, at creation.
     */
    static class DocumentViewHolder extends RecyclerView.ViewHolder {
        ImageView documentIcon;
        TextView documentTitle;
        TextView documentDescription;
        TextView fileInfo;
        TextView uploaderInfo;
        TextView downloadCount;
        ImageView visibilityIcon;
        ImageView downloadButton;

        public DocumentViewHolder(@NonNull View itemView) {
            super(itemView);
            documentIcon = itemView.findViewById(R.id.documentIcon);
            documentTitle = itemView.findViewById(R.id.documentTitle);
            documentDescription = itemView.findViewById(R.id.documentDescription);
            fileInfo = itemView.findViewById(R.id.fileInfo);
            uploaderInfo = itemView.findViewById(R.id.uploaderInfo);
            downloadCount = itemView.findViewById(R.id.downloadCount);
            visibilityIcon = itemView.findViewById(R.id.visibilityIcon);
            downloadButton = itemView.findViewById(R.id.downloadButton);
        }
    }

    public void updateDocuments(List<GroupDocument> newDocuments) {
        this.documents = newDocuments;
        // notifyDataSetChanged rebinds every visible row, because no per-item difference between
        // the old and new lists is computed.
        notifyDataSetChanged();
    }
}
