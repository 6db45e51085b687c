/*
 * Defines one row of the cached_groups table, keyed by id, holding group details and membership
 * and role flags; GroupDao replaces, updates, prunes by cachedTimestamp and clears these rows.
 */
package com.telnelor.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "cached_groups")
public class CachedGroup {
    @PrimaryKey
    public int id;
    public String name;
    public String description;
    public String avatar;
    public String visibility;
    public int createdBy;
    public String createdAt;
    public int memberCount;
    public boolean isAdmin;
    public boolean isModerator;
    public boolean isMember;
    public long cachedTimestamp;
    public String expiresAt;
}
