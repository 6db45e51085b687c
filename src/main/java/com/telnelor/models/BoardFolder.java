package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Gson model of a folder in a board's file area (GET board/folders/{boardId}, board/folder/{folderId}).
 * createdAt is a Date: ApiClient's Gson reads the server's "yyyy-MM-dd HH:mm:ss" into it, and
 * BoardFolderAdapter formats it with a SimpleDateFormat.
 */
public class BoardFolder {
    @SerializedName("id")
    private int id;

    @SerializedName("folder_name")
    private String folderName;

    /** Colour like "#1976D2"; null or empty means the default colour. */
    @SerializedName("folder_color")
    private String folderColor;

    @SerializedName("file_count")
    private int fileCount;

    @SerializedName("subfolder_count")
    private int subfolderCount;

    @SerializedName("created_at")
    private Date createdAt;

    public BoardFolder() {}

    /** A folder known only by id and name, such as the one a screen starts in. */
    public BoardFolder(int id, String folderName) {
        this.id = id;
        this.folderName = folderName;
    }

    public int getId() { return id; }
    public String getFolderName() { return folderName; }
    public String getFolderColor() { return folderColor; }
    public int getFileCount() { return fileCount; }
    public int getSubfolderCount() { return subfolderCount; }
    public Date getCreatedAt() { return createdAt; }

    public boolean hasFiles() { return fileCount > 0; }
    public boolean hasSubfolders() { return subfolderCount > 0; }
}
