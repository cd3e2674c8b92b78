/*
 * Concrete Room database for five string-keyed tables (ServerData, ServerDataProfiles,
 * ServerDataProfile, ServerUnauthorised, ServerError). Room calls createOpenHelper to get a SQLite
 * helper whose delegate creates, drops and validates those tables and forwards lifecycle events to
 * registered callbacks. The invalidation tracker watches the same five table names, so LiveData
 * queries from the DAO can be refreshed when rows change. The table list in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables must stay
 * identical, or validation fails or changes go unobserved. The DAO is created lazily, once per
 * database instance.
 */
package ru.zallalin.androidmobile.models.db_models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile, so a DAO published inside the synchronized block in serverDao() is seen fully built
  // by threads that read it without the lock.
  private volatile ServerDAO _serverDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built with schema version 3, and the first string after it must equal the
    // hash written to room_master_table in createAllTables; on a later open the helper compares
    // the stored hash with these strings to decide whether the file matches this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // ServerData is the only table with a timestamp column, and it is NOT NULL, unlike txt;
        // uid is the primary key in every table, so each table holds at most one row per uid.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ServerData` (`uid` TEXT NOT NULL, `txt` TEXT, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ServerDataProfiles` (`uid` TEXT NOT NULL, `txt` TEXT, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ServerDataProfile` (`uid` TEXT NOT NULL, `txt` TEXT, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ServerUnauthorised` (`uid` TEXT NOT NULL, `txt` TEXT, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ServerError` (`uid` TEXT NOT NULL, `txt` TEXT, PRIMARY KEY(`uid`))");
        // The master table keeps the schema identity hash in a single row, so INSERT OR REPLACE
        // overwrites it rather than adding a second row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '151fdaea6c78141ca3ba50dd4f719f1a')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ServerData`");
        _db.execSQL("DROP TABLE IF EXISTS `ServerDataProfiles`");
        _db.execSQL("DROP TABLE IF EXISTS `ServerDataProfile`");
        _db.execSQL("DROP TABLE IF EXISTS `ServerUnauthorised`");
        _db.execSQL("DROP TABLE IF EXISTS `ServerError`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the invalidation tracker is initialised, because the
        // tracker installs its tracking on this open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsServerData = new HashMap<String, TableInfo.Column>(3);
        // Primary-key position 1 marks uid as the sole key column; 0 on the other columns means
        // they are not part of the key.
        _columnsServerData.put("uid", new TableInfo.Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerData.put("txt", new TableInfo.Column("txt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerData.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServerData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServerData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServerData = new TableInfo("ServerData", _columnsServerData, _foreignKeysServerData, _indicesServerData);
        final TableInfo _existingServerData = TableInfo.read(_db, "ServerData");
        // TableInfo equality covers columns, foreign keys and indices, so an extra index in the
        // file also counts as a mismatch.
        if (! _infoServerData.equals(_existingServerData)) {
          return new RoomOpenHelper.ValidationResult(false, "ServerData(ru.zallalin.androidmobile.models.db_models.ServerData).\n"
                  + " Expected:\n" + _infoServerData + "\n"
                  + " Found:\n" + _existingServerData);
        }
        final HashMap<String, TableInfo.Column> _columnsServerDataProfiles = new HashMap<String, TableInfo.Column>(2);
        _columnsServerDataProfiles.put("uid", new TableInfo.Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerDataProfiles.put("txt", new TableInfo.Column("txt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServerDataProfiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServerDataProfiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServerDataProfiles = new TableInfo("ServerDataProfiles", _columnsServerDataProfiles, _foreignKeysServerDataProfiles, _indicesServerDataProfiles);
        final TableInfo _existingServerDataProfiles = TableInfo.read(_db, "ServerDataProfiles");
        if (! _infoServerDataProfiles.equals(_existingServerDataProfiles)) {
          return new RoomOpenHelper.ValidationResult(false, "ServerDataProfiles(ru.zallalin.androidmobile.models.db_models.ServerDataProfiles).\n"
                  + " Expected:\n" + _infoServerDataProfiles + "\n"
                  + " Found:\n" + _existingServerDataProfiles);
        }
        final HashMap<String, TableInfo.Column> _columnsServerDataProfile = new HashMap<String, TableInfo.Column>(2);
        _columnsServerDataProfile.put("uid", new TableInfo.Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerDataProfile.put("txt", new TableInfo.Column("txt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServerDataProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServerDataProfile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServerDataProfile = new TableInfo("ServerDataProfile", _columnsServerDataProfile, _foreignKeysServerDataProfile, _indicesServerDataProfile);
        final TableInfo _existingServerDataProfile = TableInfo.read(_db, "ServerDataProfile");
        if (! _infoServerDataProfile.equals(_existingServerDataProfile)) {
          return new RoomOpenHelper.ValidationResult(false, "ServerDataProfile(ru.zallalin.androidmobile.models.db_models.ServerDataProfile).\n"
                  + " Expected:\n" + _infoServerDataProfile + "\n"
                  + " Found:\n" + _existingServerDataProfile);
        }
        final HashMap<String, TableInfo.Column> _columnsServerUnauthorised = new HashMap<String, TableInfo.Column>(2);
        _columnsServerUnauthorised.put("uid", new TableInfo.Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerUnauthorised.put("txt", new TableInfo.Column("txt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServerUnauthorised = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServerUnauthorised = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServerUnauthorised = new TableInfo("ServerUnauthorised", _columnsServerUnauthorised, _foreignKeysServerUnauthorised, _indicesServerUnauthorised);
        final TableInfo _existingServerUnauthorised = TableInfo.read(_db, "ServerUnauthorised");
        if (! _infoServerUnauthorised.equals(_existingServerUnauthorised)) {
          return new RoomOpenHelper.ValidationResult(false, "ServerUnauthorised(ru.zallalin.androidmobile.models.db_models.ServerUnauthorised).\n"
                  + " Expected:\n" + _infoServerUnauthorised + "\n"
                  + " Found:\n" + _existingServerUnauthorised);
        }
        final HashMap<String, TableInfo.Column> _columnsServerError = new HashMap<String, TableInfo.Column>(2);
        _columnsServerError.put("uid", new TableInfo.Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerError.put("txt", new TableInfo.Column("txt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServerError = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServerError = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServerError = new TableInfo("ServerError", _columnsServerError, _foreignKeysServerError, _indicesServerError);
        final TableInfo _existingServerError = TableInfo.read(_db, "ServerError");
        if (! _infoServerError.equals(_existingServerError)) {
          return new RoomOpenHelper.ValidationResult(false, "ServerError(ru.zallalin.androidmobile.models.db_models.ServerError).\n"
                  + " Expected:\n" + _infoServerError + "\n"
                  + " Found:\n" + _existingServerError);
        }
        // Reached only when all five tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "151fdaea6c78141ca3ba50dd4f719f1a", "6df2b53efe5cacf3e03ddee0bacc2534");
    // Uses the configured database name; with a null name the SQLite helper opens an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no FTS shadow tables or views exist; the tracked names must
    // match the tables created above.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ServerData","ServerDataProfiles","ServerDataProfile","ServerUnauthorised","ServerError");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes and VACUUM below block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction, so an exception leaves every table untouched and
      // endTransaction rolls back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ServerData`");
      _db.execSQL("DELETE FROM `ServerDataProfiles`");
      _db.execSQL("DELETE FROM `ServerDataProfile`");
      _db.execSQL("DELETE FROM `ServerUnauthorised`");
      _db.execSQL("DELETE FROM `ServerError`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The WAL checkpoint runs after endTransaction so deleted pages reach the main file before
      // VACUUM shrinks it; VACUUM cannot run inside a transaction, so it is skipped when an outer
      // transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ServerDAO serverDao() {
    // Double-checked locking: the unsynchronized read avoids locking once the DAO exists, and the
    // second check inside the lock stops two threads from each building a ServerDAO_Impl.
    if (_serverDAO != null) {
      return _serverDAO;
    } else {
      synchronized(this) {
        if(_serverDAO == null) {
          _serverDAO = new ServerDAO_Impl(this);
        }
        return _serverDAO;
      }
    }
  }
}
