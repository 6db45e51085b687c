/*
 * Defines one row of the cached_users table, keyed by id, holding profile fields, contact and
 * presence flags, notification and playback settings, and a cachedTimestamp value.
 */
package com.telnelor.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "cached_users")
public class CachedUser {
    @PrimaryKey
    public int id;
    public String username;
    public String fullName;
    public String avatar;
    public String role;
    public String email;
    public boolean isContact;
    public boolean isOnline;
    public String deviceType;
    public String lastSeen;
    public boolean muteNotifications;
    public boolean autoPlay;
    public long cachedTimestamp;
}
