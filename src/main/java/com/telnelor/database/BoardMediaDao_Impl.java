/*
 * Stores and reads cached board media rows in the cached_board_media table of a Room database, and
 * exposes each operation as a lazy RxJava Completable or Single. The constructor prepares one
 * insertion adapter and two reusable delete statements, all bound to the same database handle.
 * Every write runs inside a transaction that commits only if the statement finishes without
 * throwing. The read binds its group id when the method is called but opens the cursor only when
 * the Single runs, then copies each row back into a CachedBoardMedia field by field.
 */
package com.telnelor.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.rxjava3.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BoardMediaDao_Impl implements BoardMediaDao {
  // Database handle shared by every transaction and query below; the adapter and both statements
  // are built on this same instance.
  private final RoomDatabase __db;

  // Writes whole entities with INSERT OR REPLACE, so a row whose id already exists is replaced
  // instead of raising a primary key conflict.
  private final EntityInsertionAdapter<CachedBoardMedia> __insertionAdapterOfCachedBoardMedia;

  // Compiled once and handed out through acquire and release, so repeated deletes reuse the
  // statement instead of recompiling the SQL.
  private final SharedSQLiteStatement __preparedStmtOfDeleteMediaByGroupId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldMedia;

  public BoardMediaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCachedBoardMedia = new EntityInsertionAdapter<CachedBoardMedia>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `cached_board_media` (`id`,`groupId`,`uploadedBy`,`uploaderName`,`fileName`,`fileType`,`fileSize`,`thumbnailUrl`,`mediaUrl`,`uploadedAt`,`downloadCount`,`cachedTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CachedBoardMedia entity) {
        // Placeholder positions must match the column list in createQuery, from id at 1 to
        // cachedTimestamp at 12; reordering either side writes values into the wrong columns.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.groupId);
        statement.bindLong(3, entity.uploadedBy);
        // Each nullable String is bound as SQL NULL instead of passed to bindString, which rejects
        // null; the int and long fields always have a value to bind.
        if (entity.uploaderName == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.uploaderName);
        }
        if (entity.fileName == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.fileName);
        }
        if (entity.fileType == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.fileType);
        }
        statement.bindLong(7, entity.fileSize);
        if (entity.thumbnailUrl == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.thumbnailUrl);
        }
        if (entity.mediaUrl == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.mediaUrl);
        }
        if (entity.uploadedAt == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.uploadedAt);
        }
        statement.bindLong(11, entity.downloadCount);
        statement.bindLong(12, entity.cachedTimestamp);
      }
    };
    this.__preparedStmtOfDeleteMediaByGroupId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cached_board_media WHERE groupId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldMedia = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The comparison is strict: with a timestamp of 1000, a row cached at 999 is deleted and a
        // row cached at 1000 is kept.
        final String _query = "DELETE FROM cached_board_media WHERE cachedTimestamp < ?";
        return _query;
      }
    };
  }

  @Override
  public Completable insertMedia(final List<CachedBoardMedia> media) {
    // Nothing touches the database until the Completable is subscribed, and each new subscription
    // runs the insert again.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        // The whole batch goes in one transaction. If a row fails, setTransactionSuccessful is
        // skipped, endTransaction rolls back the earlier rows, and the exception reaches onError.
        // An empty list commits with no change.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCachedBoardMedia.insert(media);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable deleteMediaByGroupId(final int groupId) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        // The argument is bound before the transaction opens. The outer finally returns the
        // statement even when the delete throws, so later calls can acquire it again.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMediaByGroupId.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, groupId);
        try {
          __db.beginTransaction();
          try {
            // Matching zero rows is not an error; the Completable still completes.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return null;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteMediaByGroupId.release(_stmt);
        }
      }
    });
  }

  @Override
  public Completable deleteOldMedia(final long timestamp) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldMedia.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, timestamp);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return null;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOldMedia.release(_stmt);
        }
      }
    });
  }

  @Override
  public Single<List<CachedBoardMedia>> getMediaByGroupId(final int groupId) {
    // uploadedAt is a text column, so rows sort by string comparison: "9" comes before "10" in
    // descending order. NULL values sort lowest in SQLite and so come last.
    final String _sql = "SELECT * FROM cached_board_media WHERE groupId = ? ORDER BY uploadedAt DESC";
    // The query is taken from the pool and bound when this method is called, not on subscription,
    // so every subscription of the returned Single uses this groupId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupId);
    return RxRoom.createSingle(new Callable<List<CachedBoardMedia>>() {
      @Override
      @NonNull
      public List<CachedBoardMedia> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop; a missing column throws
          // here instead of filling the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfUploadedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedBy");
          final int _cursorIndexOfUploaderName = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaderName");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfMediaUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaUrl");
          final int _cursorIndexOfUploadedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedAt");
          final int _cursorIndexOfDownloadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadCount");
          final int _cursorIndexOfCachedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedTimestamp");
          // The list is sized from the row count, and a group with no rows yields an empty list
          // rather than an error.
          final List<CachedBoardMedia> _result = new ArrayList<CachedBoardMedia>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CachedBoardMedia _item;
            _item = new CachedBoardMedia();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _item.groupId = _cursor.getInt(_cursorIndexOfGroupId);
            _item.uploadedBy = _cursor.getInt(_cursorIndexOfUploadedBy);
            if (_cursor.isNull(_cursorIndexOfUploaderName)) {
              _item.uploaderName = null;
            } else {
              _item.uploaderName = _cursor.getString(_cursorIndexOfUploaderName);
            }
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _item.fileName = null;
            } else {
              _item.fileName = _cursor.getString(_cursorIndexOfFileName);
            }
            if (_cursor.isNull(_cursorIndexOfFileType)) {
              _item.fileType = null;
            } else {
              _item.fileType = _cursor.getString(_cursorIndexOfFileType);
            }
            // fileSize and cachedTimestamp are read as long to match their fields, while id,
            // groupId, uploadedBy and downloadCount are read as int.
            _item.fileSize = _cursor.getLong(_cursorIndexOfFileSize);
            if (_cursor.isNull(_cursorIndexOfThumbnailUrl)) {
              _item.thumbnailUrl = null;
            } else {
              _item.thumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
            }
            if (_cursor.isNull(_cursorIndexOfMediaUrl)) {
              _item.mediaUrl = null;
            } else {
              _item.mediaUrl = _cursor.getString(_cursorIndexOfMediaUrl);
            }
            if (_cursor.isNull(_cursorIndexOfUploadedAt)) {
              _item.uploadedAt = null;
            } else {
              _item.uploadedAt = _cursor.getString(_cursorIndexOfUploadedAt);
            }
            _item.downloadCount = _cursor.getInt(_cursorIndexOfDownloadCount);
            _item.cachedTimestamp = _cursor.getLong(_cursorIndexOfCachedTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound query is released only when this callable is garbage-collected, because the
        // Single can be subscribed more than once and each run needs the bound statement.
        _statement.release();
      }
    });
  }

  // The list is empty because every column maps straight to an int, long or String field, so no
  // type converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
