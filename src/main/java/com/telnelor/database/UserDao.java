package com.telnelor.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

/**
 * Cached users, used by CacheManager for the offline contact list.
 */
@Dao
public interface UserDao {

    /**
     * Only rows marked as contacts, sorted by full name; rows without a full name come first, as
     * SQLite sorts NULL before text.
     */
    @Query("SELECT * FROM cached_users WHERE isContact = 1 ORDER BY fullName ASC")
    Single<List<CachedUser>> getAllContacts();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertUsers(List<CachedUser> users);

    /**
     * Changes only isOnline and lastSeen of an existing row; an unknown id changes nothing.
     */
    @Query("UPDATE cached_users SET isOnline = :isOnline, lastSeen = :lastSeen WHERE id = :userId")
    Completable updateUserStatus(int userId, boolean isOnline, String lastSeen);

    @Query("DELETE FROM cached_users WHERE cachedTimestamp < :timestamp")
    Completable deleteOldUsers(long timestamp);

    @Query("DELETE FROM cached_users")
    Completable deleteAllUsers();
}
