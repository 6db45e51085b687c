package com.telnelor.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

/**
 * Board media rows cached per group. CacheManager replaces a group's rows by deleting them and
 * inserting the fresh list, and drops rows older than its cleanup threshold.
 */
@Dao
public interface BoardMediaDao {

    /**
     * Newest first by the uploadedAt text; an unknown group gives an empty list.
     */
    @Query("SELECT * FROM cached_board_media WHERE groupId = :groupId ORDER BY uploadedAt DESC")
    Single<List<CachedBoardMedia>> getMediaByGroupId(int groupId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertMedia(List<CachedBoardMedia> media);

    @Query("DELETE FROM cached_board_media WHERE groupId = :groupId")
    Completable deleteMediaByGroupId(int groupId);

    /**
     * Deletes rows whose cachedTimestamp is strictly below the given time.
     */
    @Query("DELETE FROM cached_board_media WHERE cachedTimestamp < :timestamp")
    Completable deleteOldMedia(long timestamp);
}
