/*
 * Room database for eight entity tables at schema version 4. It exposes one abstract accessor per
 * DAO and a single lazily built instance per process that is shared by all callers.
 */
package online.zenlevik.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        ThingEntity::class,
        PlaceEntity::class,
        OutboxOperationEntity::class,
        SyncMetaEntity::class,
        CachedFileEntity::class,
        EntityFileLinkEntity::class,
        PendingChatMessageEntity::class,
        PendingAttachmentEntity::class,
    ],
    version = 4,
    exportSchema = false,
)
abstract class ZenlevikDatabase : RoomDatabase() {
    abstract fun thingDao(): ThingDao
    abstract fun placeDao(): PlaceDao
    abstract fun outboxDao(): OutboxDao
    abstract fun syncMetaDao(): SyncMetaDao
    abstract fun cachedFileDao(): CachedFileDao
    abstract fun entityFileLinkDao(): EntityFileLinkDao
    abstract fun pendingChatDao(): PendingChatMessageDao
    abstract fun pendingAttachmentDao(): PendingAttachmentDao

    companion object {
        @Volatile
        private var instance: ZenlevikDatabase? = null

        /**
         * The volatile read gives a fast path, and the second check inside synchronized ensures
         * only one instance is built. applicationContext keeps the singleton from holding the
         * caller's context.
         */
        fun get(context: Context): ZenlevikDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                ZenlevikDatabase::class.java,
                "zenlevik-local.db",
            )
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }
}
