/*
 * Defines one row of the cached_board_media table, keyed by id; null String fields are stored as
 * SQL NULL, and deleteOldMedia prunes rows by comparing cachedTimestamp.
 */
package com.telnelor.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "cached_board_media")
public class CachedBoardMedia {
    @PrimaryKey
    public int id;
    public int groupId;
    public int uploadedBy;
    public String uploaderName;
    public String fileName;
    public String fileType;
    public long fileSize;
    public String thumbnailUrl;
    public String mediaUrl;
    public String uploadedAt;
    public int downloadCount;
    public long cachedTimestamp;
}
