/*
 * Implements PlaceDao for the places table on a RoomDatabase. Read methods run a RoomSQLiteQuery
 * through DBUtil.query and look up each column index by name. They build one PlaceEntity per row,
 * turning SQL NULL into null for parentId, description and labelCode. Writes and deletes each run
 * in their own transaction on the same database. The insertion adapter and the three delete
 * statements are built once in the constructor and reused across calls. Every method releases its
 * cursor, query or shared statement in a finally block, so an exception part-way through still
 * returns them.
 */
package online.zenlevik.app.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room data access for the places table, in the shape of Room 2.6.1's generated Java.
 * Both inserts use INSERT OR REPLACE, so a row with the same id is replaced whole.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaceDao_Impl implements PlaceDao {
  // Database that every query, statement and transaction here runs against; the adapter and the
  // three delete statements built in the constructor are tied to it as well.
  private final RoomDatabase __db;

  // Writes PlaceEntity rows with INSERT OR REPLACE; upsert uses it for a single row and upsertAll
  // for a list.
  private final EntityInsertionAdapter<PlaceEntity> __insertionAdapterOfPlaceEntity;

  // Shared DELETE for deleteAll; it must be acquired before use and handed back with release so
  // the same statement can be reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Shared DELETE for deleteByUuid; its SQL has two placeholders, and both are bound to the same
  // string.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUuid;

  // Shared DELETE for deleteSynced; its SQL takes no arguments.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSynced;

  // Builds the adapter and the three shared statements once, so each of them returns the same SQL
  // for the life of this object.
  public PlaceDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaceEntity = new EntityInsertionAdapter<PlaceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here must match the bind indexes in bind below: 1 is id, 2 uuid, 3
        // version, 4 familyId, 5 homeId, 6 parentId, 7 name, 8 description and 9 labelCode. With
        // OR REPLACE, SQLite deletes the conflicting row and writes this one in full when a
        // uniqueness constraint is hit.
        return "INSERT OR REPLACE INTO `places` (`id`,`uuid`,`version`,`familyId`,`homeId`,`parentId`,`name`,`description`,`labelCode`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PlaceEntity entity) {
        // id, version, familyId and homeId are primitives. uuid and name go to bindString with no
        // null check, so their getters must return non-null strings.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUuid());
        statement.bindLong(3, entity.getVersion());
        statement.bindLong(4, entity.getFamilyId());
        statement.bindLong(5, entity.getHomeId());
        // parentId is a boxed Long. Passing null straight to bindLong would unbox it and throw
        // NullPointerException, so a null is stored as SQL NULL instead.
        if (entity.getParentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getParentId());
        }
        statement.bindString(7, entity.getName());
        // description is optional text; null is stored as SQL NULL rather than passed to
        // bindString.
        if (entity.getDescription() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDescription());
        }
        // labelCode follows the same rule: a null value becomes SQL NULL.
        if (entity.getLabelCode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getLabelCode());
        }
      }
    };
    // Removes every row, including those with version 0, which deleteSynced keeps.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM places";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUuid = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches the uuid column, or the id rendered as text. The argument "42" therefore deletes
        // the row whose id is 42, and a uuid string deletes the row holding that uuid.
        final String _query = "DELETE FROM places WHERE uuid = ? OR CAST(id AS TEXT) = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSynced = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Rows with version 0 or below survive; only rows with a positive version are removed.
        final String _query = "DELETE FROM places WHERE version > 0";
        return _query;
      }
    };
  }

  @Override
  @NonNull
  public List<PlaceEntity> listAll() {
    // Sorted by name with SQLite's default BINARY collation, so capital letters come first: "Zoo"
    // sorts before "attic". ThingDao sorts with NOCASE instead.
    final String _sql = "SELECT * FROM places ORDER BY name";
    // No placeholders, so the query is acquired with zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Blocking call; Room fails fast here if the current thread is inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal; the cursor is closed in the finally block below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up once by name, before the loop. getColumnIndexOrThrow throws
      // if the result lacks the column, so a renamed column fails here instead of reading the
      // wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfHomeId = CursorUtil.getColumnIndexOrThrow(_cursor, "homeId");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLabelCode = CursorUtil.getColumnIndexOrThrow(_cursor, "labelCode");
      // Presized to the row count. An empty table gives an empty list, never null.
      final List<PlaceEntity> _result = new ArrayList<PlaceEntity>(_cursor.getCount());
      // The cursor starts before the first row, so the first moveToNext lands on row 0, and the
      // loop stops after the last row.
      while (_cursor.moveToNext()) {
        final PlaceEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final long _tmpHomeId;
        _tmpHomeId = _cursor.getLong(_cursorIndexOfHomeId);
        // isNull is checked before getLong because Cursor leaves getLong's result on NULL up to
        // the implementation; a 0 would look like a real parent id.
        final Long _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpLabelCode;
        if (_cursor.isNull(_cursorIndexOfLabelCode)) {
          _tmpLabelCode = null;
        } else {
          _tmpLabelCode = _cursor.getString(_cursorIndexOfLabelCode);
        }
        // Constructor arguments follow the same order as the insert columns, from id through
        // labelCode.
        _item = new PlaceEntity(_tmpId,_tmpUuid,_tmpVersion,_tmpFamilyId,_tmpHomeId,_tmpParentId,_tmpName,_tmpDescription,_tmpLabelCode);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public PlaceEntity findById(final long id) {
    // Exact match on id with no other filter.
    final String _sql = "SELECT * FROM places WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound at index 1, the only placeholder.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfHomeId = CursorUtil.getColumnIndexOrThrow(_cursor, "homeId");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLabelCode = CursorUtil.getColumnIndexOrThrow(_cursor, "labelCode");
      final PlaceEntity _result;
      // moveToFirst is false when no row matches, which makes the result null; otherwise only the
      // first row is read.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final long _tmpHomeId;
        _tmpHomeId = _cursor.getLong(_cursorIndexOfHomeId);
        final Long _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpLabelCode;
        if (_cursor.isNull(_cursorIndexOfLabelCode)) {
          _tmpLabelCode = null;
        } else {
          _tmpLabelCode = _cursor.getString(_cursorIndexOfLabelCode);
        }
        _result = new PlaceEntity(_tmpId,_tmpUuid,_tmpVersion,_tmpFamilyId,_tmpHomeId,_tmpParentId,_tmpName,_tmpDescription,_tmpLabelCode);
      } else {
        // No row has this id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public PlaceEntity findByUuidOrId(@NonNull final String uuid) {
    // For the argument "42", a row whose id is 42 matches through CAST(id AS TEXT) = '42'; for a
    // uuid string, the uuid column matches. If both conditions hit different rows, LIMIT 1 keeps
    // one of them, and with no ORDER BY, which one is not fixed.
    final String _sql = "SELECT * FROM places WHERE uuid = ? OR CAST(id AS TEXT) = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // The single :uuid parameter appears twice in the SQL, so it is bound at both positions.
    int _argIndex = 1;
    _statement.bindString(_argIndex, uuid);
    _argIndex = 2;
    _statement.bindString(_argIndex, uuid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfHomeId = CursorUtil.getColumnIndexOrThrow(_cursor, "homeId");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLabelCode = CursorUtil.getColumnIndexOrThrow(_cursor, "labelCode");
      final PlaceEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final long _tmpHomeId;
        _tmpHomeId = _cursor.getLong(_cursorIndexOfHomeId);
        final Long _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpLabelCode;
        if (_cursor.isNull(_cursorIndexOfLabelCode)) {
          _tmpLabelCode = null;
        } else {
          _tmpLabelCode = _cursor.getString(_cursorIndexOfLabelCode);
        }
        _result = new PlaceEntity(_tmpId,_tmpUuid,_tmpVersion,_tmpFamilyId,_tmpHomeId,_tmpParentId,_tmpName,_tmpDescription,_tmpLabelCode);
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
  public void upsert(@NonNull final PlaceEntity item) {
    // The insert and the commit share one transaction. If the insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPlaceEntity.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertAll(@NonNull final List<PlaceEntity> items) {
    // The whole list is written in one transaction, so a failure part-way stores none of it. An
    // empty list commits with no change.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPlaceEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins. It is released in the outer
    // finally, after endTransaction, whether the delete succeeded or not.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // The number of deleted rows is returned by the statement but not used.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  @NonNull
  public List<PlaceEntity> search(@NonNull final String query) {
    // The argument is wrapped as '%' || ? || '%', giving a substring match. SQLite's LIKE ignores
    // case for ASCII letters, so "kit" matches "Kitchen". An empty query becomes '%%' and matches
    // every row with a non-null name. Any % or _ inside the query also act as wildcards.
    final String _sql = "SELECT * FROM places WHERE name LIKE '%' || ? || '%' ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, query);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfHomeId = CursorUtil.getColumnIndexOrThrow(_cursor, "homeId");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLabelCode = CursorUtil.getColumnIndexOrThrow(_cursor, "labelCode");
      final List<PlaceEntity> _result = new ArrayList<PlaceEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PlaceEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final long _tmpHomeId;
        _tmpHomeId = _cursor.getLong(_cursorIndexOfHomeId);
        final Long _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpLabelCode;
        if (_cursor.isNull(_cursorIndexOfLabelCode)) {
          _tmpLabelCode = null;
        } else {
          _tmpLabelCode = _cursor.getString(_cursorIndexOfLabelCode);
        }
        _item = new PlaceEntity(_tmpId,_tmpUuid,_tmpVersion,_tmpFamilyId,_tmpHomeId,_tmpParentId,_tmpName,_tmpDescription,_tmpLabelCode);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    // Counts every row in places, with no filter; ThingDao.count skips soft-deleted rows.
    final String _sql = "SELECT COUNT(*) FROM places";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) returns one row even on an empty table, where it holds 0; the else branch covers
      // a cursor with no rows at all.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByUuid(@NonNull final String uuid) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and both placeholders are bound before the transaction starts.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUuid.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, uuid);
    _argIndex = 2;
    // The same string fills the second placeholder, so one call can delete by uuid or by numeric
    // id, and removes every row that matches either way.
    _stmt.bindString(_argIndex, uuid);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByUuid.release(_stmt);
    }
  }

  @Override
  @NonNull
  public List<Long> familyIds() {
    // One entry per distinct familyId, with no ORDER BY and no filter on the value. ThingDao, by
    // contrast, drops familyId 0 and below.
    final String _sql = "SELECT DISTINCT familyId FROM places";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        // The value is read from column 0, the only column in the result.
        _item = _cursor.getLong(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public Long minId() {
    // Smallest id across all rows, or null when the table is empty.
    final String _sql = "SELECT MIN(id) FROM places";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        // MIN over an empty table yields one row holding NULL.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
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
  public void deleteSynced() {
    __db.assertNotSuspendingTransaction();
    // Same pattern as deleteAll: acquire the statement, run the delete in a transaction, then
    // release the statement in finally.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSynced.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteSynced.release(_stmt);
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
