package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Gson model of a document shared in a group (group_documents/{groupId}/...). The document's
 * visibility on the group homepage is changed by DocumentVisibilityDialog.
 */
public class GroupDocument {
    @SerializedName("id")
    private int id;

    @SerializedName("group_id")
    private int groupId;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    /** The file name as uploaded, e.g. "minutes.pdf". */
    @SerializedName("original_name")
    private String originalName;

    /** Where the file is served; the viewers open it from there. */
    @SerializedName("file_url")
    private String fileUrl;

    /** Size in bytes. */
    @SerializedName("file_size")
    private long fileSize;

    @SerializedName("uploader_name")
    private String uploaderName;

    @SerializedName("download_count")
    private int downloadCount;

    @SerializedName("visible_on_homepage")
    private boolean visibleOnHomepage;

    public GroupDocument() {}

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public String getOriginalName() { return originalName; }
    public String getFileUrl() { return fileUrl; }
    public String getUploaderName() { return uploaderName; }

    public int getDownloadCount() { return downloadCount; }
    public void setDownloadCount(int downloadCount) { this.downloadCount = downloadCount; }

    public boolean isVisibleOnHomepage() { return visibleOnHomepage; }
    public void setVisibleOnHomepage(boolean visibleOnHomepage) { this.visibleOnHomepage = visibleOnHomepage; }

    /**
     * Upper-case extension of the original name (falling back to the title), e.g. "PDF"; "FILE"
     * when neither has one.
     */
    public String getFileExtension() {
        String ext = BoardMedia.extensionOf(originalName);
        if (ext == null) {
            ext = BoardMedia.extensionOf(title);
        }
        return ext != null ? ext.toUpperCase(Locale.US) : "FILE";
    }

    /** Size such as "512 B", "1.5 KB", "2.3 MB". */
    public String getFormattedFileSize() {
        return BoardMedia.formatFileSize(fileSize);
    }
}
