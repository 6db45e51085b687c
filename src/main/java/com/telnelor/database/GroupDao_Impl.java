package com.telnelor.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeletionOrUpdateAdapter;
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
public final class GroupDao_Impl implements GroupDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CachedGroup> __insertionAdapterOfCachedGroup;

  private final EntityDeletionOrUpdateAdapter<CachedGroup> __updateAdapterOfCachedGroup;

  private final SharedSQLiteStatement __preparedStmtOfUpdateGroupMemberCount;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldGroups;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllGroups;

  public GroupDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCachedGroup = new EntityInsertionAdapter<CachedGroup>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a row with an existing id overwrite the old one. The placeholder order
        // must match bind indices 1 to 13.
        return "INSERT OR REPLACE INTO `cached_groups` (`id`,`name`,`description`,`avatar`,`visibility`,`createdBy`,`createdAt`,`memberCount`,`isAdmin`,`isModerator`,`isMember`,`cachedTimestamp`,`expiresAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CachedGroup entity) {
        bindGroup(statement, entity);
      }
    };
    this.__updateAdapterOfCachedGroup = new EntityDeletionOrUpdateAdapter<CachedGroup>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The SET list binds indices 1 to 13 in the same order as the INSERT; index 14 is the
        // WHERE key. UPDATE changes no row when the id is not stored yet.
        return "UPDATE OR ABORT `cached_groups` SET `id` = ?,`name` = ?,`description` = ?,`avatar` = ?,`visibility` = ?,`createdBy` = ?,`createdAt` = ?,`memberCount` = ?,`isAdmin` = ?,`isModerator` = ?,`isMember` = ?,`cachedTimestamp` = ?,`expiresAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CachedGroup entity) {
        bindGroup(statement, entity);
        statement.bindLong(14, entity.id);
      }
    };
    this.__preparedStmtOfUpdateGroupMemberCount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE cached_groups SET memberCount = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldGroups = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cached_groups WHERE cachedTimestamp < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllGroups = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cached_groups";
        return _query;
      }
    };
  }

  /**
   * Binds every column at indices 1 to 13, in the column order of the INSERT and UPDATE
   * statements. Booleans are stored as 0/1 and null strings as SQL NULL.
   */
  private static void bindGroup(@NonNull final SupportSQLiteStatement statement,
      @NonNull final CachedGroup entity) {
    statement.bindLong(1, entity.id);
    if (entity.name == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.name);
    }
    if (entity.description == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.description);
    }
    if (entity.avatar == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, entity.avatar);
    }
    if (entity.visibility == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, entity.visibility);
    }
    statement.bindLong(6, entity.createdBy);
    if (entity.createdAt == null) {
      statement.bindNull(7);
    } else {
      statement.bindString(7, entity.createdAt);
    }
    statement.bindLong(8, entity.memberCount);
    final int _tmp = entity.isAdmin ? 1 : 0;
    statement.bindLong(9, _tmp);
    final int _tmp_1 = entity.isModerator ? 1 : 0;
    statement.bindLong(10, _tmp_1);
    final int _tmp_2 = entity.isMember ? 1 : 0;
    statement.bindLong(11, _tmp_2);
    statement.bindLong(12, entity.cachedTimestamp);
    if (entity.expiresAt == null) {
      statement.bindNull(13);
    } else {
      statement.bindString(13, entity.expiresAt);
    }
  }

  @Override
  public Completable insertGroups(final List<CachedGroup> groups) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        // The whole list is written in one transaction, so either every row lands or none does.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCachedGroup.insert(groups);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable insertGroup(final CachedGroup group) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCachedGroup.insert(group);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable updateGroup(final CachedGroup group) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfCachedGroup.handle(group);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable updateGroupMemberCount(final int groupId, final int memberCount) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        // The shared statement is released in finally so later calls can acquire it, even when
        // the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateGroupMemberCount.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, memberCount);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, groupId);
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
          __preparedStmtOfUpdateGroupMemberCount.release(_stmt);
        }
      }
    });
  }

  @Override
  public Completable deleteOldGroups(final long timestamp) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldGroups.acquire();
        int _argIndex = 1;
        // Only rows strictly older than the cutoff are deleted.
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
          __preparedStmtOfDeleteOldGroups.release(_stmt);
        }
      }
    });
  }

  @Override
  public Completable deleteAllGroups() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllGroups.acquire();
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
          __preparedStmtOfDeleteAllGroups.release(_stmt);
        }
      }
    });
  }

  @Override
  public Single<List<CachedGroup>> getAllGroups() {
    final String _sql = "SELECT * FROM cached_groups ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Each subscription runs the callable again against the same query.
    return RxRoom.createSingle(new Callable<List<CachedGroup>>() {
      @Override
      @NonNull
      public List<CachedGroup> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // When the table is empty, the result is an empty list rather than null.
          final int[] _index = groupColumnIndices(_cursor);
          final List<CachedGroup> _result = new ArrayList<CachedGroup>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(readGroup(_cursor, _index));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is finalized, because the Single
      // may be subscribed more than once.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<CachedGroup> getGroupById(final int groupId) {
    final String _sql = "SELECT * FROM cached_groups WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupId);
    // With no matching row the callable returns null, and RxRoom fails the Single with an error.
    return RxRoom.createSingle(new Callable<CachedGroup>() {
      @Override
      @Nullable
      public CachedGroup call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int[] _index = groupColumnIndices(_cursor);
          final CachedGroup _result;
          if (_cursor.moveToFirst()) {
            _result = readGroup(_cursor, _index);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Looks up the column positions once per run, in entity field order. A missing column throws
   * here, before any row is read.
   */
  @NonNull
  private static int[] groupColumnIndices(@NonNull final Cursor _cursor) {
    return new int[] {
        CursorUtil.getColumnIndexOrThrow(_cursor, "id"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "name"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "description"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "avatar"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "visibility"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "memberCount"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "isAdmin"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "isModerator"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "isMember"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "cachedTimestamp"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt")};
  }

  /**
   * Reads the cursor's current row, using the positions from groupColumnIndices.
   */
  @NonNull
  private static CachedGroup readGroup(@NonNull final Cursor _cursor, @NonNull final int[] _index) {
    final CachedGroup _item = new CachedGroup();
    _item.id = _cursor.getInt(_index[0]);
    _item.name = _cursor.isNull(_index[1]) ? null : _cursor.getString(_index[1]);
    _item.description = _cursor.isNull(_index[2]) ? null : _cursor.getString(_index[2]);
    _item.avatar = _cursor.isNull(_index[3]) ? null : _cursor.getString(_index[3]);
    _item.visibility = _cursor.isNull(_index[4]) ? null : _cursor.getString(_index[4]);
    _item.createdBy = _cursor.getInt(_index[5]);
    _item.createdAt = _cursor.isNull(_index[6]) ? null : _cursor.getString(_index[6]);
    _item.memberCount = _cursor.getInt(_index[7]);
    // Booleans are stored as 0/1; any non-zero value reads as true.
    _item.isAdmin = _cursor.getInt(_index[8]) != 0;
    _item.isModerator = _cursor.getInt(_index[9]) != 0;
    _item.isMember = _cursor.getInt(_index[10]) != 0;
    _item.cachedTimestamp = _cursor.getLong(_index[11]);
    _item.expiresAt = _cursor.isNull(_index[12]) ? null : _cursor.getString(_index[12]);
    return _item;
  }

  // No type converters are needed, since every column is a primitive or a String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
