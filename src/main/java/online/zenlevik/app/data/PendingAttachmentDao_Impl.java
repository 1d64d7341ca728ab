/*
 * Stores a queue of attachment records in the pending_attachments table. Each record ties a local
 * file and its hash to a family and an entity, and holds a status string plus optional server file
 * and link ids. Writes use one insertion adapter and four reusable statements, all built once in
 * the constructor, and each write runs in its own transaction. Reads bind parameters to a pooled
 * query, copy each cursor row column by column into a PendingAttachmentEntity, then close the
 * cursor and release the query. The requeue methods move rows from UPLOADING back to PENDING and
 * from BINDING back to UPLOADED.
 */
package online.zenlevik.app.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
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
public final class PendingAttachmentDao_Impl implements PendingAttachmentDao {
  // Database that every statement and query in this class runs against and whose transactions wrap
  // each write.
  private final RoomDatabase __db;

  // Builds and binds the INSERT for one entity; used only by insert, which supplies the
  // surrounding transaction.
  private final EntityInsertionAdapter<PendingAttachmentEntity> __insertionAdapterOfPendingAttachmentEntity;

  // Each SharedSQLiteStatement compiles its SQL once and is reused: acquire hands out a statement
  // and release returns it, so every acquire below is paired with a release in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfRequeueUploadingToPending;

  private final SharedSQLiteStatement __preparedStmtOfRequeueBindingToUploaded;

  private final SharedSQLiteStatement __preparedStmtOfUpdateProgress;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // All statements are set up here but their SQL is only produced through createQuery, so nothing
  // touches the database until a method is called.
  public PendingAttachmentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingAttachmentEntity = new EntityInsertionAdapter<PendingAttachmentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a row that clashes with a key or unique constraint fail the insert with
        // an exception instead of replacing or skipping it. The thirteen placeholders follow this
        // column list, so bind must use the same order.
        return "INSERT OR ABORT INTO `pending_attachments` (`attachmentId`,`localPath`,`sha256`,`mimeType`,`familyId`,`entityType`,`entityUuid`,`role`,`serverFileId`,`serverLinkId`,`status`,`lastErrorCode`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PendingAttachmentEntity entity) {
        // Indexes 1 to 13 match the column list above. These values are bound without a null
        // check, so the entity must supply them.
        statement.bindString(1, entity.getAttachmentId());
        statement.bindString(2, entity.getLocalPath());
        statement.bindString(3, entity.getSha256());
        statement.bindString(4, entity.getMimeType());
        statement.bindLong(5, entity.getFamilyId());
        statement.bindString(6, entity.getEntityType());
        statement.bindString(7, entity.getEntityUuid());
        statement.bindString(8, entity.getRole());
        // The server ids are nullable boxed Longs. Without this check bindLong would unbox null
        // and throw a NullPointerException. With it, a missing id is stored as SQL NULL.
        if (entity.getServerFileId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getServerFileId());
        }
        if (entity.getServerLinkId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getServerLinkId());
        }
        statement.bindString(11, entity.getStatus());
        // A null error code is stored as NULL rather than as text, so readers can tell "no error"
        // apart from any string value.
        if (entity.getLastErrorCode() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getLastErrorCode());
        }
        statement.bindString(13, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfRequeueUploadingToPending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no id filter, so it moves every UPLOADING row back to PENDING in one statement and
        // clears its error code; server ids are left as they are.
        final String _query = "\n"
                + "        UPDATE pending_attachments\n"
                + "        SET status = 'PENDING', lastErrorCode = NULL\n"
                + "        WHERE status = 'UPLOADING'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfRequeueBindingToUploaded = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Moves every BINDING row back to UPLOADED. lastErrorCode and both server ids are not
        // touched, so a row keeps any serverFileId it already had.
        final String _query = "\n"
                + "        UPDATE pending_attachments\n"
                + "        SET status = 'UPLOADED'\n"
                + "        WHERE status = 'BINDING'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgress = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Overwrites all four columns together. A null argument writes NULL, so calling with
        // serverFileId null clears an id stored earlier; callers must pass current values for the
        // fields they mean to keep.
        final String _query = "\n"
                + "        UPDATE pending_attachments\n"
                + "        SET status = ?,\n"
                + "            lastErrorCode = ?,\n"
                + "            serverFileId = ?,\n"
                + "            serverLinkId = ?\n"
                + "        WHERE attachmentId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes at most the rows whose attachmentId equals the bound value; an unknown id
        // deletes nothing and raises no error.
        final String _query = "DELETE FROM pending_attachments WHERE attachmentId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PendingAttachmentEntity item) {
    // Fails fast if called while a suspending transaction is open, because this method blocks the
    // calling thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // setTransactionSuccessful runs only after the insert returns. If the insert throws, for
    // example on an OR ABORT conflict, endTransaction in finally rolls the insert back.
    try {
      __insertionAdapterOfPendingAttachmentEntity.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int requeueUploadingToPending() {
    __db.assertNotSuspendingTransaction();
    // Acquired outside the try, but released in the outer finally, so the statement goes back for
    // reuse even when the update or transaction fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRequeueUploadingToPending.acquire();
    try {
      __db.beginTransaction();
      try {
        // Returns how many rows changed: with three UPLOADING rows this yields 3 and leaves none
        // in UPLOADING; with none it yields 0.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRequeueUploadingToPending.release(_stmt);
    }
  }

  @Override
  public int requeueBindingToUploaded() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, transaction, release order as requeueUploadingToPending.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRequeueBindingToUploaded.acquire();
    try {
      __db.beginTransaction();
      try {
        // Count of BINDING rows turned into UPLOADED, 0 when there were none.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRequeueBindingToUploaded.release(_stmt);
    }
  }

  @Override
  public void updateProgress(final String attachmentId, final String status,
      final String lastErrorCode, final Long serverFileId, final Long serverLinkId) {
    __db.assertNotSuspendingTransaction();
    // The five parameters are bound before the transaction starts, in placeholder order: status,
    // lastErrorCode, serverFileId, serverLinkId, then attachmentId for the WHERE clause.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgress.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, status);
    _argIndex = 2;
    // Nullable arguments become SQL NULL. For the Long ids the check also keeps bindLong from
    // unboxing null.
    if (lastErrorCode == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastErrorCode);
    }
    _argIndex = 3;
    if (serverFileId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, serverFileId);
    }
    _argIndex = 4;
    if (serverLinkId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, serverLinkId);
    }
    _argIndex = 5;
    // attachmentId goes last because its placeholder is in the WHERE clause after the SET list.
    _stmt.bindString(_argIndex, attachmentId);
    try {
      __db.beginTransaction();
      try {
        // The changed-row count is discarded, so an attachmentId that matches no row gives a
        // silent no-op rather than an error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateProgress.release(_stmt);
    }
  }

  @Override
  public void deleteById(final String attachmentId) {
    __db.assertNotSuspendingTransaction();
    // Shares the acquire, bind, transaction and release order of updateProgress, with a single
    // parameter.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, attachmentId);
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
  public PendingAttachmentEntity findById(final String attachmentId) {
    // LIMIT 1 stops after the first match; the result is null when no row has this attachmentId.
    final String _sql = "SELECT * FROM pending_attachments WHERE attachmentId = ? LIMIT 1";
    // Pooled query sized for one argument; release in the finally block returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, attachmentId);
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread; null means no cancellation signal is given.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per call and reused for every row. A column
      // missing from the table makes this throw before any row is read.
      final int _cursorIndexOfAttachmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
      final int _cursorIndexOfEntityUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "entityUuid");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfServerFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFileId");
      final int _cursorIndexOfServerLinkId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverLinkId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final PendingAttachmentEntity _result;
      // moveToFirst is false on an empty result, which is how the null return is chosen.
      if (_cursor.moveToFirst()) {
        final String _tmpAttachmentId;
        _tmpAttachmentId = _cursor.getString(_cursorIndexOfAttachmentId);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpSha256;
        _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
        final String _tmpMimeType;
        _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final String _tmpEntityType;
        _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
        final String _tmpEntityUuid;
        _tmpEntityUuid = _cursor.getString(_cursorIndexOfEntityUuid);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final Long _tmpServerFileId;
        // SQL NULL is checked first so a missing id becomes Java null instead of a number read
        // from the cell.
        if (_cursor.isNull(_cursorIndexOfServerFileId)) {
          _tmpServerFileId = null;
        } else {
          _tmpServerFileId = _cursor.getLong(_cursorIndexOfServerFileId);
        }
        final Long _tmpServerLinkId;
        if (_cursor.isNull(_cursorIndexOfServerLinkId)) {
          _tmpServerLinkId = null;
        } else {
          _tmpServerLinkId = _cursor.getLong(_cursorIndexOfServerLinkId);
        }
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpLastErrorCode;
        // Same null handling for the error code, so an unset code comes back as null.
        if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null;
        } else {
          _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
        }
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        // Arguments are passed in the entity constructor's order, which matches the column order
        // used for insert.
        _result = new PendingAttachmentEntity(_tmpAttachmentId,_tmpLocalPath,_tmpSha256,_tmpMimeType,_tmpFamilyId,_tmpEntityType,_tmpEntityUuid,_tmpRole,_tmpServerFileId,_tmpServerLinkId,_tmpStatus,_tmpLastErrorCode,_tmpCreatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, on both the normal and the
      // exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PendingAttachmentEntity> listAll() {
    // Returns every row, whatever its status, ordered by createdAt; rows with equal createdAt have
    // no defined order between them.
    final String _sql = "SELECT * FROM pending_attachments ORDER BY createdAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAttachmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
      final int _cursorIndexOfEntityUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "entityUuid");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfServerFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFileId");
      final int _cursorIndexOfServerLinkId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverLinkId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      // Sized from the row count. An empty table gives an empty list, never null.
      final List<PendingAttachmentEntity> _result = new ArrayList<PendingAttachmentEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once and stops after
      // the last.
      while (_cursor.moveToNext()) {
        final PendingAttachmentEntity _item;
        final String _tmpAttachmentId;
        _tmpAttachmentId = _cursor.getString(_cursorIndexOfAttachmentId);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpSha256;
        _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
        final String _tmpMimeType;
        _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final String _tmpEntityType;
        _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
        final String _tmpEntityUuid;
        _tmpEntityUuid = _cursor.getString(_cursorIndexOfEntityUuid);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final Long _tmpServerFileId;
        if (_cursor.isNull(_cursorIndexOfServerFileId)) {
          _tmpServerFileId = null;
        } else {
          _tmpServerFileId = _cursor.getLong(_cursorIndexOfServerFileId);
        }
        final Long _tmpServerLinkId;
        if (_cursor.isNull(_cursorIndexOfServerLinkId)) {
          _tmpServerLinkId = null;
        } else {
          _tmpServerLinkId = _cursor.getLong(_cursorIndexOfServerLinkId);
        }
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
        _item = new PendingAttachmentEntity(_tmpAttachmentId,_tmpLocalPath,_tmpSha256,_tmpMimeType,_tmpFamilyId,_tmpEntityType,_tmpEntityUuid,_tmpRole,_tmpServerFileId,_tmpServerLinkId,_tmpStatus,_tmpLastErrorCode,_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PendingAttachmentEntity> listByEntity(final String entityType,
      final String entityUuid) {
    // Both entityType and entityUuid must match exactly, so this returns only the attachments of
    // one entity, oldest createdAt first.
    final String _sql = "\n"
            + "        SELECT * FROM pending_attachments\n"
            + "        WHERE entityType = ? AND entityUuid = ?\n"
            + "        ORDER BY createdAt ASC\n"
            + "        ";
    // Two placeholders: entityType is bound to 1 and entityUuid to 2, matching their order in the
    // WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, entityType);
    _argIndex = 2;
    _statement.bindString(_argIndex, entityUuid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAttachmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
      final int _cursorIndexOfEntityUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "entityUuid");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfServerFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFileId");
      final int _cursorIndexOfServerLinkId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverLinkId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final List<PendingAttachmentEntity> _result = new ArrayList<PendingAttachmentEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PendingAttachmentEntity _item;
        final String _tmpAttachmentId;
        _tmpAttachmentId = _cursor.getString(_cursorIndexOfAttachmentId);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpSha256;
        _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
        final String _tmpMimeType;
        _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final String _tmpEntityType;
        _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
        final String _tmpEntityUuid;
        _tmpEntityUuid = _cursor.getString(_cursorIndexOfEntityUuid);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final Long _tmpServerFileId;
        if (_cursor.isNull(_cursorIndexOfServerFileId)) {
          _tmpServerFileId = null;
        } else {
          _tmpServerFileId = _cursor.getLong(_cursorIndexOfServerFileId);
        }
        final Long _tmpServerLinkId;
        if (_cursor.isNull(_cursorIndexOfServerLinkId)) {
          _tmpServerLinkId = null;
        } else {
          _tmpServerLinkId = _cursor.getLong(_cursorIndexOfServerLinkId);
        }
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
        _item = new PendingAttachmentEntity(_tmpAttachmentId,_tmpLocalPath,_tmpSha256,_tmpMimeType,_tmpFamilyId,_tmpEntityType,_tmpEntityUuid,_tmpRole,_tmpServerFileId,_tmpServerLinkId,_tmpStatus,_tmpLastErrorCode,_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PendingAttachmentEntity findUploadedByHash(final long familyId, final String sha256) {
    // Matches within one family by hash and needs only a non-null serverFileId, whatever the
    // status. With several matches and no ORDER BY, which row comes back is not specified.
    final String _sql = "\n"
            + "        SELECT * FROM pending_attachments\n"
            + "        WHERE familyId = ?\n"
            + "          AND sha256 = ?\n"
            + "          AND serverFileId IS NOT NULL\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // familyId is bound as a long and sha256 as text, in the order their placeholders appear.
    _statement.bindLong(_argIndex, familyId);
    _argIndex = 2;
    _statement.bindString(_argIndex, sha256);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAttachmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
      final int _cursorIndexOfEntityUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "entityUuid");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfServerFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFileId");
      final int _cursorIndexOfServerLinkId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverLinkId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final PendingAttachmentEntity _result;
      // A non-null result is a row whose serverFileId is already set for the same family and hash;
      // null means no such row exists.
      if (_cursor.moveToFirst()) {
        final String _tmpAttachmentId;
        _tmpAttachmentId = _cursor.getString(_cursorIndexOfAttachmentId);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpSha256;
        _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
        final String _tmpMimeType;
        _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final String _tmpEntityType;
        _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
        final String _tmpEntityUuid;
        _tmpEntityUuid = _cursor.getString(_cursorIndexOfEntityUuid);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final Long _tmpServerFileId;
        if (_cursor.isNull(_cursorIndexOfServerFileId)) {
          _tmpServerFileId = null;
        } else {
          _tmpServerFileId = _cursor.getLong(_cursorIndexOfServerFileId);
        }
        final Long _tmpServerLinkId;
        if (_cursor.isNull(_cursorIndexOfServerLinkId)) {
          _tmpServerLinkId = null;
        } else {
          _tmpServerLinkId = _cursor.getLong(_cursorIndexOfServerLinkId);
        }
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
        _result = new PendingAttachmentEntity(_tmpAttachmentId,_tmpLocalPath,_tmpSha256,_tmpMimeType,_tmpFamilyId,_tmpEntityType,_tmpEntityUuid,_tmpRole,_tmpServerFileId,_tmpServerLinkId,_tmpStatus,_tmpLastErrorCode,_tmpCreatedAt);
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
  public List<PendingAttachmentEntity> listDrainable() {
    // Drainable means one of these four statuses. Rows in any other status stay in the table but
    // are left out here, oldest createdAt first.
    final String _sql = "\n"
            + "        SELECT * FROM pending_attachments\n"
            + "        WHERE status IN ('PENDING', 'UPLOADING', 'UPLOADED', 'BINDING')\n"
            + "        ORDER BY createdAt ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAttachmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "familyId");
      final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
      final int _cursorIndexOfEntityUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "entityUuid");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfServerFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFileId");
      final int _cursorIndexOfServerLinkId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverLinkId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      // Same row mapping as listAll; with no drainable rows the list is empty.
      final List<PendingAttachmentEntity> _result = new ArrayList<PendingAttachmentEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PendingAttachmentEntity _item;
        final String _tmpAttachmentId;
        _tmpAttachmentId = _cursor.getString(_cursorIndexOfAttachmentId);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpSha256;
        _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
        final String _tmpMimeType;
        _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        final long _tmpFamilyId;
        _tmpFamilyId = _cursor.getLong(_cursorIndexOfFamilyId);
        final String _tmpEntityType;
        _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
        final String _tmpEntityUuid;
        _tmpEntityUuid = _cursor.getString(_cursorIndexOfEntityUuid);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final Long _tmpServerFileId;
        if (_cursor.isNull(_cursorIndexOfServerFileId)) {
          _tmpServerFileId = null;
        } else {
          _tmpServerFileId = _cursor.getLong(_cursorIndexOfServerFileId);
        }
        final Long _tmpServerLinkId;
        if (_cursor.isNull(_cursorIndexOfServerLinkId)) {
          _tmpServerLinkId = null;
        } else {
          _tmpServerLinkId = _cursor.getLong(_cursorIndexOfServerLinkId);
        }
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
        _item = new PendingAttachmentEntity(_tmpAttachmentId,_tmpLocalPath,_tmpSha256,_tmpMimeType,_tmpFamilyId,_tmpEntityType,_tmpEntityUuid,_tmpRole,_tmpServerFileId,_tmpServerLinkId,_tmpStatus,_tmpLastErrorCode,_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int drainableCount() {
    // Uses the same status filter as listDrainable, so both must change together. If they drift
    // apart, the count stops matching that list's size, for example a count of 4 while the list
    // has 3 rows.
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM pending_attachments\n"
            + "        WHERE status IN ('PENDING', 'UPLOADING', 'UPLOADED', 'BINDING')\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row even for an empty table. With no drainable rows this reads 0; the
      // else branch also gives 0 if no row comes back.
      if (_cursor.moveToFirst()) {
        // Column 0 is the only column the COUNT query returns.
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The empty list means no type converters are needed: every column maps directly to a String,
    // long or Long.
    return Collections.emptyList();
  }
}
