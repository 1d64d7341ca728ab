/*
 * Runs the SQL behind PendingChatMessageDao for pending_chat_messages. The constructor prepares
 * the insert adapter and three reusable UPDATE/DELETE statements. Each write acquires its
 * statement, binds arguments in ? order, runs inside a transaction that commits only once
 * setTransactionSuccessful is reached, and returns the statement. Each read builds a query, maps
 * rows into PendingChatMessageEntity by column name, and closes the cursor and releases the query
 * in finally. Every method blocks its caller and asserts that it is not inside a suspending
 * transaction.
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
 * Room data access for the pending_chat_messages table, in the shape of Room 2.6.1's generated
 * Java. insert uses INSERT OR ABORT, so a duplicate clientMessageId throws.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PendingChatMessageDao_Impl implements PendingChatMessageDao {
  // The database that every query and transaction runs against.
  private final RoomDatabase __db;

  // Binds an entity into the six ? of the INSERT, in the order of its column list.
  private final EntityInsertionAdapter<PendingChatMessageEntity> __insertionAdapterOfPendingChatMessageEntity;

  // Each holds one SQL text. acquire hands out a compiled statement and release returns it for
  // reuse.
  private final SharedSQLiteStatement __preparedStmtOfRequeueSendingToPending;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public PendingChatMessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingChatMessageEntity = new EntityInsertionAdapter<PendingChatMessageEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `pending_chat_messages` (`clientMessageId`,`topicId`,`text`,`status`,`lastErrorCode`,`createdAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PendingChatMessageEntity entity) {
        // Indexes 1 to 6 follow clientMessageId, topicId, text, status, lastErrorCode and
        // createdAt. bindString rejects null, so the four string columns besides lastErrorCode
        // need values.
        statement.bindString(1, entity.getClientMessageId());
        statement.bindLong(2, entity.getTopicId());
        statement.bindString(3, entity.getText());
        statement.bindString(4, entity.getStatus());
        // lastErrorCode is the one nullable column and binds SQL NULL when absent.
        if (entity.getLastErrorCode() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLastErrorCode());
        }
        statement.bindString(6, entity.getCreatedAt());
      }
    };
    // Moves every SENDING row back to PENDING, so listDrainable and drainableCount pick those rows
    // up again. Rows in other statuses are untouched.
    this.__preparedStmtOfRequeueSendingToPending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // lastErrorCode is left as it is, as in the @Query text.
        final String _query = "UPDATE pending_chat_messages SET status = 'PENDING' WHERE status = 'SENDING'";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Three ?: the new status, the error code (which may be NULL), then the id that selects
        // the row.
        final String _query = "UPDATE pending_chat_messages SET status = ?, lastErrorCode = ? WHERE clientMessageId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pending_chat_messages WHERE clientMessageId = ?";
        return _query;
      }
    };
  }

  @Override
  @NonNull
  public List<PendingChatMessageEntity> listByTopic(final long topicId) {
    // Rows of one topic ordered by the text of createdAt, so the order follows string comparison
    // of the stored values.
    final String _sql = "SELECT * FROM pending_chat_messages WHERE topicId = ? ORDER BY createdAt";
    // One argument slot. The query is released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, topicId);
    __db.assertNotSuspendingTransaction();
    // false and null mean the cursor is not copied into memory and no cancellation signal is used.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per query, and a missing column throws before
      // any row is read.
      final int _cursorIndexOfClientMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMessageId");
      final int _cursorIndexOfTopicId = CursorUtil.getColumnIndexOrThrow(_cursor, "topicId");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      // Sized from the row count. No matching rows give an empty list, not null.
      final List<PendingChatMessageEntity> _result = new ArrayList<PendingChatMessageEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PendingChatMessageEntity _item;
        final String _tmpClientMessageId;
        _tmpClientMessageId = _cursor.getString(_cursorIndexOfClientMessageId);
        final long _tmpTopicId;
        _tmpTopicId = _cursor.getLong(_cursorIndexOfTopicId);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpLastErrorCode;
        // A NULL lastErrorCode stays null instead of being read as a string.
        if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null;
        } else {
          _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
        }
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item = new PendingChatMessageEntity(_tmpClientMessageId,_tmpTopicId,_tmpText,_tmpStatus,_tmpLastErrorCode,_tmpCreatedAt);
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
  public PendingChatMessageEntity findById(@NonNull final String clientMessageId) {
    // LIMIT 1 with moveToFirst yields the single matching row, or null when the id is not stored.
    final String _sql = "SELECT * FROM pending_chat_messages WHERE clientMessageId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, clientMessageId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfClientMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMessageId");
      final int _cursorIndexOfTopicId = CursorUtil.getColumnIndexOrThrow(_cursor, "topicId");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final PendingChatMessageEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpClientMessageId;
        _tmpClientMessageId = _cursor.getString(_cursorIndexOfClientMessageId);
        final long _tmpTopicId;
        _tmpTopicId = _cursor.getLong(_cursorIndexOfTopicId);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpLastErrorCode;
        if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null;
        } else {
          _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
        }
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _result = new PendingChatMessageEntity(_tmpClientMessageId,_tmpTopicId,_tmpText,_tmpStatus,_tmpLastErrorCode,_tmpCreatedAt);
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
  public List<PendingChatMessageEntity> listDrainable() {
    // Only PENDING rows, oldest createdAt first; SENDING rows stay out until
    // requeueSendingToPending or updateStatus changes them.
    final String _sql = "SELECT * FROM pending_chat_messages WHERE status = 'PENDING' ORDER BY createdAt ASC";
    // No argument slots, since the status is fixed in the SQL text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfClientMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMessageId");
      final int _cursorIndexOfTopicId = CursorUtil.getColumnIndexOrThrow(_cursor, "topicId");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final List<PendingChatMessageEntity> _result = new ArrayList<PendingChatMessageEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PendingChatMessageEntity _item;
        final String _tmpClientMessageId;
        _tmpClientMessageId = _cursor.getString(_cursorIndexOfClientMessageId);
        final long _tmpTopicId;
        _tmpTopicId = _cursor.getLong(_cursorIndexOfTopicId);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpLastErrorCode;
        if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null;
        } else {
          _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
        }
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item = new PendingChatMessageEntity(_tmpClientMessageId,_tmpTopicId,_tmpText,_tmpStatus,_tmpLastErrorCode,_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts the same rows listDrainable returns (upper-case PENDING, as written by ChatQueueStore).
  @Override
  public int drainableCount() {
    // Counts across all topics. Example: two PENDING rows in topic 1 and one in topic 2 give 3.
    final String _sql = "SELECT COUNT(*) FROM pending_chat_messages WHERE status = 'PENDING'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) without GROUP BY yields one row even on an empty table, so the 0 branch is only a
      // fallback.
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

  // Returns how many rows changed. With three SENDING and two PENDING rows it returns 3, and all
  // five end up PENDING.
  @Override
  public int requeueSendingToPending() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRequeueSendingToPending.acquire();
    try {
      // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
      // rolls the change back.
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRequeueSendingToPending.release(_stmt);
    }
  }

  @Override
  public void insert(@NonNull final PendingChatMessageEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // When the insert throws, the transaction ends unmarked, nothing is written, and the
      // exception reaches the caller.
      __insertionAdapterOfPendingChatMessageEntity.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Replaces status and lastErrorCode together, so passing null clears any earlier error code.
  @Override
  public void updateStatus(@NonNull final String clientMessageId, @NonNull final String status, @Nullable final String lastErrorCode) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, status);
    _argIndex = 2;
    if (lastErrorCode == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastErrorCode);
    }
    _argIndex = 3;
    _stmt.bindString(_argIndex, clientMessageId);
    try {
      __db.beginTransaction();
      try {
        // An unknown clientMessageId matches no row and changes nothing, without an error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // The statement goes back to its holder even if the transaction throws.
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  @Override
  public void deleteById(@NonNull final String clientMessageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, clientMessageId);
    try {
      __db.beginTransaction();
      try {
        // Deleting an id that is not stored changes nothing.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, since every column maps to a String or a long.
    return Collections.emptyList();
  }
}
