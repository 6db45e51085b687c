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
public final class UserDao_Impl implements UserDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CachedUser> __insertionAdapterOfCachedUser;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUserStatus;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldUsers;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllUsers;

  public UserDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCachedUser = new EntityInsertionAdapter<CachedUser>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a row with an existing id overwrite the old one. The placeholder order
        // must match bind indices 1 to 13.
        return "INSERT OR REPLACE INTO `cached_users` (`id`,`username`,`fullName`,`avatar`,`role`,`email`,`isContact`,`isOnline`,`deviceType`,`lastSeen`,`muteNotifications`,`autoPlay`,`cachedTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CachedUser entity) {
        statement.bindLong(1, entity.id);
        // Null strings are bound as SQL NULL, because bindString rejects a null argument.
        if (entity.username == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.username);
        }
        if (entity.fullName == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.fullName);
        }
        if (entity.avatar == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.avatar);
        }
        if (entity.role == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.role);
        }
        if (entity.email == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.email);
        }
        // Booleans are stored as 0/1.
        final int _tmp = entity.isContact ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1 = entity.isOnline ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        if (entity.deviceType == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.deviceType);
        }
        if (entity.lastSeen == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.lastSeen);
        }
        final int _tmp_2 = entity.muteNotifications ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        final int _tmp_3 = entity.autoPlay ? 1 : 0;
        statement.bindLong(12, _tmp_3);
        statement.bindLong(13, entity.cachedTimestamp);
      }
    };
    this.__preparedStmtOfUpdateUserStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE cached_users SET isOnline = ?, lastSeen = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldUsers = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cached_users WHERE cachedTimestamp < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllUsers = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cached_users";
        return _query;
      }
    };
  }

  @Override
  public Completable insertUsers(final List<CachedUser> users) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        // The whole list is written in one transaction, so either every row lands or none does.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCachedUser.insert(users);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable updateUserStatus(final int userId, final boolean isOnline,
      final String lastSeen) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        // The shared statement is released in finally so later calls can acquire it, even when
        // the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserStatus.acquire();
        int _argIndex = 1;
        final int _tmp = isOnline ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (lastSeen == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, lastSeen);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, userId);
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
          __preparedStmtOfUpdateUserStatus.release(_stmt);
        }
      }
    });
  }

  @Override
  public Completable deleteOldUsers(final long timestamp) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldUsers.acquire();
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
          __preparedStmtOfDeleteOldUsers.release(_stmt);
        }
      }
    });
  }

  @Override
  public Completable deleteAllUsers() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      @Nullable
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllUsers.acquire();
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
          __preparedStmtOfDeleteAllUsers.release(_stmt);
        }
      }
    });
  }

  @Override
  public Single<List<CachedUser>> getAllContacts() {
    final String _sql = "SELECT * FROM cached_users WHERE isContact = 1 ORDER BY fullName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Each subscription runs the callable again against the same query.
    return RxRoom.createSingle(new Callable<List<CachedUser>>() {
      @Override
      @NonNull
      public List<CachedUser> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once per run. A missing column throws here, before any
          // row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfIsContact = CursorUtil.getColumnIndexOrThrow(_cursor, "isContact");
          final int _cursorIndexOfIsOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnline");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfMuteNotifications = CursorUtil.getColumnIndexOrThrow(_cursor, "muteNotifications");
          final int _cursorIndexOfAutoPlay = CursorUtil.getColumnIndexOrThrow(_cursor, "autoPlay");
          final int _cursorIndexOfCachedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedTimestamp");
          // When no row matches, the result is an empty list rather than null.
          final List<CachedUser> _result = new ArrayList<CachedUser>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CachedUser _item;
            _item = new CachedUser();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _item.username = null;
            } else {
              _item.username = _cursor.getString(_cursorIndexOfUsername);
            }
            if (_cursor.isNull(_cursorIndexOfFullName)) {
              _item.fullName = null;
            } else {
              _item.fullName = _cursor.getString(_cursorIndexOfFullName);
            }
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _item.avatar = null;
            } else {
              _item.avatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            if (_cursor.isNull(_cursorIndexOfRole)) {
              _item.role = null;
            } else {
              _item.role = _cursor.getString(_cursorIndexOfRole);
            }
            if (_cursor.isNull(_cursorIndexOfEmail)) {
              _item.email = null;
            } else {
              _item.email = _cursor.getString(_cursorIndexOfEmail);
            }
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsContact);
            _item.isContact = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsOnline);
            _item.isOnline = _tmp_1 != 0;
            if (_cursor.isNull(_cursorIndexOfDeviceType)) {
              _item.deviceType = null;
            } else {
              _item.deviceType = _cursor.getString(_cursorIndexOfDeviceType);
            }
            if (_cursor.isNull(_cursorIndexOfLastSeen)) {
              _item.lastSeen = null;
            } else {
              _item.lastSeen = _cursor.getString(_cursorIndexOfLastSeen);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMuteNotifications);
            _item.muteNotifications = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfAutoPlay);
            _item.autoPlay = _tmp_3 != 0;
            _item.cachedTimestamp = _cursor.getLong(_cursorIndexOfCachedTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is finalized, because the Single may
      // be subscribed more than once.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // No type converters are needed, since every column is a primitive or a String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
