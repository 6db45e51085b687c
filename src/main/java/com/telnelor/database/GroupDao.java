/*
 * Declares the Room queries for the cached_groups table, each returned as a lazy RxJava Single or
 * Completable that runs only when subscribed. Both insert methods replace any existing row with
 * the same id, while updateGroup changes only rows that already exist.
 */
package com.telnelor.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

@Dao
public interface GroupDao {
    
    @Query("SELECT * FROM cached_groups ORDER BY name ASC")
    Single<List<CachedGroup>> getAllGroups();
    
    /**
     * When no row has this id, Room signals an error on the Single instead of emitting null, so
     * callers must handle that case.
     */
    @Query("SELECT * FROM cached_groups WHERE id = :groupId")
    Single<CachedGroup> getGroupById(int groupId);
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertGroups(List<CachedGroup> groups);
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertGroup(CachedGroup group);
    
    @Update
    Completable updateGroup(CachedGroup group);
    
    @Query("UPDATE cached_groups SET memberCount = :memberCount WHERE id = :groupId")
    Completable updateGroupMemberCount(int groupId, int memberCount);
    
    /**
     * The comparison is strict, so a group whose cachedTimestamp equals the given value is kept.
     */
    @Query("DELETE FROM cached_groups WHERE cachedTimestamp < :timestamp")
    Completable deleteOldGroups(long timestamp);
    
    @Query("DELETE FROM cached_groups")
    Completable deleteAllGroups();
}
