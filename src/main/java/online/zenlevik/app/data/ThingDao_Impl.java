/*
 * Implements ThingDao for the things table, where a non-null locallyDeletedAt marks a row as
 * soft-deleted. listAll, findById, search, count and familyIds skip those rows. findByUuidOrId,
 * minId, deleteByUuid and deleteAll see every row. Writes go through one INSERT OR REPLACE adapter
 * in a transaction. Each delete acquires a shared statement, runs it in a transaction and releases
 * it in finally. Reads map rows to ThingEntity by column name, turning SQL NULL into null for
 * placeId and the optional text columns. They close the cursor and release the query in finally.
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
 * Room data access for the things table, in the shape of Room 2.6.1's generated Java.
 * Both inserts use INSERT OR REPLACE, so a row with the same id is replaced whole.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ThingDao_Impl implements ThingDao {
  // Database shared by every query, the adapter and the three delete statements.
  private final RoomDatabase __db;

  // Writes ThingEntity rows with INSERT OR REPLACE, for both upsert and upsertAll.
  private final EntityInsertionAdapter<ThingEntity> __insertionAdapterOfThingEntity;

  // Shared statement for deleteByUuid; it takes one argument.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUuid;

  // Shared statement for deleteSyncedActive; it takes no arguments.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSyncedActive;

  // Shared statement for deleteAll; it takes no arguments.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ThingDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfThingEntity = new EntityInsertionAdapter<ThingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eleven columns, bound at indexes 1 to 11 in exactly this order. On a uniqueness conflict
        // the old row is removed and this one written in full, so a field left null here becomes
        // NULL in the table.
        return "INSERT OR REPLACE INTO `things` (`id`,`uuid`,`version`,`familyId`,`placeId`,`name`,`notes`,`custodyStatus`,`placeName`,`barcode`,`locallyDeletedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ThingEntity entity) {
        // uuid and name are passed to bindString with no null check, so both must be non-null.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUuid());
        statement.bindLong(3, entity.getVersion());
        statement.bindLong(4, entity.getFamilyId());
        // placeId is a boxed Long; a null is bound as SQL NULL rather than unboxed, which would
        // throw NullPointerException.
        if (entity.getPlaceId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getPlaceId());
        }
        statement.bindString(6, entity.getName());
        if (entity.getNotes() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getNotes());
        }
        // notes, custodyStatus, placeName and barcode are all optional text, and each null becomes
        // SQL NULL.
        if (entity.getCustodyStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCustodyStatus());
        }
        if (entity.getPlaceName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPlaceName());
        }
        if (entity.getBarcode() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getBarcode());
        }
        // Writing a non-null locallyDeletedAt hides the row from the filtered reads. Writing it
        // back as null makes the row visible to them again.
        if (entity.getLocallyDeletedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getLocallyDeletedAt());
        }
      }
    };
    this.__preparedStmtOfDeleteByUuid = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches the uuid column only. Unlike PlaceDao's deleteByUuid, it does not also match the
        // id as text.
        final String _query = "DELETE FROM things WHERE uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSyncedActive = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Local creates (version 0) and locally deleted rows survive.
        final String _query = "DELETE FROM things WHERE version > 0 AND locallyDeletedAt IS NULL";
        // For example: a row with version 3 and a null locallyDeletedAt is deleted; a row with
        // version 3 and locallyDeletedAt set is kept; a row with version 0 is kept.
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row, including local and soft-deleted ones.
        final String _query = "DELETE FROM things";
        return _query;
      }
    };
  }

  @Override
  @NonNull
  public List<ThingEntity> listAll() {
    // Soft-deleted rows are excluded. NOCASE folds ASCII case, so "attic" sorts before "Zoo";
    // letters outside ASCII still compare by their bytes.
    final String _sql = "SELECT * FROM things WHERE locallyDeletedAt IS NULL ORDER BY name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Every index is looked up by name before the loop; a missing column throws here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfPlaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCustodyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "custodyStatus");
      final int _cursorIndexOfPlaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "placeName");
      final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
      final int _cursorIndexOfLocallyDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "locallyDeletedAt");
      // Presized to the row count; no matching rows gives an empty list.
      final List<ThingEntity> _result = new ArrayList<ThingEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ThingEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final Long _tmpPlaceId;
        // isNull comes first because getLong's result on NULL is left to the Cursor
        // implementation, and a 0 would look like a real place id.
        if (_cursor.isNull(_cursorIndexOfPlaceId)) {
          _tmpPlaceId = null;
        } else {
          _tmpPlaceId = _cursor.getLong(_cursorIndexOfPlaceId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpNotes;
        if (_cursor.isNull(_cursorIndexOfNotes)) {
          _tmpNotes = null;
        } else {
          _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        }
        final String _tmpCustodyStatus;
        if (_cursor.isNull(_cursorIndexOfCustodyStatus)) {
          _tmpCustodyStatus = null;
        } else {
          _tmpCustodyStatus = _cursor.getString(_cursorIndexOfCustodyStatus);
        }
        final String _tmpPlaceName;
        if (_cursor.isNull(_cursorIndexOfPlaceName)) {
          _tmpPlaceName = null;
        } else {
          _tmpPlaceName = _cursor.getString(_cursorIndexOfPlaceName);
        }
        final String _tmpBarcode;
        if (_cursor.isNull(_cursorIndexOfBarcode)) {
          _tmpBarcode = null;
        } else {
          _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
        }
        // locallyDeletedAt is still mapped, but the WHERE clause above means every row read here
        // has it null.
        final String _tmpLocallyDeletedAt;
        if (_cursor.isNull(_cursorIndexOfLocallyDeletedAt)) {
          _tmpLocallyDeletedAt = null;
        } else {
          _tmpLocallyDeletedAt = _cursor.getString(_cursorIndexOfLocallyDeletedAt);
        }
        // Arguments follow the insert's column order, from id through locallyDeletedAt.
        _item = new ThingEntity(_tmpId,_tmpUuid,_tmpVersion,_tmpFamilyId,_tmpPlaceId,_tmpName,_tmpNotes,_tmpCustodyStatus,_tmpPlaceName,_tmpBarcode,_tmpLocallyDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if building an entity throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public ThingEntity findById(final long id) {
    // Returns null for a soft-deleted row, even though a row with that id still exists.
    final String _sql = "SELECT * FROM things WHERE id = ? AND locallyDeletedAt IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id fills the only placeholder.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfPlaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCustodyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "custodyStatus");
      final int _cursorIndexOfPlaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "placeName");
      final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
      final int _cursorIndexOfLocallyDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "locallyDeletedAt");
      final ThingEntity _result;
      // No match, or a soft-deleted match, leaves the cursor empty and the result null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final Long _tmpPlaceId;
        if (_cursor.isNull(_cursorIndexOfPlaceId)) {
          _tmpPlaceId = null;
        } else {
          _tmpPlaceId = _cursor.getLong(_cursorIndexOfPlaceId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpNotes;
        if (_cursor.isNull(_cursorIndexOfNotes)) {
          _tmpNotes = null;
        } else {
          _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        }
        final String _tmpCustodyStatus;
        if (_cursor.isNull(_cursorIndexOfCustodyStatus)) {
          _tmpCustodyStatus = null;
        } else {
          _tmpCustodyStatus = _cursor.getString(_cursorIndexOfCustodyStatus);
        }
        final String _tmpPlaceName;
        if (_cursor.isNull(_cursorIndexOfPlaceName)) {
          _tmpPlaceName = null;
        } else {
          _tmpPlaceName = _cursor.getString(_cursorIndexOfPlaceName);
        }
        final String _tmpBarcode;
        if (_cursor.isNull(_cursorIndexOfBarcode)) {
          _tmpBarcode = null;
        } else {
          _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
        }
        final String _tmpLocallyDeletedAt;
        if (_cursor.isNull(_cursorIndexOfLocallyDeletedAt)) {
          _tmpLocallyDeletedAt = null;
        } else {
          _tmpLocallyDeletedAt = _cursor.getString(_cursorIndexOfLocallyDeletedAt);
        }
        _result = new ThingEntity(_tmpId,_tmpUuid,_tmpVersion,_tmpFamilyId,_tmpPlaceId,_tmpName,_tmpNotes,_tmpCustodyStatus,_tmpPlaceName,_tmpBarcode,_tmpLocallyDeletedAt);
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
  @Nullable
  public ThingEntity findByUuidOrId(@NonNull final String uuid) {
    // The id is compared as text, as PlaceDao does: CAST(? AS INTEGER) would read a uuid's leading
    // digits ("1b4e28ba-...") as the id of another thing.
    final String _sql = "SELECT * FROM things WHERE uuid = ? OR CAST(id AS TEXT) = ? LIMIT 1";
    // Two placeholders, both filled below with the same string.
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
      final int _cursorIndexOfPlaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCustodyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "custodyStatus");
      final int _cursorIndexOfPlaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "placeName");
      final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
      final int _cursorIndexOfLocallyDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "locallyDeletedAt");
      final ThingEntity _result;
      // There is no locallyDeletedAt filter here, unlike findById, so a soft-deleted thing is
      // still returned, with its locallyDeletedAt set.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final Long _tmpPlaceId;
        if (_cursor.isNull(_cursorIndexOfPlaceId)) {
          _tmpPlaceId = null;
        } else {
          _tmpPlaceId = _cursor.getLong(_cursorIndexOfPlaceId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpNotes;
        if (_cursor.isNull(_cursorIndexOfNotes)) {
          _tmpNotes = null;
        } else {
          _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        }
        final String _tmpCustodyStatus;
        if (_cursor.isNull(_cursorIndexOfCustodyStatus)) {
          _tmpCustodyStatus = null;
        } else {
          _tmpCustodyStatus = _cursor.getString(_cursorIndexOfCustodyStatus);
        }
        final String _tmpPlaceName;
        if (_cursor.isNull(_cursorIndexOfPlaceName)) {
          _tmpPlaceName = null;
        } else {
          _tmpPlaceName = _cursor.getString(_cursorIndexOfPlaceName);
        }
        final String _tmpBarcode;
        if (_cursor.isNull(_cursorIndexOfBarcode)) {
          _tmpBarcode = null;
        } else {
          _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
        }
        final String _tmpLocallyDeletedAt;
        if (_cursor.isNull(_cursorIndexOfLocallyDeletedAt)) {
          _tmpLocallyDeletedAt = null;
        } else {
          _tmpLocallyDeletedAt = _cursor.getString(_cursorIndexOfLocallyDeletedAt);
        }
        _result = new ThingEntity(_tmpId,_tmpUuid,_tmpVersion,_tmpFamilyId,_tmpPlaceId,_tmpName,_tmpNotes,_tmpCustodyStatus,_tmpPlaceName,_tmpBarcode,_tmpLocallyDeletedAt);
      } else {
        // Neither the uuid nor the id as text matched.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void upsertAll(@NonNull final List<ThingEntity> items) {
    __db.assertNotSuspendingTransaction();
    // One transaction for the whole list: if any row fails, the entire list rolls back. An empty
    // list commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfThingEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(@NonNull final ThingEntity item) {
    __db.assertNotSuspendingTransaction();
    // A single-row write, committed only if the insert returns normally.
    __db.beginTransaction();
    try {
      __insertionAdapterOfThingEntity.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByUuid(@NonNull final String uuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUuid.acquire();
    int _argIndex = 1;
    // The uuid fills the statement's only placeholder before the transaction starts.
    _stmt.bindString(_argIndex, uuid);
    try {
      __db.beginTransaction();
      try {
        // Removes every row with this uuid, soft-deleted ones included.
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
  public void deleteSyncedActive() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired outside the transaction and released after it, in the outer
    // finally.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSyncedActive.acquire();
    try {
      __db.beginTransaction();
      try {
        // Applies the version and locallyDeletedAt rule set on this statement in the constructor.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteSyncedActive.release(_stmt);
    }
  }

  @Override
  @NonNull
  public List<ThingEntity> search(@NonNull final String query) {
    // The argument is used exactly as given, with no % added. A plain "kit" therefore matches only
    // a name, notes or barcode equal to "kit", ignoring ASCII case; "%kit%" is needed for a
    // substring match. A NULL notes or barcode makes that one test NULL, so the row can still
    // match through another column.
    final String _sql = "\n"
            + "        SELECT * FROM things\n"
            + "        WHERE locallyDeletedAt IS NULL\n"
            + "          AND (name LIKE ? OR notes LIKE ? OR barcode LIKE ?)\n"
            + "        ORDER BY name COLLATE NOCASE ASC\n"
            + "        ";
    // Three placeholders, one for each LIKE.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // The single :query parameter appears three times in the SQL, so it is bound at each position.
    int _argIndex = 1;
    _statement.bindString(_argIndex, query);
    _argIndex = 2;
    _statement.bindString(_argIndex, query);
    _argIndex = 3;
    _statement.bindString(_argIndex, query);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfPlaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCustodyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "custodyStatus");
      final int _cursorIndexOfPlaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "placeName");
      final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
      final int _cursorIndexOfLocallyDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "locallyDeletedAt");
      // Soft-deleted rows never reach this list, because of the WHERE clause.
      final List<ThingEntity> _result = new ArrayList<ThingEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ThingEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final Long _tmpPlaceId;
        if (_cursor.isNull(_cursorIndexOfPlaceId)) {
          _tmpPlaceId = null;
        } else {
          _tmpPlaceId = _cursor.getLong(_cursorIndexOfPlaceId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpNotes;
        if (_cursor.isNull(_cursorIndexOfNotes)) {
          _tmpNotes = null;
        } else {
          _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        }
        final String _tmpCustodyStatus;
        if (_cursor.isNull(_cursorIndexOfCustodyStatus)) {
          _tmpCustodyStatus = null;
        } else {
          _tmpCustodyStatus = _cursor.getString(_cursorIndexOfCustodyStatus);
        }
        final String _tmpPlaceName;
        if (_cursor.isNull(_cursorIndexOfPlaceName)) {
          _tmpPlaceName = null;
        } else {
          _tmpPlaceName = _cursor.getString(_cursorIndexOfPlaceName);
        }
        final String _tmpBarcode;
        if (_cursor.isNull(_cursorIndexOfBarcode)) {
          _tmpBarcode = null;
        } else {
          _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
        }
        final String _tmpLocallyDeletedAt;
        if (_cursor.isNull(_cursorIndexOfLocallyDeletedAt)) {
          _tmpLocallyDeletedAt = null;
        } else {
          _tmpLocallyDeletedAt = _cursor.getString(_cursorIndexOfLocallyDeletedAt);
        }
        _item = new ThingEntity(_tmpId,_tmpUuid,_tmpVersion,_tmpFamilyId,_tmpPlaceId,_tmpName,_tmpNotes,_tmpCustodyStatus,_tmpPlaceName,_tmpBarcode,_tmpLocallyDeletedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, transaction, release order as the other deletes.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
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
  public int count() {
    // Soft-deleted rows are not counted: a table of 5 rows, 2 of them soft-deleted, gives 3.
    final String _sql = "SELECT COUNT(*) FROM things WHERE locallyDeletedAt IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // COUNT(*) always yields one row; the fallback of 0 applies only to an empty cursor.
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
  @Nullable
  public Long minId() {
    // Looks at every row, soft-deleted ones included, so the result can be the id of a hidden row.
    final String _sql = "SELECT MIN(id) FROM things";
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
  @NonNull
  public List<Long> familyIds() {
    // Keeps only positive familyId values from rows that are not soft-deleted. For example, active
    // rows with familyIds 0, 7, 7 and 9 give 7 and 9, in no fixed order.
    final String _sql = "SELECT DISTINCT familyId FROM things WHERE familyId > 0 AND locallyDeletedAt IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        // Each value comes from column 0, the only column in the result.
        _item = _cursor.getLong(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // things needs no type converters, so the list is empty.
    return Collections.emptyList();
  }
}
