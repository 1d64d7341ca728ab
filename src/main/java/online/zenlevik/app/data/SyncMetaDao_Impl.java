/*
 * Reads and writes the one row of sync_meta, which get always fetches by id 1. upsert writes a
 * SyncMetaEntity in a transaction through an INSERT OR REPLACE adapter. get maps the row back,
 * turning SQL NULL into null for changesCursor, syncMessage and syncUpdatedAt. get returns null
 * until a row with id 1 has been written.
 */
package online.zenlevik.app.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room data access for the single-row sync_meta table, in the shape of Room 2.6.1's generated
 * Java. upsert uses INSERT OR REPLACE, so writing id 1 again replaces the one row.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncMetaDao_Impl implements SyncMetaDao {
  private final RoomDatabase __db;

  // Adapter used only by upsert.
  private final EntityInsertionAdapter<SyncMetaEntity> __insertionAdapterOfSyncMetaEntity;

  public SyncMetaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncMetaEntity = new EntityInsertionAdapter<SyncMetaEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Five columns bound at indexes 1 to 5, in this order.
        return "INSERT OR REPLACE INTO `sync_meta` (`id`,`changesCursor`,`syncStatus`,`syncMessage`,`syncUpdatedAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncMetaEntity entity) {
        // The id is bound as given. Only id 1 is ever read back by get, so a row written under any
        // other id stays invisible to it.
        statement.bindLong(1, entity.getId());
        if (entity.getChangesCursor() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getChangesCursor());
        }
        // syncStatus is passed to bindString with no null check, so it must never be null.
        statement.bindString(3, entity.getSyncStatus());
        if (entity.getSyncMessage() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSyncMessage());
        }
        if (entity.getSyncUpdatedAt() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSyncUpdatedAt());
        }
      }
    };
  }

  @Override
  @Nullable
  public SyncMetaEntity get() {
    // The id is fixed in the SQL, so the query takes no arguments.
    final String _sql = "SELECT * FROM sync_meta WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfChangesCursor = CursorUtil.getColumnIndexOrThrow(_cursor, "changesCursor");
      final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
      final int _cursorIndexOfSyncMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "syncMessage");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final SyncMetaEntity _result;
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        // id is read as an int, matching the int that SyncMetaEntity's constructor takes first.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpChangesCursor;
        if (_cursor.isNull(_cursorIndexOfChangesCursor)) {
          _tmpChangesCursor = null;
        } else {
          _tmpChangesCursor = _cursor.getString(_cursorIndexOfChangesCursor);
        }
        final String _tmpSyncStatus;
        _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus);
        final String _tmpSyncMessage;
        if (_cursor.isNull(_cursorIndexOfSyncMessage)) {
          _tmpSyncMessage = null;
        } else {
          _tmpSyncMessage = _cursor.getString(_cursorIndexOfSyncMessage);
        }
        final String _tmpSyncUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfSyncUpdatedAt)) {
          _tmpSyncUpdatedAt = null;
        } else {
          _tmpSyncUpdatedAt = _cursor.getString(_cursorIndexOfSyncUpdatedAt);
        }
        // Arguments follow the column order of the insert: id, changesCursor, syncStatus,
        // syncMessage, syncUpdatedAt.
        _result = new SyncMetaEntity(_tmpId,_tmpChangesCursor,_tmpSyncStatus,_tmpSyncMessage,_tmpSyncUpdatedAt);
      } else {
        // Nothing stored yet, so the result is null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void upsert(@NonNull final SyncMetaEntity meta) {
    __db.assertNotSuspendingTransaction();
    // The insert commits only if it returns normally; otherwise endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSyncMetaEntity.insert(meta);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
