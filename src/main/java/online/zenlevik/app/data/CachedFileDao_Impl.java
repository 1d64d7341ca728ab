/*
 * Implements the CachedFileDao interface on a Room database for the cached_files table. It offers
 * an insert-or-replace upsert, a delete by fileId, a one-row lookup by fileId and a list of every
 * stored fileId. The insertion adapter and the shared delete statement are built once in the
 * constructor and reused by each call, all over the one RoomDatabase passed in. Each write runs in
 * its own transaction. Each read uses a pooled RoomSQLiteQuery and a cursor, and both are released
 * in finally blocks.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class CachedFileDao_Impl implements CachedFileDao {
  private final RoomDatabase __db;

  // Holds the compiled INSERT OR REPLACE and binds one entity's fields into it for each insert.
  private final EntityInsertionAdapter<CachedFileEntity> __insertionAdapterOfCachedFileEntity;

  // acquire hands out this compiled DELETE for reuse, and release hands it back so a later call
  // can take it again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public CachedFileDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCachedFileEntity = new EntityInsertionAdapter<CachedFileEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order fixes the bind indexes 1 to 8 below. OR REPLACE deletes any row that
        // clashes on the table's primary or unique key and then inserts, so a repeat upsert leaves
        // one row holding the newer values.
        return "INSERT OR REPLACE INTO `cached_files` (`fileId`,`familyId`,`sha256`,`mimeType`,`originalName`,`fileType`,`sizeBytes`,`localPath`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CachedFileEntity entity) {
        statement.bindLong(1, entity.getFileId());
        statement.bindLong(2, entity.getFamilyId());
        // sha256 and localPath are the only fields given a null check, and a null becomes SQL
        // NULL. The other text fields go straight to bindString, so they are expected to be
        // non-null.
        if (entity.getSha256() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSha256());
        }
        statement.bindString(4, entity.getMimeType());
        statement.bindString(5, entity.getOriginalName());
        statement.bindString(6, entity.getFileType());
        statement.bindLong(7, entity.getSizeBytes());
        if (entity.getLocalPath() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLocalPath());
        }
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cached_files WHERE fileId = ?";
        return _query;
      }
    };
  }

  @Override
  public void upsert(@NonNull final CachedFileEntity item) {
    // Refuses to run inside a suspending transaction. setTransactionSuccessful is reached only if
    // insert does not throw, and without it endTransaction rolls the insert back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCachedFileEntity.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final long fileId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts. The outer finally
    // releases it even if the delete throws. A fileId with no row simply deletes zero rows.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, fileId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  @Nullable
  public CachedFileEntity findById(final long fileId) {
    // LIMIT 1 together with moveToFirst below means at most one entity is built, and the method
    // returns null when nothing matches.
    final String _sql = "SELECT * FROM cached_files WHERE fileId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fileId);
    __db.assertNotSuspendingTransaction();
    // false asks DBUtil not to copy the cursor, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by column name because SELECT * does not fix the column order in
      // this code. A missing column makes getColumnIndexOrThrow throw.
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfOriginalName = CursorUtil.getColumnIndexOrThrow(_cursor, "originalName");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
      final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
      final CachedFileEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpFileId;
        _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final String _tmpSha256;
        // Only the two nullable columns are read with an isNull check, and the rest are read as
        // present values.
        if (_cursor.isNull(_cursorIndexOfSha256)) {
          _tmpSha256 = null;
        } else {
          _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
        }
        final String _tmpMimeType;
        _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        final String _tmpOriginalName;
        _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName);
        final String _tmpFileType;
        _tmpFileType = _cursor.getString(_cursorIndexOfFileType);
        final long _tmpSizeBytes;
        _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
        final String _tmpLocalPath;
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _tmpLocalPath = null;
        } else {
          _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        _result = new CachedFileEntity(_tmpFileId,_tmpFamilyId,_tmpSha256,_tmpMimeType,_tmpOriginalName,_tmpFileType,_tmpSizeBytes,_tmpLocalPath);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released back to the pool, on both the normal and
      // the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<Long> allFileIds() {
    final String _sql = "SELECT fileId FROM cached_files";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is sized to the row count, so an empty table gives an empty list and not null.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        // Column 0 is fileId, the only column selected.
        _item = _cursor.getLong(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that no type converters are needed, since every column binds as a plain long or
  // string.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
