/*
 * Implements EntityFileLinkDao for the entity_file_links table. Each row links a file_id to an
 * entity named by entity_type plus a numeric entity_id and an entity_uuid, with a role and a
 * sort_order. upsertAll writes a whole list with INSERT OR REPLACE in one transaction, deleteAll
 * empties the table, and listForEntity reads one entity's links in a fixed order. A caller can
 * call deleteAll and then upsertAll to replace the full set, but the two run as separate
 * transactions unless the caller wraps them in one.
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
public final class EntityFileLinkDao_Impl implements EntityFileLinkDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntityFileLinkEntity> __insertionAdapterOfEntityFileLinkEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public EntityFileLinkDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityFileLinkEntity = new EntityInsertionAdapter<EntityFileLinkEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Binds all seven columns with no null handling, so the three text fields must be
        // non-null.
        return "INSERT OR REPLACE INTO `entity_file_links` (`link_id`,`entity_type`,`entity_id`,`entity_uuid`,`file_id`,`role`,`sort_order`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EntityFileLinkEntity entity) {
        statement.bindLong(1, entity.getLinkId());
        statement.bindString(2, entity.getEntityType());
        statement.bindLong(3, entity.getEntityId());
        statement.bindString(4, entity.getEntityUuid());
        statement.bindLong(5, entity.getFileId());
        statement.bindString(6, entity.getRole());
        statement.bindLong(7, entity.getSortOrder());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM entity_file_links";
        return _query;
      }
    };
  }

  @Override
  public void upsertAll(@NonNull final List<EntityFileLinkEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityFileLinkEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The DELETE has no WHERE clause, so it removes every row. The statement is released in the
    // outer finally even if the delete fails.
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
  @NonNull
  public List<EntityFileLinkEntity> listForEntity(@NonNull final String entityType, final long entityId,
      @NonNull final String entityUuid) {
    // A row matches when its type is equal and either the id or the uuid is equal. For example,
    // with type x, id 5 and uuid u, the rows (x, 5, v) and (x, 9, u) both come back. Ties on
    // sort_order are broken by role and then by link_id, so the order is the same each time.
    final String _sql = "\n        SELECT * FROM entity_file_links\n        WHERE entity_type = ?\n          AND (entity_id = ? OR entity_uuid = ?)\n        ORDER BY sort_order ASC, role ASC, link_id ASC\n        ";
    // 3 is the number of placeholders bound just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, entityType);
    _argIndex = 2;
    _statement.bindLong(_argIndex, entityId);
    _argIndex = 3;
    _statement.bindString(_argIndex, entityUuid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLinkId = CursorUtil.getColumnIndexOrThrow(_cursor, "link_id");
      final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_type");
      final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_id");
      final int _cursorIndexOfEntityUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_uuid");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
      // No matching rows gives an empty list.
      final List<EntityFileLinkEntity> _result = new ArrayList<EntityFileLinkEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EntityFileLinkEntity _item;
        final long _tmpLinkId;
        _tmpLinkId = _cursor.getLong(_cursorIndexOfLinkId);
        final String _tmpEntityType;
        _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
        final long _tmpEntityId;
        _tmpEntityId = _cursor.getLong(_cursorIndexOfEntityId);
        final String _tmpEntityUuid;
        _tmpEntityUuid = _cursor.getString(_cursorIndexOfEntityUuid);
        final long _tmpFileId;
        _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final int _tmpSortOrder;
        // sort_order is read as an int, matching the int passed to the entity constructor.
        _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        _item = new EntityFileLinkEntity(_tmpLinkId,_tmpEntityType,_tmpEntityId,_tmpEntityUuid,_tmpFileId,_tmpRole,_tmpSortOrder);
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
    return Collections.emptyList();
  }
}
