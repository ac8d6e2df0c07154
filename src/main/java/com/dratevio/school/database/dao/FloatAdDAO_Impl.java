/*
 * Runs the three FloatAdDAO operations against tb_float_ad through the RoomDatabase it is given.
 * Insert and update share one binding of the four columns, and each write runs in its own
 * transaction. The lookup reads at most one row back into a FloatAdModel.
 */
package com.dratevio.school.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dratevio.school.database.model.FloatAdModel;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO implementation for tb_float_ad, written in the shape room-compiler emits.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FloatAdDAO_Impl implements FloatAdDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FloatAdModel> __insertionAdapterOfFloatAdModel;

  private final EntityDeletionOrUpdateAdapter<FloatAdModel> __updateAdapterOfFloatAdModel;

  public FloatAdDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFloatAdModel = new EntityInsertionAdapter<FloatAdModel>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL so SQLite assigns a new id. Any other id is inserted
        // as given, and a clash aborts the insert with a constraint error.
        return "INSERT OR ABORT INTO `tb_float_ad` (`id`,`userId`,`currentDate`,`display`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FloatAdModel value) {
        bindModel(stmt, value);
      }
    };
    this.__updateAdapterOfFloatAdModel = new EntityDeletionOrUpdateAdapter<FloatAdModel>(__db) {
      @Override
      public String createQuery() {
        // Matches the row by id only; a model whose id is not stored changes nothing and raises no
        // error.
        return "UPDATE OR ABORT `tb_float_ad` SET `id` = ?,`userId` = ?,`currentDate` = ?,`display` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FloatAdModel value) {
        bindModel(stmt, value);
        // The fifth parameter is the WHERE id, bound after the four SET values.
        stmt.bindLong(5, value.id);
      }
    };
  }

  // Null strings bind as SQL NULL, and display binds as 1 or 0 to fit the INTEGER NOT NULL column.
  private static void bindModel(SupportSQLiteStatement stmt, FloatAdModel value) {
    stmt.bindLong(1, value.id);
    if (value.userId == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.userId);
    }
    if (value.currentDate == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.currentDate);
    }
    stmt.bindLong(4, value.display ? 1 : 0);
  }

  @Override
  public void saveFloatAd(FloatAdModel model) {
    // Fails fast when a coroutine transaction is active, since this blocking call cannot join it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFloatAdModel.insert(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateFloatAd(FloatAdModel model) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected row count is discarded, so callers cannot tell whether a row matched.
      __updateAdapterOfFloatAdModel.handle(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public FloatAdModel getFloatAd(String userId) {
    final String _sql = "select * from tb_float_ad where userId = ? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // With a null userId the query compares with NULL, which is never true in SQL. The result is
    // then null even if rows with a null userId exist.
    if (userId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws if the result lacks any of the four columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfCurrentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "currentDate");
      final int _cursorIndexOfDisplay = CursorUtil.getColumnIndexOrThrow(_cursor, "display");
      final FloatAdModel _result;
      // An empty result gives null. With several rows for one user, the first row SQLite returns
      // is used, as the query has no ORDER BY.
      if (_cursor.moveToFirst()) {
        _result = new FloatAdModel();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.userId = _cursor.isNull(_cursorIndexOfUserId) ? null : _cursor.getString(_cursorIndexOfUserId);
        _result.currentDate = _cursor.isNull(_cursorIndexOfCurrentDate) ? null : _cursor.getString(_cursorIndexOfCurrentDate);
        _result.display = _cursor.getInt(_cursorIndexOfDisplay) != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Closing the cursor and releasing the pooled statement happen even when reading throws.
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
