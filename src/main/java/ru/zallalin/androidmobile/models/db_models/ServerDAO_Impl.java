/*
 * Implements ServerDAO on a RoomDatabase for five tables that each store a uid and a text payload;
 * ServerData also stores a timestamp. Each save method inserts one entity in its own transaction
 * and replaces any row with the same uid. Each delete method empties one whole table. Each load
 * method returns LiveData that re-runs its SELECT whenever its table changes while it is observed.
 * The insertion adapters and DELETE statements are built once in the constructor and reused by
 * every call.
 */
package ru.zallalin.androidmobile.models.db_models;

import android.database.Cursor;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ServerDAO_Impl implements ServerDAO {
  // The database that every adapter, statement and LiveData query here is bound to. It owns the
  // transactions and the invalidation tracker that drives the load methods.
  private final RoomDatabase __db;

  // Each insertion adapter caches its compiled INSERT and binds one entity's fields to it for
  // every save.
  private final EntityInsertionAdapter<ServerData> __insertionAdapterOfServerData;

  private final EntityInsertionAdapter<ServerDataProfiles> __insertionAdapterOfServerDataProfiles;

  private final EntityInsertionAdapter<ServerDataProfile> __insertionAdapterOfServerDataProfile;

  private final EntityInsertionAdapter<ServerUnauthorised> __insertionAdapterOfServerUnauthorised;

  private final EntityInsertionAdapter<ServerError> __insertionAdapterOfServerError;

  // Each shared statement compiles its DELETE once and hands it out through acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteFromServerDataProfiles;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFromServerDataProfile;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFromServerData;

  private final SharedSQLiteStatement __preparedStmtOfCleanServerError;

  public ServerDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfServerData = new EntityInsertionAdapter<ServerData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a second save with an existing uid overwrite that row instead of
        // failing. Saving uid "a" with txt "x" and then with "y" leaves one row holding "y". The
        // column order here sets bind indexes 1 to 3 below.
        return "INSERT OR REPLACE INTO `ServerData` (`uid`,`txt`,`timestamp`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerData value) {
        // Null fields are bound explicitly as SQL NULL instead of being passed to bindString.
        if (value.uid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uid);
        }
        if (value.txt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.txt);
        }
        // timestamp is a primitive long, so it is always bound as a number and has no null branch.
        stmt.bindLong(3, value.timestamp);
      }
    };
    this.__insertionAdapterOfServerDataProfiles = new EntityInsertionAdapter<ServerDataProfiles>(__db) {
      @Override
      public String createQuery() {
        // Uses the same replace-by-uid rule as ServerData, without a timestamp column. The
        // adapters for ServerDataProfile, ServerUnauthorised and ServerError below follow the same
        // pattern.
        return "INSERT OR REPLACE INTO `ServerDataProfiles` (`uid`,`txt`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerDataProfiles value) {
        if (value.uid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uid);
        }
        if (value.txt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.txt);
        }
      }
    };
    this.__insertionAdapterOfServerDataProfile = new EntityInsertionAdapter<ServerDataProfile>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ServerDataProfile` (`uid`,`txt`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerDataProfile value) {
        if (value.uid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uid);
        }
        if (value.txt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.txt);
        }
      }
    };
    this.__insertionAdapterOfServerUnauthorised = new EntityInsertionAdapter<ServerUnauthorised>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ServerUnauthorised` (`uid`,`txt`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerUnauthorised value) {
        if (value.uid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uid);
        }
        if (value.txt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.txt);
        }
      }
    };
    this.__insertionAdapterOfServerError = new EntityInsertionAdapter<ServerError>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ServerError` (`uid`,`txt`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerError value) {
        if (value.uid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uid);
        }
        if (value.txt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.txt);
        }
      }
    };
    this.__preparedStmtOfDeleteFromServerDataProfiles = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so executing this removes every row in the table.
        final String _query = "DELETE FROM ServerDataProfiles";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFromServerDataProfile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ServerDataProfile";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFromServerData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ServerData";
        return _query;
      }
    };
    this.__preparedStmtOfCleanServerError = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ServerError";
        return _query;
      }
    };
  }

  @Override
  public void save(final ServerData item) {
    // Throws if called while a suspending transaction is in progress, before any work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped, and endTransaction in finally rolls
      // the insert back.
      __insertionAdapterOfServerData.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveProfiles(final ServerDataProfiles item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfServerDataProfiles.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveProfile(final ServerDataProfile item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfServerDataProfile.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveUnauthorized(final ServerUnauthorised item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfServerUnauthorised.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveError(final ServerError item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfServerError.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFromServerDataProfiles() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction. This returns it to the shared slot even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFromServerDataProfiles.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is returned but not used, and emptying an already empty table is
      // not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFromServerDataProfiles.release(_stmt);
    }
  }

  @Override
  public void deleteFromServerDataProfile() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFromServerDataProfile.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFromServerDataProfile.release(_stmt);
    }
  }

  @Override
  public void deleteFromServerData() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFromServerData.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFromServerData.release(_stmt);
    }
  }

  @Override
  public void cleanServerError() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCleanServerError.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCleanServerError.release(_stmt);
    }
  }

  @Override
  public LiveData<String> load(final String uid) {
    // Only txt is selected; the timestamp column is not read by this DAO.
    final String _sql = "SELECT txt FROM ServerData WHERE uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The uid is bound once, when the LiveData is created, so every later re-run queries the same
    // uid.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    // The LiveData runs call() again whenever ServerData is invalidated while it has observers.
    // The false argument means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ServerData"}, false, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          // No matching row yields null, so observers see null for an unknown uid and after
          // deleteFromServerData.
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query must stay usable for every re-run, so it is released only when this
      // Callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<String> loadProfiles() {
    // Reads one row's txt, and an empty table gives null. If the table holds several rows, SQL
    // does not define which one LIMIT 1 returns without ORDER BY.
    final String _sql = "SELECT txt FROM ServerDataProfiles LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches only ServerDataProfiles, so saveProfiles and deleteFromServerDataProfiles produce a
    // new value.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ServerDataProfiles"}, false, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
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

  @Override
  public LiveData<String> loadProfile() {
    // The same single-row read as loadProfiles, for ServerDataProfile. saveProfile and
    // deleteFromServerDataProfile refresh it.
    final String _sql = "SELECT txt FROM ServerDataProfile LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"ServerDataProfile"}, false, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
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

  @Override
  public LiveData<String> loadUnauthorised() {
    // A single-row read of ServerUnauthorised. Among these methods, only saveUnauthorized changes
    // this table and refreshes the value.
    final String _sql = "SELECT txt FROM ServerUnauthorised LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"ServerUnauthorised"}, false, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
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

  @Override
  public LiveData<String> loadError() {
    // A single-row read of ServerError. saveError refreshes it, and cleanServerError refreshes it
    // to null.
    final String _sql = "SELECT txt FROM ServerError LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"ServerError"}, false, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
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
}
