/*
 * Stores and reads rows of the outbox_operations table through Room, implementing OutboxDao
 * against one shared RoomDatabase. Writes use one insertion adapter and five reusable statements
 * built in the constructor. Each write acquires its statement, binds it, runs it inside its own
 * transaction and then releases it. Reads acquire a pooled RoomSQLiteQuery, map each cursor row
 * into an OutboxOperationEntity using the same thirteen-column layout, and close the cursor and
 * release the query in finally. Four queries here treat PENDING, SYNCING, CONFLICT and ERROR as
 * open, while listPushable takes only PENDING and SYNCING, and listConflicts takes only CONFLICT.
 */
package online.zenlevik.app.data;

import android.database.Cursor;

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
 * Suppresses unchecked-conversion warnings for every member of the class.
 */
@SuppressWarnings("unchecked")
public final class OutboxDao_Impl implements OutboxDao {
  /**
   * Database that every statement, query and transaction in this class runs against; each write
   * method begins and ends its own transaction on it.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT that insert runs; it keeps one compiled statement tied to __db and
   * reuses it across calls.
   */
  private final EntityInsertionAdapter<OutboxOperationEntity> __insertionAdapterOfOutboxOperationEntity;

  /**
   * Shared DELETE for one entity's open operations; every acquire must be paired with a release so
   * the next call can reuse the compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteOpenForEntity;

  /**
   * Shared UPDATE that takes no arguments; it moves every SYNCING row back to PENDING.
   */
  private final SharedSQLiteStatement __preparedStmtOfRequeueSyncingToPending;

  /**
   * Shared DELETE keyed by operationId alone, whatever the row's status.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Shared UPDATE that writes status, error code and both conflict columns of one operation in one
   * statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateConflictState;

  /**
   * Shared UPDATE that writes only status and error code of one operation.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  /**
   * Builds all six writers here, but each one compiles its SQL on its first acquire, so a bad
   * query string fails on first use rather than at construction.
   */
  public OutboxDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter supplies the INSERT text and a bind step, and it runs both each time insert is
    // called.
    this.__insertionAdapterOfOutboxOperationEntity = new EntityInsertionAdapter<OutboxOperationEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes SQLite abort just this statement on a constraint violation and throw. The
        // insert transaction then ends without being marked successful, so nothing is written. The
        // column order here fixes the placeholder numbers that bind uses.
        return "INSERT OR ABORT INTO `outbox_operations` (`operationId`,`entityUuid`,`entityType`,`operationType`,`baseVersion`,`changedAt`,`payloadJson`,`status`,`attemptCount`,`lastErrorCode`,`conflictServerJson`,`baseJson`,`conflictDetailJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, OutboxOperationEntity entity) {
        // Placeholders are 1-based and follow the column list above, 1 for operationId through 13
        // for conflictDetailJson. The first nine are bound with no null check, so those fields are
        // expected to be non-null. Integer fields go through bindLong.
        statement.bindString(1, entity.getOperationId());
        statement.bindString(2, entity.getEntityUuid());
        statement.bindString(3, entity.getEntityType());
        statement.bindString(4, entity.getOperationType());
        statement.bindLong(5, entity.getBaseVersion());
        statement.bindString(6, entity.getChangedAt());
        statement.bindString(7, entity.getPayloadJson());
        statement.bindString(8, entity.getStatus());
        statement.bindLong(9, entity.getAttemptCount());
        // The four optional columns bind SQL NULL when the field is null, and the read methods
        // turn that NULL back into Java null.
        if (entity.getLastErrorCode() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getLastErrorCode());
        }
        if (entity.getConflictServerJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getConflictServerJson());
        }
        if (entity.getBaseJson() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getBaseJson());
        }
        if (entity.getConflictDetailJson() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getConflictDetailJson());
        }
      }
    };
    // Deletes by entity and by status together, so closed history for the same entity survives.
    this.__preparedStmtOfDeleteOpenForEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only the four open statuses match; a row with any status outside this list stays even
        // when type and uuid match.
        final String _query = "\n"
                + "        DELETE FROM outbox_operations\n"
                + "        WHERE entityType = ?\n"
                + "          AND entityUuid = ?\n"
                + "          AND status IN ('PENDING', 'SYNCING', 'CONFLICT', 'ERROR')\n"
                + "        ";
        return _query;
      }
    };
    // Takes no parameters and touches every SYNCING row in the table, whatever entity it belongs
    // to.
    this.__preparedStmtOfRequeueSyncingToPending = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears lastErrorCode in the same UPDATE, so a requeued row carries no stale error.
        // CONFLICT and ERROR rows are left as they are.
        final String _query = "\n"
                + "        UPDATE outbox_operations\n"
                + "        SET status = 'PENDING', lastErrorCode = NULL\n"
                + "        WHERE status = 'SYNCING'\n"
                + "        ";
        return _query;
      }
    };
    // Matches on operationId only, so it removes the row whatever its status.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM outbox_operations WHERE operationId = ?";
        return _query;
      }
    };
    // Statement behind updateConflictState; all five of its placeholders are bound on every call.
    this.__preparedStmtOfUpdateConflictState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // All four columns are set at once, and a null argument stores NULL, which erases the
        // previous value. baseJson, attemptCount and payloadJson are not in the SET list and keep
        // their values.
        final String _query = "\n"
                + "        UPDATE outbox_operations\n"
                + "        SET status = ?, lastErrorCode = ?,\n"
                + "            conflictServerJson = ?,\n"
                + "            conflictDetailJson = ?\n"
                + "        WHERE operationId = ?\n"
                + "        ";
        return _query;
      }
    };
    // Statement behind updateStatus; it leaves the conflict columns alone.
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only status and lastErrorCode change, so conflictServerJson and conflictDetailJson keep
        // whatever updateConflictState stored last.
        final String _query = "\n"
                + "        UPDATE outbox_operations\n"
                + "        SET status = ?, lastErrorCode = ?\n"
                + "        WHERE operationId = ?\n"
                + "        ";
        return _query;
      }
    };
  }

  /**
   * Adds one outbox row; on any constraint failure the call throws and the table is unchanged.
   */
  @Override
  public void insert(final OutboxOperationEntity item) {
    // Room check that throws if this blocking call is made from inside a suspending transaction.
    this.__db.assertNotSuspendingTransaction();
    // The single insert is wrapped in a transaction. If the adapter throws, endTransaction in
    // finally runs without setTransactionSuccessful, and the insert is rolled back.
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfOutboxOperationEntity.insert(item);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  /**
   * Returns how many rows were removed, or 0 when the entity has no open operations.
   */
  @Override
  public int deleteOpenForEntity(final String entityType, final String entityUuid) {
    this.__db.assertNotSuspendingTransaction();
    // The statement is bound before the try, and release in the outer finally returns it for reuse
    // even when execution throws.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteOpenForEntity.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, entityType);
    _argIndex = 2;
    _stmt.bindString(_argIndex, entityUuid);
    try {
      // The transaction sits inside the acquire/release pair, so the statement is released only
      // after the transaction has ended.
      this.__db.beginTransaction();
      try {
        // executeUpdateDelete reports affected rows. For example, two PENDING rows and one
        // CONFLICT row for the entity give 3.
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfDeleteOpenForEntity.release(_stmt);
    }
  }

  /**
   * Returns the number of rows moved. For example, three SYNCING rows become PENDING and the
   * result is 3; with none the result is 0 and nothing changes.
   */
  @Override
  public int requeueSyncingToPending() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfRequeueSyncingToPending.acquire();
    try {
      this.__db.beginTransaction();
      try {
        // The count covers SYNCING rows of every entity type at once.
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfRequeueSyncingToPending.release(_stmt);
    }
  }

  @Override
  public void deleteById(final String operationId) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, operationId);
    try {
      this.__db.beginTransaction();
      try {
        // The affected-row count is dropped, so an unknown operationId is a silent no-op.
        _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfDeleteById.release(_stmt);
    }
  }

  /**
   * status and operationId are bound with no null check. The other three strings may be null, and
   * a null clears its column.
   */
  @Override
  public void updateConflictState(final String operationId, final String status,
      final String lastErrorCode, final String conflictServerJson,
      final String conflictDetailJson) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateConflictState.acquire();
    int _argIndex = 1;
    // Placeholder order follows the SET clause and then the WHERE clause: status 1, lastErrorCode
    // 2, conflictServerJson 3, conflictDetailJson 4, operationId 5.
    _stmt.bindString(_argIndex, status);
    _argIndex = 2;
    if (lastErrorCode == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastErrorCode);
    }
    _argIndex = 3;
    if (conflictServerJson == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, conflictServerJson);
    }
    _argIndex = 4;
    if (conflictDetailJson == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, conflictDetailJson);
    }
    _argIndex = 5;
    _stmt.bindString(_argIndex, operationId);
    try {
      this.__db.beginTransaction();
      try {
        // The row count is ignored, so if no row has this operationId nothing changes and no error
        // is raised.
        _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfUpdateConflictState.release(_stmt);
    }
  }

  /**
   * Changes status and error code of one operation and leaves every other column as it was.
   */
  @Override
  public void updateStatus(final String operationId, final String status,
      final String lastErrorCode) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateStatus.acquire();
    int _argIndex = 1;
    // Order is status 1, lastErrorCode 2, operationId 3. Passing null for lastErrorCode clears an
    // earlier error.
    _stmt.bindString(_argIndex, status);
    _argIndex = 2;
    if (lastErrorCode == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastErrorCode);
    }
    _argIndex = 3;
    _stmt.bindString(_argIndex, operationId);
    try {
      this.__db.beginTransaction();
      try {
        // As in updateConflictState, a missing operationId gives 0 affected rows, and that result
        // is discarded.
        _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  @Override
  public List<String> openEntityUuids(final String entityType) {
    final String _sql = "\n"
            + "        SELECT DISTINCT entityUuid FROM outbox_operations\n"
            + "        WHERE entityType = ?\n"
            + "          AND status IN ('PENDING', 'SYNCING', 'CONFLICT', 'ERROR')\n"
            + "        ";
    // acquire takes a pooled query sized for one argument. release in finally returns it to the
    // pool, so _statement must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, entityType);
    this.__db.assertNotSuspendingTransaction();
    // false tells DBUtil not to copy the cursor first, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        // Column 0 is the only selected column, entityUuid.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OutboxOperationEntity> openForEntity(final String entityType,
      final String entityUuid) {
    final String _sql = "\n"
            + "        SELECT * FROM outbox_operations\n"
            + "        WHERE entityType = ?\n"
            + "          AND entityUuid = ?\n"
            + "          AND status IN ('PENDING', 'SYNCING', 'CONFLICT', 'ERROR')\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, entityType);
    _argIndex = 2;
    _statement.bindString(_argIndex, entityUuid);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if the table lacks a column that the entity constructor needs.
      final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operationId");
      final int _cursorIndexOfEntityUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "entityUuid");
      final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
      final int _cursorIndexOfOperationType = CursorUtil.getColumnIndexOrThrow(_cursor, "operationType");
      final int _cursorIndexOfBaseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "baseVersion");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changedAt");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfConflictServerJson = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictServerJson");
      final int _cursorIndexOfBaseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "baseJson");
      final int _cursorIndexOfConflictDetailJson = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictDetailJson");
      // The list is presized to the row count, and an empty result returns an empty list, never
      // null.
      final List<OutboxOperationEntity> _result = new ArrayList<OutboxOperationEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OutboxOperationEntity _item;
        final String _tmpOperationId;
        _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
        final String _tmpEntityUuid;
        _tmpEntityUuid = _cursor.getString(_cursorIndexOfEntityUuid);
        final String _tmpEntityType;
        _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
        final String _tmpOperationType;
        _tmpOperationType = _cursor.getString(_cursorIndexOfOperationType);
        final int _tmpBaseVersion;
        // baseVersion and attemptCount are read with getInt to match the constructor's int
        // parameters.
        _tmpBaseVersion = _cursor.getInt(_cursorIndexOfBaseVersion);
        final String _tmpChangedAt;
        _tmpChangedAt = _cursor.getString(_cursorIndexOfChangedAt);
        final String _tmpPayloadJson;
        _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final String _tmpLastErrorCode;
        // The four nullable columns are tested with isNull so SQL NULL maps to Java null. The nine
        // required columns skip this check.
        if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null;
        } else {
          _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
        }
        final String _tmpConflictServerJson;
        if (_cursor.isNull(_cursorIndexOfConflictServerJson)) {
          _tmpConflictServerJson = null;
        } else {
          _tmpConflictServerJson = _cursor.getString(_cursorIndexOfConflictServerJson);
        }
        final String _tmpBaseJson;
        if (_cursor.isNull(_cursorIndexOfBaseJson)) {
          _tmpBaseJson = null;
        } else {
          _tmpBaseJson = _cursor.getString(_cursorIndexOfBaseJson);
        }
        final String _tmpConflictDetailJson;
        if (_cursor.isNull(_cursorIndexOfConflictDetailJson)) {
          _tmpConflictDetailJson = null;
        } else {
          _tmpConflictDetailJson = _cursor.getString(_cursorIndexOfConflictDetailJson);
        }
        // Constructor arguments follow the same thirteen-column order as the INSERT and bind.
        _item = new OutboxOperationEntity(_tmpOperationId,_tmpEntityUuid,_tmpEntityType,_tmpOperationType,_tmpBaseVersion,_tmpChangedAt,_tmpPayloadJson,_tmpStatus,_tmpAttemptCount,_tmpLastErrorCode,_tmpConflictServerJson,_tmpBaseJson,_tmpConflictDetailJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int openCount() {
    final String _sql = "SELECT COUNT(*) FROM outbox_operations WHERE status IN ('PENDING', 'SYNCING', 'CONFLICT', 'ERROR')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) returns one row even on an empty table, so the query itself yields 0 there; the
      // else branch only guards a cursor with no rows.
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
  public OutboxOperationEntity findById(final String operationId) {
    // LIMIT 1 together with moveToFirst means at most one row is mapped.
    final String _sql = "SELECT * FROM outbox_operations WHERE operationId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, operationId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operationId");
      final int _cursorIndexOfEntityUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "entityUuid");
      final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
      final int _cursorIndexOfOperationType = CursorUtil.getColumnIndexOrThrow(_cursor, "operationType");
      final int _cursorIndexOfBaseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "baseVersion");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changedAt");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfConflictServerJson = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictServerJson");
      final int _cursorIndexOfBaseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "baseJson");
      final int _cursorIndexOfConflictDetailJson = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictDetailJson");
      final OutboxOperationEntity _result;
      // Reuses the same per-column mapping as openForEntity, but for one row instead of a loop.
      if (_cursor.moveToFirst()) {
        final String _tmpOperationId;
        _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
        final String _tmpEntityUuid;
        _tmpEntityUuid = _cursor.getString(_cursorIndexOfEntityUuid);
        final String _tmpEntityType;
        _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
        final String _tmpOperationType;
        _tmpOperationType = _cursor.getString(_cursorIndexOfOperationType);
        final int _tmpBaseVersion;
        _tmpBaseVersion = _cursor.getInt(_cursorIndexOfBaseVersion);
        final String _tmpChangedAt;
        _tmpChangedAt = _cursor.getString(_cursorIndexOfChangedAt);
        final String _tmpPayloadJson;
        _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final String _tmpLastErrorCode;
        if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null;
        } else {
          _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
        }
        final String _tmpConflictServerJson;
        if (_cursor.isNull(_cursorIndexOfConflictServerJson)) {
          _tmpConflictServerJson = null;
        } else {
          _tmpConflictServerJson = _cursor.getString(_cursorIndexOfConflictServerJson);
        }
        final String _tmpBaseJson;
        if (_cursor.isNull(_cursorIndexOfBaseJson)) {
          _tmpBaseJson = null;
        } else {
          _tmpBaseJson = _cursor.getString(_cursorIndexOfBaseJson);
        }
        final String _tmpConflictDetailJson;
        if (_cursor.isNull(_cursorIndexOfConflictDetailJson)) {
          _tmpConflictDetailJson = null;
        } else {
          _tmpConflictDetailJson = _cursor.getString(_cursorIndexOfConflictDetailJson);
        }
        _result = new OutboxOperationEntity(_tmpOperationId,_tmpEntityUuid,_tmpEntityType,_tmpOperationType,_tmpBaseVersion,_tmpChangedAt,_tmpPayloadJson,_tmpStatus,_tmpAttemptCount,_tmpLastErrorCode,_tmpConflictServerJson,_tmpBaseJson,_tmpConflictDetailJson);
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
  public List<OutboxOperationEntity> listPushable() {
    final String _sql = "\n"
            + "        SELECT * FROM outbox_operations\n"
            + "        WHERE status IN ('PENDING', 'SYNCING')\n"
            + "        ORDER BY changedAt ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operationId");
      final int _cursorIndexOfEntityUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "entityUuid");
      final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
      final int _cursorIndexOfOperationType = CursorUtil.getColumnIndexOrThrow(_cursor, "operationType");
      final int _cursorIndexOfBaseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "baseVersion");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changedAt");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfConflictServerJson = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictServerJson");
      final int _cursorIndexOfBaseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "baseJson");
      final int _cursorIndexOfConflictDetailJson = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictDetailJson");
      // An empty outbox yields an empty list, which callers can take as nothing to push.
      final List<OutboxOperationEntity> _result = new ArrayList<OutboxOperationEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OutboxOperationEntity _item;
        final String _tmpOperationId;
        _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
        final String _tmpEntityUuid;
        _tmpEntityUuid = _cursor.getString(_cursorIndexOfEntityUuid);
        final String _tmpEntityType;
        _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
        final String _tmpOperationType;
        _tmpOperationType = _cursor.getString(_cursorIndexOfOperationType);
        final int _tmpBaseVersion;
        _tmpBaseVersion = _cursor.getInt(_cursorIndexOfBaseVersion);
        final String _tmpChangedAt;
        _tmpChangedAt = _cursor.getString(_cursorIndexOfChangedAt);
        final String _tmpPayloadJson;
        _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final String _tmpLastErrorCode;
        if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null;
        } else {
          _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
        }
        final String _tmpConflictServerJson;
        if (_cursor.isNull(_cursorIndexOfConflictServerJson)) {
          _tmpConflictServerJson = null;
        } else {
          _tmpConflictServerJson = _cursor.getString(_cursorIndexOfConflictServerJson);
        }
        final String _tmpBaseJson;
        if (_cursor.isNull(_cursorIndexOfBaseJson)) {
          _tmpBaseJson = null;
        } else {
          _tmpBaseJson = _cursor.getString(_cursorIndexOfBaseJson);
        }
        final String _tmpConflictDetailJson;
        if (_cursor.isNull(_cursorIndexOfConflictDetailJson)) {
          _tmpConflictDetailJson = null;
        } else {
          _tmpConflictDetailJson = _cursor.getString(_cursorIndexOfConflictDetailJson);
        }
        _item = new OutboxOperationEntity(_tmpOperationId,_tmpEntityUuid,_tmpEntityType,_tmpOperationType,_tmpBaseVersion,_tmpChangedAt,_tmpPayloadJson,_tmpStatus,_tmpAttemptCount,_tmpLastErrorCode,_tmpConflictServerJson,_tmpBaseJson,_tmpConflictDetailJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OutboxOperationEntity> listConflicts() {
    final String _sql = "\n"
            + "        SELECT * FROM outbox_operations\n"
            + "        WHERE status = 'CONFLICT'\n"
            + "        ORDER BY changedAt ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operationId");
      final int _cursorIndexOfEntityUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "entityUuid");
      final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
      final int _cursorIndexOfOperationType = CursorUtil.getColumnIndexOrThrow(_cursor, "operationType");
      final int _cursorIndexOfBaseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "baseVersion");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changedAt");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfConflictServerJson = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictServerJson");
      final int _cursorIndexOfBaseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "baseJson");
      final int _cursorIndexOfConflictDetailJson = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictDetailJson");
      // The mapping matches the other full-row readers, so a schema change must be made in all
      // four of them and in bind.
      final List<OutboxOperationEntity> _result = new ArrayList<OutboxOperationEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OutboxOperationEntity _item;
        final String _tmpOperationId;
        _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
        final String _tmpEntityUuid;
        _tmpEntityUuid = _cursor.getString(_cursorIndexOfEntityUuid);
        final String _tmpEntityType;
        _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
        final String _tmpOperationType;
        _tmpOperationType = _cursor.getString(_cursorIndexOfOperationType);
        final int _tmpBaseVersion;
        _tmpBaseVersion = _cursor.getInt(_cursorIndexOfBaseVersion);
        final String _tmpChangedAt;
        _tmpChangedAt = _cursor.getString(_cursorIndexOfChangedAt);
        final String _tmpPayloadJson;
        _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final String _tmpLastErrorCode;
        if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null;
        } else {
          _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
        }
        final String _tmpConflictServerJson;
        if (_cursor.isNull(_cursorIndexOfConflictServerJson)) {
          _tmpConflictServerJson = null;
        } else {
          _tmpConflictServerJson = _cursor.getString(_cursorIndexOfConflictServerJson);
        }
        final String _tmpBaseJson;
        if (_cursor.isNull(_cursorIndexOfBaseJson)) {
          _tmpBaseJson = null;
        } else {
          _tmpBaseJson = _cursor.getString(_cursorIndexOfBaseJson);
        }
        final String _tmpConflictDetailJson;
        if (_cursor.isNull(_cursorIndexOfConflictDetailJson)) {
          _tmpConflictDetailJson = null;
        } else {
          _tmpConflictDetailJson = _cursor.getString(_cursorIndexOfConflictDetailJson);
        }
        _item = new OutboxOperationEntity(_tmpOperationId,_tmpEntityUuid,_tmpEntityType,_tmpOperationType,_tmpBaseVersion,_tmpChangedAt,_tmpPayloadJson,_tmpStatus,_tmpAttemptCount,_tmpLastErrorCode,_tmpConflictServerJson,_tmpBaseJson,_tmpConflictDetailJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The empty list tells Room that this DAO needs no type converters, since every column maps
   * straight to String or int.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
