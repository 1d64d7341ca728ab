package online.zenlevik.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Локально скачанные файлы. */
@Entity(tableName = "cached_files")
data class CachedFileEntity(
  @PrimaryKey val fileId: Long,
  val familyId: Long,
  val sha256: String?,
  val mimeType: String,
  val originalName: String,
  val fileType: String,
  val sizeBytes: Long,
  val localPath: String?,
)
