/*
 * Implements the two-table ad database for Room. The open helper creates tb_float_ad and
 * tb_main_pop_ad with one shared column layout and records the identity hash. On every open it
 * checks both the hash and each table's columns before the database is used. onOpen hands the
 * opened database to Room and starts the invalidation tracker that watches both tables. The DAO
 * accessors create each DAO lazily, once per database instance, and clearAllTables empties both
 * tables in one transaction.
 */
package com.dratevio.school.database;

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

import com.dratevio.school.database.dao.FloatAdDAO;
import com.dratevio.school.database.dao.FloatAdDAO_Impl;
import com.dratevio.school.database.dao.MainPopAdDAO;
import com.dratevio.school.database.dao.MainPopAdDAO_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation for school.db (tb_float_ad, tb_main_pop_ad), written in the shape
 * room-compiler emits, like AbstractUpdateRecordDatabase_Impl.
 */
public final class AbstractAppDatabase_Impl extends AbstractAppDatabase {
   /**
    * Shared by creation, dropping, validation, invalidation tracking and clearing, so a table
    * added here gets the same four columns everywhere.
    */
   private static final String[] TABLES = {"tb_float_ad", "tb_main_pop_ad"};

   /**
    * Written into room_master_table on creation and compared by Room on every open. A stored hash
    * that matches neither this one nor the legacy hash passed below makes opening fail.
    */
   private static final String IDENTITY_HASH = "5b0d3c1f0b7a4e1f9c2d8e6a4f3b2c1d";

   private volatile FloatAdDAO _floatAdDAO;

   private volatile MainPopAdDAO _mainPopAdDAO;

   protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // A database file at a version other than 1 goes through Room's migration handling instead
      // of createAllTables.
      final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
         public void createAllTables(SupportSQLiteDatabase _db) {
            for (String table : TABLES) {
               // With AUTOINCREMENT, SQLite never reuses an id after deletion, and an id of 0 that
               // the DAOs turn into NULL gets the next free value.
               _db.execSQL("CREATE TABLE IF NOT EXISTS `" + table + "` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT, `currentDate` TEXT, `display` INTEGER NOT NULL)");
            }
            _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // INSERT OR REPLACE keeps a single row under the fixed id, so recreating the tables
            // rewrites the hash instead of adding another row.
            _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
         }

         // Used on destructive migration: both tables are dropped and registered callbacks are
         // told, after which Room recreates the tables through createAllTables.
         public void dropAllTables(SupportSQLiteDatabase _db) {
            for (String table : TABLES) {
               _db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
            }
            if (AbstractAppDatabase_Impl.this.mCallbacks != null) {
               for (RoomDatabase.Callback _callback : AbstractAppDatabase_Impl.this.mCallbacks) {
                  _callback.onDestructiveMigration(_db);
               }
            }
         }

         public void onCreate(SupportSQLiteDatabase _db) {
            if (AbstractAppDatabase_Impl.this.mCallbacks != null) {
               for (RoomDatabase.Callback _callback : AbstractAppDatabase_Impl.this.mCallbacks) {
                  _callback.onCreate(_db);
               }
            }
         }

         public void onOpen(SupportSQLiteDatabase _db) {
            // Stores the opened database for Room's own queries and sets up change tracking before
            // any user callback runs, so callbacks already see a working database.
            AbstractAppDatabase_Impl.this.mDatabase = _db;
            AbstractAppDatabase_Impl.this.internalInitInvalidationTracker(_db);
            if (AbstractAppDatabase_Impl.this.mCallbacks != null) {
               for (RoomDatabase.Callback _callback : AbstractAppDatabase_Impl.this.mCallbacks) {
                  _callback.onOpen(_db);
               }
            }
         }

         public void onPreMigrate(SupportSQLiteDatabase _db) {
            DBUtil.dropFtsSyncTriggers(_db);
         }

         public void onPostMigrate(SupportSQLiteDatabase _db) {
         }

         // Both tables have the same columns; each must match exactly or opening fails.
         public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
            for (String table : TABLES) {
               HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(4);
               // The arguments are name, type, not-null, primary-key position and default. id is
               // the only key column, and display is the only other non-null column.
               _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
               _columns.put("userId", new TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
               _columns.put("currentDate", new TableInfo.Column("currentDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
               _columns.put("display", new TableInfo.Column("display", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
               TableInfo _info = new TableInfo(table, _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
               TableInfo _existing = TableInfo.read(_db, table);
               // Example: a tb_float_ad whose display column allows NULL differs here, so the
               // result is invalid. Room then refuses to open the database and reports the
               // Expected and Found text built on this path.
               if (!_info.equals(_existing)) {
                  return new RoomOpenHelper.ValidationResult(false, table + ".\n Expected:\n" + _info + "\n" + " Found:\n" + _existing);
               }
            }
            return new RoomOpenHelper.ValidationResult(true, null);
         }
      }, IDENTITY_HASH, "a41f6e2d9c8b7a6f5e4d3c2b1a0f9e8d");
      final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
      return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
   }

   protected InvalidationTracker createInvalidationTracker() {
      // No shadow tables or views are mapped; a write to either table in TABLES notifies the
      // observers of that table.
      return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLES);
   }

   public void clearAllTables() {
      // Throws on the main thread unless the builder allowed main-thread queries.
      super.assertNotMainThread();
      final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      try {
         super.beginTransaction();
         // Both tables are emptied together or not at all, since the deletes share one
         // transaction.
         for (String table : TABLES) {
            _db.execSQL("DELETE FROM `" + table + "`");
         }
         super.setTransactionSuccessful();
      } finally {
         super.endTransaction();
         // Runs even if a delete failed. The checkpoint moves WAL content into the main file and
         // VACUUM then shrinks it. VACUUM cannot run inside a transaction, so it is skipped while
         // a caller's outer transaction is still open.
         _db.query("PRAGMA wal_checkpoint(FULL)").close();
         if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
         }
      }
   }

   protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
      HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
      // Neither DAO needs type converters; both lists are empty.
      _typeConvertersMap.put(FloatAdDAO.class, FloatAdDAO_Impl.getRequiredConverters());
      _typeConvertersMap.put(MainPopAdDAO.class, MainPopAdDAO_Impl.getRequiredConverters());
      return _typeConvertersMap;
   }

   public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
      return new HashSet<Class<? extends AutoMigrationSpec>>();
   }

   public List<Migration> getAutoMigrations(
       Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
      return Arrays.asList(new Migration[0]);
   }

   public FloatAdDAO floatAdDAO() {
      // Double-checked locking on the volatile field: the fast path reads without a lock, and the
      // second check under the lock keeps two threads from creating two DAOs.
      if (_floatAdDAO != null) {
         return _floatAdDAO;
      } else {
         synchronized(this) {
            if(_floatAdDAO == null) {
               _floatAdDAO = new FloatAdDAO_Impl(this);
            }
            return _floatAdDAO;
         }
      }
   }

   public MainPopAdDAO mainPopAdDAO() {
      // Same lazy, single-instance creation as floatAdDAO, using this database as the shared lock.
      if (_mainPopAdDAO != null) {
         return _mainPopAdDAO;
      } else {
         synchronized(this) {
            if(_mainPopAdDAO == null) {
               _mainPopAdDAO = new MainPopAdDAO_Impl(this);
            }
            return _mainPopAdDAO;
         }
      }
   }
}
