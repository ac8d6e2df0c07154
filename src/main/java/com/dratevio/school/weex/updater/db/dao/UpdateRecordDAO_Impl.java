/*
 * Persists and looks up rows of tb_update_record, each holding an id, an update time kept as a
 * string, and a success flag. The constructor builds one insert adapter and one update adapter
 * over the shared database. Each write method wraps its single statement in its own transaction.
 * The three lookups select by id, by exact time string, or by highest id. Each maps at most one
 * cursor row into a new UpdateRecordModel and returns null when nothing matches.
 */
package com.dratevio.school.weex.updater.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dratevio.school.weex.updater.db.model.UpdateRecordModel;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UpdateRecordDAO_Impl implements UpdateRecordDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UpdateRecordModel> __insertionAdapterOfUpdateRecordModel;

  private final EntityDeletionOrUpdateAdapter<UpdateRecordModel> __updateAdapterOfUpdateRecordModel;

  public UpdateRecordDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // nullif turns an id of 0 into NULL, so a new key is assigned. A nonzero id that is already
    // held by a row makes the insert fail.
    this.__insertionAdapterOfUpdateRecordModel = new EntityInsertionAdapter<UpdateRecordModel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT turns a constraint conflict into an exception, which leaves the surrounding
        // transaction uncommitted.
        return "INSERT OR ABORT INTO `tb_update_record` (`id`,`update_time`,`success`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UpdateRecordModel value) {
        stmt.bindLong(1, value.getId());
        if (value.getUpdateTime() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUpdateTime());
        }
        final int _tmp;
        // success is kept as 1 or 0 and read back as true for any nonzero value.
        _tmp = value.getSuccess() ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    this.__updateAdapterOfUpdateRecordModel = new EntityDeletionOrUpdateAdapter<UpdateRecordModel>(__db) {
      @Override
      public String createQuery() {
        // id is bound to both the SET and WHERE slots, so only update_time and success change. A
        // record whose id matches no row is skipped silently, and no new row is inserted.
        return "UPDATE OR REPLACE `tb_update_record` SET `id` = ?,`update_time` = ?,`success` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UpdateRecordModel value) {
        stmt.bindLong(1, value.getId());
        if (value.getUpdateTime() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUpdateTime());
        }
        final int _tmp;
        _tmp = value.getSuccess() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getId());
      }
    };
  }

  @Override
  public void insert(UpdateRecordModel record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The key assigned for id 0 is neither returned nor stored into record, so the caller's
      // object still holds 0 after this call.
      __insertionAdapterOfUpdateRecordModel.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(UpdateRecordModel record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A record still holding id 0 updates nothing, because inserts turn id 0 into a freshly
      // assigned key.
      __updateAdapterOfUpdateRecordModel.handle(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public UpdateRecordModel findById(long id) {
    final String _sql = "select * from tb_update_record where id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "success");
      final UpdateRecordModel _result;
      // Only the first row is read, and if no row has that id the result is null.
      if (_cursor.moveToFirst()) {
        _result = new UpdateRecordModel();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        _result.setUpdateTime(_tmpUpdateTime);
        final boolean _tmpSuccess;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSuccess);
        _tmpSuccess = _tmp != 0;
        _result.setSuccess(_tmpSuccess);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UpdateRecordModel findByUpdateTime(String updateTime) {
    final String _sql = "select * from tb_update_record where update_time=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null updateTime binds SQL NULL, and update_time=NULL is never true in SQL. A null argument
    // therefore always yields a null result, even when some rows have a NULL time.
    if (updateTime == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, updateTime);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "success");
      final UpdateRecordModel _result;
      // The query has no ORDER BY, so when several rows share the same time, which one is returned
      // is not fixed.
      if (_cursor.moveToFirst()) {
        _result = new UpdateRecordModel();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        _result.setUpdateTime(_tmpUpdateTime);
        final boolean _tmpSuccess;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSuccess);
        _tmpSuccess = _tmp != 0;
        _result.setSuccess(_tmpSuccess);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UpdateRecordModel findNewest() {
    // Newest means highest id, not latest update_time. With ids 3, 7 and 5, the row with id 7 is
    // returned, and an empty table gives null.
    final String _sql = "select * from tb_update_record order by id desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "success");
      final UpdateRecordModel _result;
      if (_cursor.moveToFirst()) {
        _result = new UpdateRecordModel();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        _result.setUpdateTime(_tmpUpdateTime);
        final boolean _tmpSuccess;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSuccess);
        _tmpSuccess = _tmp != 0;
        _result.setSuccess(_tmpSuccess);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query returned on every path, including a mapping
      // exception.
      _cursor.close();
      _statement.release();
    }
  }

  // The list is empty because no type converters are used; the string and flag columns are bound
  // and read directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
