/*
 * Supplies the concrete SQLite schema and wiring behind ZenlevikDatabase: eight tables with their
 * indexes, a shape check for each table, change tracking and lazily built DAO objects. Room's open
 * helper drives the flow. A new file gets createAllTables and then onCreate, and a file with
 * another version is migrated between onPreMigrate and onPostMigrate. The table shapes are checked
 * through onValidateSchema, and onOpen stores the handle and starts the invalidation tracker. The
 * CREATE statements, the expected column maps, the tracked table list and the DELETE list in
 * clearAllTables all name the same eight tables and must change together.
 */
package online.zenlevik.app.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room 2.6.1-shaped implementation of ZenlevikDatabase (schema version 4), written by hand because
 * no annotation processor runs in this build.
 *
 * Column names are the Kotlin property names of each entity (camelCase), except in
 * entity_file_links, which uses the @ColumnInfo names of EntityFileLinkEntity (snake_case).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ZenlevikDatabase_Impl extends ZenlevikDatabase {
  // Each DAO field is volatile so the unlocked null check in its getter sees an object only once
  // it is fully built. Each field stays null until its getter is first called.
  private volatile ThingDao _thingDao;

  private volatile PlaceDao _placeDao;

  private volatile OutboxDao _outboxDao;

  private volatile SyncMetaDao _syncMetaDao;

  private volatile CachedFileDao _cachedFileDao;

  private volatile EntityFileLinkDao _entityFileLinkDao;

  // Backs pendingChatDao(), whose name differs from the PendingChatMessageDao type it returns.
  private volatile PendingChatMessageDao _pendingChatDao;

  private volatile PendingAttachmentDao _pendingAttachmentDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 4 passed to the delegate is the schema version that Room compares with the version
    // stored in the file to choose between creating, migrating or opening as is. The first string
    // after the delegate is the identity hash checked against room_master_table on open; the
    // second is the legacy hash.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // NOT NULL here must agree with the notNull flag of the matching Column in
        // onValidateSchema. For example, placeId lacks NOT NULL, so its expected Column is built
        // with false; changing one side only makes validation fail for things.
        db.execSQL("CREATE TABLE IF NOT EXISTS `things` (`id` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `version` INTEGER NOT NULL, `familyId` INTEGER NOT NULL, `placeId` INTEGER, `name` TEXT NOT NULL, `notes` TEXT, `custodyStatus` TEXT, `placeName` TEXT, `barcode` TEXT, `locallyDeletedAt` TEXT, PRIMARY KEY(`id`))");
        // Index names, columns and uniqueness here must match the Index objects in _indicesThings,
        // because validation compares them as well as the columns.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_things_familyId` ON `things` (`familyId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_things_placeId` ON `things` (`placeId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_things_barcode` ON `things` (`barcode`)");
        // places declares no index, matching the empty index set built for it during validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `places` (`id` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `version` INTEGER NOT NULL, `familyId` INTEGER NOT NULL, `homeId` INTEGER NOT NULL, `parentId` INTEGER, `name` TEXT NOT NULL, `description` TEXT, `labelCode` TEXT, PRIMARY KEY(`id`))");
        // outbox_operations has a TEXT primary key, so unlike the INTEGER keys elsewhere it is not
        // an alias of SQLite's rowid.
        db.execSQL("CREATE TABLE IF NOT EXISTS `outbox_operations` (`operationId` TEXT NOT NULL, `entityUuid` TEXT NOT NULL, `entityType` TEXT NOT NULL, `operationType` TEXT NOT NULL, `baseVersion` INTEGER NOT NULL, `changedAt` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `status` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `lastErrorCode` TEXT, `conflictServerJson` TEXT, `baseJson` TEXT, `conflictDetailJson` TEXT, PRIMARY KEY(`operationId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_meta` (`id` INTEGER NOT NULL, `changesCursor` TEXT, `syncStatus` TEXT NOT NULL, `syncMessage` TEXT, `syncUpdatedAt` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `cached_files` (`fileId` INTEGER NOT NULL, `familyId` INTEGER NOT NULL, `sha256` TEXT, `mimeType` TEXT NOT NULL, `originalName` TEXT NOT NULL, `fileType` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `localPath` TEXT, PRIMARY KEY(`fileId`))");
        // The three indexes below let links be looked up by entity type plus numeric id, by entity
        // type plus uuid, or by file id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `entity_file_links` (`link_id` INTEGER NOT NULL, `entity_type` TEXT NOT NULL, `entity_id` INTEGER NOT NULL, `entity_uuid` TEXT NOT NULL, `file_id` INTEGER NOT NULL, `role` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`link_id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_entity_file_links_entity_type_entity_id` ON `entity_file_links` (`entity_type`, `entity_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_entity_file_links_entity_type_entity_uuid` ON `entity_file_links` (`entity_type`, `entity_uuid`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_entity_file_links_file_id` ON `entity_file_links` (`file_id`)");
        // pending_chat_messages is created without any index, and its expected index set is empty
        // to match.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_chat_messages` (`clientMessageId` TEXT NOT NULL, `topicId` INTEGER NOT NULL, `text` TEXT NOT NULL, `status` TEXT NOT NULL, `lastErrorCode` TEXT, `createdAt` TEXT NOT NULL, PRIMARY KEY(`clientMessageId`))");
        // serverFileId and serverLinkId are the only nullable INTEGER columns of this table;
        // sha256 is NOT NULL here but nullable in cached_files.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_attachments` (`attachmentId` TEXT NOT NULL, `localPath` TEXT NOT NULL, `sha256` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `familyId` INTEGER NOT NULL, `entityType` TEXT NOT NULL, `entityUuid` TEXT NOT NULL, `role` TEXT NOT NULL, `serverFileId` INTEGER, `serverLinkId` INTEGER, `status` TEXT NOT NULL, `lastErrorCode` TEXT, `createdAt` TEXT NOT NULL, PRIMARY KEY(`attachmentId`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_attachments_entityType_entityUuid` ON `pending_attachments` (`entityType`, `entityUuid`)");
        // room_master_table is not among the tables dropped, cleared or tracked below, so its row
        // outlives dropAllTables and clearAllTables.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id with INSERT OR REPLACE keeps a single row, so re-creating tables overwrites
        // the stored hash instead of adding a second row. This literal must equal the first hash
        // passed to RoomOpenHelper, or the identity check fails when the database opens.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7c3e9a41d25b8f06e4a1c7d93b520f8e')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // No table declares a foreign key, so the drop order has no effect. Room runs this during
        // a destructive fallback and then calls createAllTables.
        db.execSQL("DROP TABLE IF EXISTS `things`");
        db.execSQL("DROP TABLE IF EXISTS `places`");
        db.execSQL("DROP TABLE IF EXISTS `outbox_operations`");
        db.execSQL("DROP TABLE IF EXISTS `sync_meta`");
        db.execSQL("DROP TABLE IF EXISTS `cached_files`");
        db.execSQL("DROP TABLE IF EXISTS `entity_file_links`");
        db.execSQL("DROP TABLE IF EXISTS `pending_chat_messages`");
        db.execSQL("DROP TABLE IF EXISTS `pending_attachments`");
        // Callbacks are notified only after every table is gone, so their onDestructiveMigration
        // sees an empty schema.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs only for a newly created file, after createAllTables has built the tables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The handle is stored and the tracker set up before the callbacks run, so a callback that
        // queries through this database finds both ready.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes FTS sync triggers before a migration; this schema creates no FTS tables, so no
        // such triggers come from it.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty because onPreMigrate removed nothing this schema would need to restore.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Builds the expected TableInfo of each table and compares it with the live table in the
        // same order as createAllTables. It returns on the first mismatch with an Expected/Found
        // message, so only one broken table is reported per open. The map capacity equals the
        // column count, 11 for things.
        final HashMap<String, TableInfo.Column> _columnsThings = new HashMap<String, TableInfo.Column>(11);
        // Column arguments are name, type, notNull, position in the primary key (1 for the first
        // and here only key column, 0 for a column outside the key), default value and origin. For
        // example, id is INTEGER, not null and at key position 1, matching PRIMARY KEY(`id`).
        _columnsThings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThings.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThings.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThings.put("familyId", new TableInfo.Column("familyId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThings.put("placeId", new TableInfo.Column("placeId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThings.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThings.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThings.put("custodyStatus", new TableInfo.Column("custodyStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThings.put("placeName", new TableInfo.Column("placeName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThings.put("barcode", new TableInfo.Column("barcode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThings.put("locallyDeletedAt", new TableInfo.Column("locallyDeletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty, because no table in this schema declares a foreign key.
        final HashSet<TableInfo.ForeignKey> _foreignKeysThings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesThings = new HashSet<TableInfo.Index>(3);
        _indicesThings.add(new TableInfo.Index("index_things_familyId", false, Arrays.asList("familyId"), Arrays.asList("ASC")));
        _indicesThings.add(new TableInfo.Index("index_things_placeId", false, Arrays.asList("placeId"), Arrays.asList("ASC")));
        _indicesThings.add(new TableInfo.Index("index_things_barcode", false, Arrays.asList("barcode"), Arrays.asList("ASC")));
        final TableInfo _infoThings = new TableInfo("things", _columnsThings, _foreignKeysThings, _indicesThings);
        // Reads the columns, foreign keys and indexes that the open file actually has for this
        // table name.
        final TableInfo _existingThings = TableInfo.read(db, "things");
        if (!_infoThings.equals(_existingThings)) {
          // The message names the table and its entity class and prints both shapes, so a mismatch
          // shows which column or index differs.
          return new RoomOpenHelper.ValidationResult(false, "things(online.zenlevik.app.data.ThingEntity).\n"
              + " Expected:\n" + _infoThings + "\n"
              + " Found:\n" + _existingThings);
        }

        // Nine expected columns, matching the nine in the CREATE statement for places; homeId is
        // not null while parentId may be null.
        final HashMap<String, TableInfo.Column> _columnsPlaces = new HashMap<String, TableInfo.Column>(9);
        _columnsPlaces.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaces.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaces.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaces.put("familyId", new TableInfo.Column("familyId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaces.put("homeId", new TableInfo.Column("homeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaces.put("parentId", new TableInfo.Column("parentId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaces.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaces.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaces.put("labelCode", new TableInfo.Column("labelCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaces = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlaces = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlaces = new TableInfo("places", _columnsPlaces, _foreignKeysPlaces, _indicesPlaces);
        final TableInfo _existingPlaces = TableInfo.read(db, "places");
        if (!_infoPlaces.equals(_existingPlaces)) {
          return new RoomOpenHelper.ValidationResult(false, "places(online.zenlevik.app.data.PlaceEntity).\n"
              + " Expected:\n" + _infoPlaces + "\n"
              + " Found:\n" + _existingPlaces);
        }

        // Thirteen columns; the last four may be null, matching their lack of NOT NULL in the
        // CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsOutboxOperations = new HashMap<String, TableInfo.Column>(13);
        _columnsOutboxOperations.put("operationId", new TableInfo.Column("operationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("entityUuid", new TableInfo.Column("entityUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("entityType", new TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("operationType", new TableInfo.Column("operationType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("baseVersion", new TableInfo.Column("baseVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("changedAt", new TableInfo.Column("changedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("lastErrorCode", new TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("conflictServerJson", new TableInfo.Column("conflictServerJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("baseJson", new TableInfo.Column("baseJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxOperations.put("conflictDetailJson", new TableInfo.Column("conflictDetailJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOutboxOperations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOutboxOperations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOutboxOperations = new TableInfo("outbox_operations", _columnsOutboxOperations, _foreignKeysOutboxOperations, _indicesOutboxOperations);
        final TableInfo _existingOutboxOperations = TableInfo.read(db, "outbox_operations");
        if (!_infoOutboxOperations.equals(_existingOutboxOperations)) {
          return new RoomOpenHelper.ValidationResult(false, "outbox_operations(online.zenlevik.app.data.OutboxOperationEntity).\n"
              + " Expected:\n" + _infoOutboxOperations + "\n"
              + " Found:\n" + _existingOutboxOperations);
        }

        // sync_meta is keyed by an INTEGER id, and only syncStatus besides the key is not null.
        final HashMap<String, TableInfo.Column> _columnsSyncMeta = new HashMap<String, TableInfo.Column>(5);
        _columnsSyncMeta.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncMeta.put("changesCursor", new TableInfo.Column("changesCursor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncMeta.put("syncStatus", new TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncMeta.put("syncMessage", new TableInfo.Column("syncMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncMeta.put("syncUpdatedAt", new TableInfo.Column("syncUpdatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncMeta = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncMeta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncMeta = new TableInfo("sync_meta", _columnsSyncMeta, _foreignKeysSyncMeta, _indicesSyncMeta);
        final TableInfo _existingSyncMeta = TableInfo.read(db, "sync_meta");
        if (!_infoSyncMeta.equals(_existingSyncMeta)) {
          return new RoomOpenHelper.ValidationResult(false, "sync_meta(online.zenlevik.app.data.SyncMetaEntity).\n"
              + " Expected:\n" + _infoSyncMeta + "\n"
              + " Found:\n" + _existingSyncMeta);
        }

        // sizeBytes is INTEGER and not null, while sha256 and localPath may be null, as in the
        // CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsCachedFiles = new HashMap<String, TableInfo.Column>(8);
        _columnsCachedFiles.put("fileId", new TableInfo.Column("fileId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFiles.put("familyId", new TableInfo.Column("familyId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFiles.put("sha256", new TableInfo.Column("sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFiles.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFiles.put("originalName", new TableInfo.Column("originalName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFiles.put("fileType", new TableInfo.Column("fileType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFiles.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedFiles.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCachedFiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCachedFiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCachedFiles = new TableInfo("cached_files", _columnsCachedFiles, _foreignKeysCachedFiles, _indicesCachedFiles);
        final TableInfo _existingCachedFiles = TableInfo.read(db, "cached_files");
        if (!_infoCachedFiles.equals(_existingCachedFiles)) {
          return new RoomOpenHelper.ValidationResult(false, "cached_files(online.zenlevik.app.data.CachedFileEntity).\n"
              + " Expected:\n" + _infoCachedFiles + "\n"
              + " Found:\n" + _existingCachedFiles);
        }

        // Map keys and Column names here must be the snake_case names used in the CREATE statement
        // for entity_file_links, or TableInfo.read finds columns under other names and the check
        // fails.
        final HashMap<String, TableInfo.Column> _columnsEntityFileLinks = new HashMap<String, TableInfo.Column>(7);
        _columnsEntityFileLinks.put("link_id", new TableInfo.Column("link_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityFileLinks.put("entity_type", new TableInfo.Column("entity_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityFileLinks.put("entity_id", new TableInfo.Column("entity_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityFileLinks.put("entity_uuid", new TableInfo.Column("entity_uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityFileLinks.put("file_id", new TableInfo.Column("file_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityFileLinks.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityFileLinks.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEntityFileLinks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEntityFileLinks = new HashSet<TableInfo.Index>(3);
        // Two-column indexes list their columns and sort orders in matching order; swapping
        // entity_type and entity_id would describe another index and fail the comparison.
        _indicesEntityFileLinks.add(new TableInfo.Index("index_entity_file_links_entity_type_entity_id", false, Arrays.asList("entity_type", "entity_id"), Arrays.asList("ASC", "ASC")));
        _indicesEntityFileLinks.add(new TableInfo.Index("index_entity_file_links_entity_type_entity_uuid", false, Arrays.asList("entity_type", "entity_uuid"), Arrays.asList("ASC", "ASC")));
        _indicesEntityFileLinks.add(new TableInfo.Index("index_entity_file_links_file_id", false, Arrays.asList("file_id"), Arrays.asList("ASC")));
        final TableInfo _infoEntityFileLinks = new TableInfo("entity_file_links", _columnsEntityFileLinks, _foreignKeysEntityFileLinks, _indicesEntityFileLinks);
        final TableInfo _existingEntityFileLinks = TableInfo.read(db, "entity_file_links");
        if (!_infoEntityFileLinks.equals(_existingEntityFileLinks)) {
          return new RoomOpenHelper.ValidationResult(false, "entity_file_links(online.zenlevik.app.data.EntityFileLinkEntity).\n"
              + " Expected:\n" + _infoEntityFileLinks + "\n"
              + " Found:\n" + _existingEntityFileLinks);
        }

        // Six columns keyed by a TEXT clientMessageId; lastErrorCode is the only nullable one.
        final HashMap<String, TableInfo.Column> _columnsPendingChatMessages = new HashMap<String, TableInfo.Column>(6);
        _columnsPendingChatMessages.put("clientMessageId", new TableInfo.Column("clientMessageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChatMessages.put("topicId", new TableInfo.Column("topicId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChatMessages.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChatMessages.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChatMessages.put("lastErrorCode", new TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChatMessages.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingChatMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingChatMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPendingChatMessages = new TableInfo("pending_chat_messages", _columnsPendingChatMessages, _foreignKeysPendingChatMessages, _indicesPendingChatMessages);
        final TableInfo _existingPendingChatMessages = TableInfo.read(db, "pending_chat_messages");
        if (!_infoPendingChatMessages.equals(_existingPendingChatMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_chat_messages(online.zenlevik.app.data.PendingChatMessageEntity).\n"
              + " Expected:\n" + _infoPendingChatMessages + "\n"
              + " Found:\n" + _existingPendingChatMessages);
        }

        // Thirteen columns with a single two-column index, matching the one CREATE INDEX issued
        // for pending_attachments.
        final HashMap<String, TableInfo.Column> _columnsPendingAttachments = new HashMap<String, TableInfo.Column>(13);
        _columnsPendingAttachments.put("attachmentId", new TableInfo.Column("attachmentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("localPath", new TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("sha256", new TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("familyId", new TableInfo.Column("familyId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("entityType", new TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("entityUuid", new TableInfo.Column("entityUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("serverFileId", new TableInfo.Column("serverFileId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("serverLinkId", new TableInfo.Column("serverLinkId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("lastErrorCode", new TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingAttachments.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingAttachments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingAttachments = new HashSet<TableInfo.Index>(1);
        _indicesPendingAttachments.add(new TableInfo.Index("index_pending_attachments_entityType_entityUuid", false, Arrays.asList("entityType", "entityUuid"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPendingAttachments = new TableInfo("pending_attachments", _columnsPendingAttachments, _foreignKeysPendingAttachments, _indicesPendingAttachments);
        final TableInfo _existingPendingAttachments = TableInfo.read(db, "pending_attachments");
        if (!_infoPendingAttachments.equals(_existingPendingAttachments)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_attachments(online.zenlevik.app.data.PendingAttachmentEntity).\n"
              + " Expected:\n" + _infoPendingAttachments + "\n"
              + " Found:\n" + _existingPendingAttachments);
        }
        // Reached only when all eight tables matched; a null message signals success.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7c3e9a41d25b8f06e4a1c7d93b520f8e", "2b8d6f14a09c3e57b1d4f6a8c2e09b73");
    // The database file name and the Room callback are the only settings passed on; with a null
    // name the SQLite helper opens an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    // The factory carried in config decides which SQLite implementation backs the helper.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only writes to the tables listed here reach Room's change observers, so a new table must be
    // added to this list as well.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "things","places","outbox_operations","sync_meta","cached_files","entity_file_links","pending_chat_messages","pending_attachments");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All eight deletes run in one transaction, so they either all commit or are all rolled
      // back.
      super.beginTransaction();
      // No foreign keys exist, so the delete order has no effect.
      _db.execSQL("DELETE FROM `things`");
      _db.execSQL("DELETE FROM `places`");
      _db.execSQL("DELETE FROM `outbox_operations`");
      _db.execSQL("DELETE FROM `sync_meta`");
      _db.execSQL("DELETE FROM `cached_files`");
      _db.execSQL("DELETE FROM `entity_file_links`");
      _db.execSQL("DELETE FROM `pending_chat_messages`");
      _db.execSQL("DELETE FROM `pending_attachments`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a DELETE throws, so the transaction is always closed; without
      // setTransactionSuccessful the deletes are rolled back.
      super.endTransaction();
      // A full WAL checkpoint writes pending pages back to the main file; the returned cursor is
      // closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If clearAllTables was called within an outer
      // transaction, endTransaction leaves that one open and the VACUUM is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports needing, so Room
    // can match them against the converters supplied at build time.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ThingDao.class, ThingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PlaceDao.class, PlaceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OutboxDao.class, OutboxDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncMetaDao.class, SyncMetaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CachedFileDao.class, CachedFileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EntityFileLinkDao.class, EntityFileLinkDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PendingChatMessageDao.class, PendingChatMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PendingAttachmentDao.class, PendingAttachmentDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because this database defines no auto-migrations that need a spec.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty, so a version change can only be handled by Migration objects supplied through the
    // configuration or by the destructive fallback.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy init: the unlocked read serves the common case, and the second null check
  // under the lock stops two racing threads from each building an instance. Every DAO getter below
  // follows the same pattern, and each DAO gets this database passed in.
  @Override
  public ThingDao thingDao() {
    if (_thingDao != null) {
      return _thingDao;
    } else {
      synchronized(this) {
        if(_thingDao == null) {
          _thingDao = new ThingDao_Impl(this);
        }
        return _thingDao;
      }
    }
  }

  // Same lazy, locked creation as thingDao, for PlaceDao_Impl.
  @Override
  public PlaceDao placeDao() {
    if (_placeDao != null) {
      return _placeDao;
    } else {
      synchronized(this) {
        if(_placeDao == null) {
          _placeDao = new PlaceDao_Impl(this);
        }
        return _placeDao;
      }
    }
  }

  // Same lazy, locked creation, for OutboxDao_Impl.
  @Override
  public OutboxDao outboxDao() {
    if (_outboxDao != null) {
      return _outboxDao;
    } else {
      synchronized(this) {
        if(_outboxDao == null) {
          _outboxDao = new OutboxDao_Impl(this);
        }
        return _outboxDao;
      }
    }
  }

  // Same lazy, locked creation, for SyncMetaDao_Impl.
  @Override
  public SyncMetaDao syncMetaDao() {
    if (_syncMetaDao != null) {
      return _syncMetaDao;
    } else {
      synchronized(this) {
        if(_syncMetaDao == null) {
          _syncMetaDao = new SyncMetaDao_Impl(this);
        }
        return _syncMetaDao;
      }
    }
  }

  // Same lazy, locked creation, for CachedFileDao_Impl.
  @Override
  public CachedFileDao cachedFileDao() {
    if (_cachedFileDao != null) {
      return _cachedFileDao;
    } else {
      synchronized(this) {
        if(_cachedFileDao == null) {
          _cachedFileDao = new CachedFileDao_Impl(this);
        }
        return _cachedFileDao;
      }
    }
  }

  // Same lazy, locked creation, for EntityFileLinkDao_Impl.
  @Override
  public EntityFileLinkDao entityFileLinkDao() {
    if (_entityFileLinkDao != null) {
      return _entityFileLinkDao;
    } else {
      synchronized(this) {
        if(_entityFileLinkDao == null) {
          _entityFileLinkDao = new EntityFileLinkDao_Impl(this);
        }
        return _entityFileLinkDao;
      }
    }
  }

  // Same lazy, locked creation, stored in _pendingChatDao and returning a
  // PendingChatMessageDao_Impl.
  @Override
  public PendingChatMessageDao pendingChatDao() {
    if (_pendingChatDao != null) {
      return _pendingChatDao;
    } else {
      synchronized(this) {
        if(_pendingChatDao == null) {
          _pendingChatDao = new PendingChatMessageDao_Impl(this);
        }
        return _pendingChatDao;
      }
    }
  }

  // Same lazy, locked creation, for PendingAttachmentDao_Impl.
  @Override
  public PendingAttachmentDao pendingAttachmentDao() {
    if (_pendingAttachmentDao != null) {
      return _pendingAttachmentDao;
    } else {
      synchronized(this) {
        if(_pendingAttachmentDao == null) {
          _pendingAttachmentDao = new PendingAttachmentDao_Impl(this);
        }
        return _pendingAttachmentDao;
      }
    }
  }
}
