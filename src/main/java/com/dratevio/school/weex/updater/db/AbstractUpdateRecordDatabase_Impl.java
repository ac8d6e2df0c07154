/*
 * Builds the Room database that holds update records and the script files tied to each record.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and validates the
 * two tables, and the DAO getters lazily hand out one instance each. tb_js_file rows point at
 * tb_update_record through a cascading foreign key, which only takes effect because onOpen
 * switches foreign keys on. clearAllTables empties both tables in one transaction, then
 * checkpoints and vacuums the file.
 */
package com.dratevio.school.weex.updater.db;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dratevio.school.weex.updater.db.dao.JSFileDAO;
import com.dratevio.school.weex.updater.db.dao.JSFileDAO_Impl;
import com.dratevio.school.weex.updater.db.dao.UpdateRecordDAO;
import com.dratevio.school.weex.updater.db.dao.UpdateRecordDAO_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AbstractUpdateRecordDatabase_Impl extends AbstractUpdateRecordDatabase {
   /**
    * Volatile so that the double-checked locking in getJSFileDAO publishes a fully built DAO to
    * other threads; the same holds for the field below.
    */
   private volatile JSFileDAO _jSFileDAO;

   private volatile UpdateRecordDAO _updateRecordDAO;

   protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // Schema version 1 goes to the delegate, which RoomOpenHelper compares with the stored
      // version to choose between creating, migrating or dropping. The first string after the
      // delegate matches the identity_hash row written in createAllTables, and that match is how a
      // later open recognises the same schema.
      final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
         public void createAllTables(SupportSQLiteDatabase _db) {
            // AUTOINCREMENT keeps SQLite from reusing an id after rows are deleted.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_update_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `update_time` TEXT NOT NULL, `success` INTEGER NOT NULL)");
            // ON DELETE CASCADE removes a record's file rows along with it, but only on
            // connections where foreign_keys is on.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_js_file` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `update_record_id` INTEGER NOT NULL, `file_name` TEXT NOT NULL, `file_md5` TEXT NOT NULL, `replaced` INTEGER NOT NULL, FOREIGN KEY(`update_record_id`) REFERENCES `tb_update_record`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            // Indexing the foreign key column lets lookups by record and cascade deletes avoid
            // scanning the whole file table.
            _db.execSQL("CREATE INDEX IF NOT EXISTS `index_tb_js_file_update_record_id` ON `tb_js_file` (`update_record_id`)");
            _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // INSERT OR REPLACE keeps a single master row with this id, overwriting any earlier
            // hash.
            _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd2561312810acc82257e256495abb30e')");
         }

         public void dropAllTables(SupportSQLiteDatabase _db) {
            _db.execSQL("DROP TABLE IF EXISTS `tb_update_record`");
            _db.execSQL("DROP TABLE IF EXISTS `tb_js_file`");
            // After the drop, each registered RoomDatabase.Callback is told through
            // onDestructiveMigration; mCallbacks is null when none were added.
            if (AbstractUpdateRecordDatabase_Impl.this.mCallbacks != null) {
               int _size = AbstractUpdateRecordDatabase_Impl.this.mCallbacks.size();

               for (int _i = 0; _i < _size; _i++) {
                  ((RoomDatabase.Callback)AbstractUpdateRecordDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
               }
            }

         }

         // Only forwards creation to the callbacks; RoomOpenHelper has already run createAllTables
         // by this point.
         public void onCreate(SupportSQLiteDatabase _db) {
            if (AbstractUpdateRecordDatabase_Impl.this.mCallbacks != null) {
               int _size = AbstractUpdateRecordDatabase_Impl.this.mCallbacks.size();

               for (int _i = 0; _i < _size; _i++) {
                  ((RoomDatabase.Callback)AbstractUpdateRecordDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
               }
            }

         }

         public void onOpen(SupportSQLiteDatabase _db) {
            // mDatabase must be set before internalInitInvalidationTracker, which works on this
            // connection.
            AbstractUpdateRecordDatabase_Impl.this.mDatabase = _db;
            // SQLite leaves foreign keys off on each new connection, so without this the cascade
            // on tb_js_file would not fire.
            _db.execSQL("PRAGMA foreign_keys = ON");
            AbstractUpdateRecordDatabase_Impl.this.internalInitInvalidationTracker(_db);
            if (AbstractUpdateRecordDatabase_Impl.this.mCallbacks != null) {
               int _size = AbstractUpdateRecordDatabase_Impl.this.mCallbacks.size();

               for (int _i = 0; _i < _size; _i++) {
                  ((RoomDatabase.Callback)AbstractUpdateRecordDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
               }
            }

         }

         public void onPreMigrate(SupportSQLiteDatabase _db) {
            // Removes any full-text-search sync triggers before a migration; this schema declares
            // no FTS tables.
            DBUtil.dropFtsSyncTriggers(_db);
         }

         public void onPostMigrate(SupportSQLiteDatabase _db) {
         }

         // Compares each table's expected columns, foreign keys and indices with what
         // TableInfo.read finds on disk, stopping at the first mismatch. A false result makes the
         // open fail with the Expected and Found text.
         public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
            HashMap<String, TableInfo.Column> _columnsTbUpdateRecord = new HashMap<String, TableInfo.Column>(3);
            // Column arguments are name, SQL type, not-null, primary key position (1 for id, 0 for
            // the rest), default value and origin.
            _columnsTbUpdateRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsTbUpdateRecord.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsTbUpdateRecord.put("success", new TableInfo.Column("success", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            HashSet<TableInfo.ForeignKey> _foreignKeysTbUpdateRecord = new HashSet<TableInfo.ForeignKey>(0);
            HashSet<TableInfo.Index> _indicesTbUpdateRecord = new HashSet<TableInfo.Index>(0);
            TableInfo _infoTbUpdateRecord = new TableInfo("tb_update_record", _columnsTbUpdateRecord, _foreignKeysTbUpdateRecord, _indicesTbUpdateRecord);
            TableInfo _existingTbUpdateRecord = TableInfo.read(_db, "tb_update_record");
            if (!_infoTbUpdateRecord.equals(_existingTbUpdateRecord)) {
               return new RoomOpenHelper.ValidationResult(false, "tb_update_record(com.dratevio.school.weex.updater.db.model.UpdateRecordModel).\n Expected:\n" + _infoTbUpdateRecord + "\n" + " Found:\n" + _existingTbUpdateRecord);
            } else {
               HashMap<String, TableInfo.Column> _columnsTbJsFile = new HashMap<String, TableInfo.Column>(5);
               _columnsTbJsFile.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
               _columnsTbJsFile.put("update_record_id", new TableInfo.Column("update_record_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
               _columnsTbJsFile.put("file_name", new TableInfo.Column("file_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
               _columnsTbJsFile.put("file_md5", new TableInfo.Column("file_md5", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
               _columnsTbJsFile.put("replaced", new TableInfo.Column("replaced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
               HashSet<TableInfo.ForeignKey> _foreignKeysTbJsFile = new HashSet<TableInfo.ForeignKey>(1);
               // Arguments are the referenced table, the on-delete action, the on-update action,
               // then the columns; they must match the CREATE TABLE clause or validation fails.
               _foreignKeysTbJsFile.add(new TableInfo.ForeignKey("tb_update_record", "CASCADE", "NO ACTION", Arrays.asList("update_record_id"), Arrays.asList("id")));
               HashSet<TableInfo.Index> _indicesTbJsFile = new HashSet<TableInfo.Index>(1);
               _indicesTbJsFile.add(new TableInfo.Index("index_tb_js_file_update_record_id", false, Arrays.asList("update_record_id"), Arrays.asList("ASC")));
               TableInfo _infoTbJsFile = new TableInfo("tb_js_file", _columnsTbJsFile, _foreignKeysTbJsFile, _indicesTbJsFile);
               TableInfo _existingTbJsFile = TableInfo.read(_db, "tb_js_file");
               if (!_infoTbJsFile.equals(_existingTbJsFile)) {
                  return new RoomOpenHelper.ValidationResult(false, "tb_js_file(com.dratevio.school.weex.updater.db.model.JSFileEntryModel).\n Expected:\n" + _infoTbJsFile + "\n" + " Found:\n" + _existingTbJsFile);
               } else {
                  return new RoomOpenHelper.ValidationResult(true, null);
               }
            }
         }
      }, "d2561312810acc82257e256495abb30e", "eb72b7d7c2c8fb4c623a254f19dcae9f");
      // The helper uses the configured file name and factory; all create, open and validate logic
      // lives in the callback above.
      final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
      final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
      return _helper;
   }

   protected InvalidationTracker createInvalidationTracker() {
      // With no FTS shadow tables and no views, both maps are empty and only the two real tables
      // are tracked for change notifications.
      final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
      HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
      return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tb_update_record","tb_js_file");
   }

   public void clearAllTables() {
      // Throws if called on the main thread, since the deletes and VACUUM block.
      super.assertNotMainThread();
      final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
      try {
        if (!_supportsDeferForeignKeys) {
            _db.execSQL("PRAGMA foreign_keys = FALSE");
        }
         super.beginTransaction();
        if (_supportsDeferForeignKeys) {
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
        }
         // With checks deferred or off, the order of these two deletes cannot trip the foreign key
         // mid-transaction.
         _db.execSQL("DELETE FROM `tb_update_record`");
         _db.execSQL("DELETE FROM `tb_js_file`");
         super.setTransactionSuccessful();
      } finally {
         // Ending in finally rolls back a failed delete, and on older versions foreign keys are
         // switched back on even after a failure.
         super.endTransaction();
        if (!_supportsDeferForeignKeys) {
            _db.execSQL("PRAGMA foreign_keys = TRUE");
        }
         // A full WAL checkpoint writes pending pages into the main file before VACUUM shrinks it.
         // VACUUM cannot run inside a transaction, hence the inTransaction check.
         _db.query("PRAGMA wal_checkpoint(FULL)").close();
        if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
        }
      }
   }

   /**
    * Maps each DAO interface to the type converters its implementation declares, so Room can check
    * that they were supplied.
    */
   protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
      HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
      _typeConvertersMap.put(JSFileDAO.class, JSFileDAO_Impl.getRequiredConverters());
      _typeConvertersMap.put(UpdateRecordDAO.class, UpdateRecordDAO_Impl.getRequiredConverters());
      return _typeConvertersMap;
   }

   public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
      final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
      return _autoMigrationSpecsSet;
   }

   public List<Migration> getAutoMigrations(
       Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
      // There are no auto-migrations, matching the empty spec set above.
      List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
      return _autoMigrations;
   }

   /**
    * Double-checked locking: an unlocked read serves the common case, and the locked re-check
    * ensures only one JSFileDAO_Impl is built even when first calls race.
    */
   public JSFileDAO getJSFileDAO() {
      if (_jSFileDAO != null) {
         return _jSFileDAO;
      } else {
         synchronized(this) {
            if(_jSFileDAO == null) {
               _jSFileDAO = new JSFileDAO_Impl(this);
            }
            return _jSFileDAO;
         }
      }
   }

   /**
    * Same lazy single-instance pattern as getJSFileDAO, locking on the same monitor.
    */
   public UpdateRecordDAO getUpdateRecordDAO() {
      if (_updateRecordDAO != null) {
         return _updateRecordDAO;
      } else {
         synchronized(this) {
            if(_updateRecordDAO == null) {
               _updateRecordDAO = new UpdateRecordDAO_Impl(this);
            }
            return _updateRecordDAO;
         }
      }
   }
}
