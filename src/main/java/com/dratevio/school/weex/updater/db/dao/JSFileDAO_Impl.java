/*
 * Stores and reads rows of tb_js_file, each tying a file name and an MD5 string to an update
 * record id, plus a replaced flag. The constructor builds two prepared-statement adapters once:
 * inserts add new rows, and updates rewrite a row matched by its id. Each write method runs in its
 * own transaction on the shared database. Reads bind the key into a pooled query and map each
 * cursor row into a new JSFileEntryModel. They close the cursor and return the query to its pool
 * before returning.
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

import com.dratevio.school.weex.updater.db.model.JSFileEntryModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class JSFileDAO_Impl implements JSFileDAO {
  // Database shared by both adapters and every query. Each write method opens and ends its own
  // transaction on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<JSFileEntryModel> __insertionAdapterOfJSFileEntryModel;

  private final EntityDeletionOrUpdateAdapter<JSFileEntryModel> __updateAdapterOfJSFileEntryModel;

  public JSFileDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // nullif turns an id of 0 into NULL, so the database assigns a new key. Any other id is
    // written as given, and the insert fails if a row already holds that key.
    this.__insertionAdapterOfJSFileEntryModel = new EntityInsertionAdapter<JSFileEntryModel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict throw. Because insert(List) runs inside one
        // transaction, that exception skips setTransactionSuccessful, and every row already
        // written from the same list is rolled back.
        return "INSERT OR ABORT INTO `tb_js_file` (`id`,`update_record_id`,`file_name`,`file_md5`,`replaced`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JSFileEntryModel value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getUpdateId());
        if (value.getFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFileName());
        }
        if (value.getFileMd5() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFileMd5());
        }
        final int _tmp;
        // Booleans are stored as 1 or 0, and the readers map any nonzero value back to true.
        _tmp = value.getReplaced() ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__updateAdapterOfJSFileEntryModel = new EntityDeletionOrUpdateAdapter<JSFileEntryModel>(__db) {
      @Override
      public String createQuery() {
        // The id fills both the SET and the WHERE placeholders, so a row keeps its key and only
        // the other four columns change. A model whose id matches no row changes nothing and adds
        // no row.
        return "UPDATE OR REPLACE `tb_js_file` SET `id` = ?,`update_record_id` = ?,`file_name` = ?,`file_md5` = ?,`replaced` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JSFileEntryModel value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getUpdateId());
        if (value.getFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFileName());
        }
        if (value.getFileMd5() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFileMd5());
        }
        final int _tmp;
        _tmp = value.getReplaced() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.getId());
      }
    };
  }

  @Override
  public void insert(List<JSFileEntryModel> files) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter runs the insert once per list element on the same compiled statement; an empty
      // list writes nothing but still commits. Keys assigned by the database are not written back
      // into the models, so a model inserted with id 0 still holds 0 afterwards.
      __insertionAdapterOfJSFileEntryModel.insert(files);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(JSFileEntryModel file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Inserts turn id 0 into a new key, so no row written through insert holds id 0, and a model
      // still carrying id 0 updates nothing here.
      __updateAdapterOfJSFileEntryModel.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(List<JSFileEntryModel> files) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each model is matched by its own id in turn inside one transaction, so a failure part way
      // through also rolls back the earlier updates.
      __updateAdapterOfJSFileEntryModel.handleMultiple(files);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<JSFileEntryModel> findAllByUpdateId(long updateId) {
    // There is no ORDER BY, so the list comes back in whatever order SQLite returns.
    final String _sql = "select * from tb_js_file where update_record_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, updateId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, and a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_record_id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfFileMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "file_md5");
      final int _cursorIndexOfReplaced = CursorUtil.getColumnIndexOrThrow(_cursor, "replaced");
      // The list is sized from the row count. No matches gives an empty list, never null.
      final List<JSFileEntryModel> _result = new ArrayList<JSFileEntryModel>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final JSFileEntryModel _item;
        _item = new JSFileEntryModel();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpUpdateId;
        _tmpUpdateId = _cursor.getLong(_cursorIndexOfUpdateId);
        _item.setUpdateId(_tmpUpdateId);
        final String _tmpFileName;
        // Each NULL text column is checked first, so the model gets null for a NULL cell.
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        _item.setFileName(_tmpFileName);
        final String _tmpFileMd5;
        if (_cursor.isNull(_cursorIndexOfFileMd5)) {
          _tmpFileMd5 = null;
        } else {
          _tmpFileMd5 = _cursor.getString(_cursorIndexOfFileMd5);
        }
        _item.setFileMd5(_tmpFileMd5);
        final boolean _tmpReplaced;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReplaced);
        _tmpReplaced = _tmp != 0;
        _item.setReplaced(_tmpReplaced);
        _result.add(_item);
      }
      return _result;
    } finally {
      // This runs even when mapping throws, so the cursor is closed and the query object goes back
      // to its pool. The statement must not be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public JSFileEntryModel findById(long id) {
    final String _sql = "select * from tb_js_file where id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_record_id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfFileMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "file_md5");
      final int _cursorIndexOfReplaced = CursorUtil.getColumnIndexOrThrow(_cursor, "replaced");
      final JSFileEntryModel _result;
      // Only the first row is read, and when no row has that id the method returns null, so
      // callers must check.
      if (_cursor.moveToFirst()) {
        _result = new JSFileEntryModel();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpUpdateId;
        _tmpUpdateId = _cursor.getLong(_cursorIndexOfUpdateId);
        _result.setUpdateId(_tmpUpdateId);
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        _result.setFileName(_tmpFileName);
        final String _tmpFileMd5;
        if (_cursor.isNull(_cursorIndexOfFileMd5)) {
          _tmpFileMd5 = null;
        } else {
          _tmpFileMd5 = _cursor.getString(_cursorIndexOfFileMd5);
        }
        _result.setFileMd5(_tmpFileMd5);
        final boolean _tmpReplaced;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReplaced);
        _tmpReplaced = _tmp != 0;
        _result.setReplaced(_tmpReplaced);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because every column is a long, a string or a 0/1 flag handled
  // directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
