/*
 * Decides which remote files are downloaded into the offline cache, parses the server's file-link
 * and file-metadata lists, and builds the "photos" and "files" arrays added to cached entity JSON.
 * parseFileLinkList and parseFileMetaList turn a response body into RemoteFileLink and
 * RemoteFileMeta rows and drop malformed entries. decideDownload and extensionFor are then applied
 * to each file. attachToJson joins cached link rows with cached file rows by file id and fills
 * both arrays from compactPhotos and filesJson.
 */
package online.zenlevik.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Правила скачивания файлов для офлайн-кэша.
 */
object FileHydrationRules {
    /**
     * 15 MiB is 15,728,640 bytes. decideDownload skips only sizes strictly above this, so a file
     * of exactly this size is still downloaded.
     */
    const val MAX_DOWNLOAD_BYTES: Long = 15L * 1024L * 1024L

    /** Роли файлов, которые считаются фото. */
    val PHOTO_ROLES = setOf("primary_photo", "gallery_photo", "storage_photo", "label_photo")

    /**
     * The oversize check runs first, so an oversized file is never reported as SKIP_SAME_HASH.
     */
    enum class DownloadDecision {
        DOWNLOAD,
        SKIP_SAME_HASH,
        SKIP_OVERSIZED,
    }

    /**
     * After parseFileLinkList, all three ids are positive and entityType is either
     * OutboxEntityType.THING or OutboxEntityType.PLACE.
     */
    data class RemoteFileLink(
        val linkId: Long,
        val fileId: Long,
        val entityType: String,
        val entityId: Long,
        val role: String,
        val sortOrder: Int,
    )

    /**
     * After parseFileMetaList, sha256 is null for an absent, blank or literal "null" value, and
     * sizeBytes is never negative.
     */
    data class RemoteFileMeta(
        val fileId: Long,
        val familyId: Long,
        val sha256: String?,
        val mimeType: String,
        val originalName: String,
        val fileType: String,
        val sizeBytes: Long,
    )

    fun decideDownload(
        localSha: String?,
        localFileExists: Boolean,
        remoteSha: String?,
        sizeBytes: Long,
    ): DownloadDecision {
        if (sizeBytes > MAX_DOWNLOAD_BYTES) return DownloadDecision.SKIP_OVERSIZED
        /**
         * Both hashes are trimmed and lowercased, so " ABC1 " matches "abc1". A missing local hash
         * becomes empty and can never match, so it always leads to DOWNLOAD.
         */
        val localNorm = localSha?.trim()?.lowercase().orEmpty()
        val remoteNorm = remoteSha?.trim()?.lowercase().orEmpty()
        /**
         * Skipping needs a local file that exists as well as equal hashes. A stale hash left on a
         * deleted file still triggers a download.
         */
        if (localFileExists && localNorm.isNotEmpty() && localNorm == remoteNorm) {
            return DownloadDecision.SKIP_SAME_HASH
        }
        return DownloadDecision.DOWNLOAD
    }

    /**
     * The file-type test ignores case, but the role must exactly match one of the four PHOTO_ROLES
     * strings.
     */
    fun isPhoto(role: String, fileType: String): Boolean =
        fileType.equals("image", ignoreCase = true) && role in PHOTO_ROLES

    /**
     * Ids that were present before but are gone now, for example {1, 2, 3} - {2, 4} = {1, 3}.
     */
    fun orphanFileIds(previous: Set<Long>, current: Set<Long>): Set<Long> = previous - current

    fun extensionFor(originalName: String, mimeType: String): String {
        // The text after the last dot is used, so "a.tar.GZ" gives "gz". A name with no dot gives
        // "", which fails the pattern below.
        val fromName = originalName.substringAfterLast('.', "").trim().lowercase()
        // Suffixes longer than 8 characters or containing other characters fall through to the
        // MIME lookup, and an unknown MIME type gives "bin".
        if (fromName.matches(Regex("[a-z0-9]{1,8}"))) return fromName
        return when (mimeType.lowercase()) {
            "image/jpeg", "image/jpg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            "application/pdf" -> "pdf"
            else -> "bin"
        }
    }

    fun parseFileLinkList(body: JSONObject): List<RemoteFileLink> {
        // A missing "data" array yields an empty list, and elements that are not objects are
        // skipped.
        val data = body.optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).mapNotNull { i ->
            val o = data.optJSONObject(i) ?: return@mapNotNull null
            val fileId = o.optLong("file_id", 0L)
            val linkId = o.optLong("id", 0L)
            val entityId = o.optLong("entity_id", 0L)
            val entityType = o.optString("entity_type").trim()
            // Missing ids default to 0, so rows without file_id, id or entity_id are dropped.
            // entity_type is trimmed but compared case-sensitively.
            if (fileId <= 0L || linkId <= 0L || entityId <= 0L ||
                (entityType != OutboxEntityType.THING && entityType != OutboxEntityType.PLACE)
            ) {
                return@mapNotNull null
            }
            // role may be an empty string, and sort_order defaults to 0.
            RemoteFileLink(
                linkId = linkId,
                fileId = fileId,
                entityType = entityType,
                entityId = entityId,
                role = o.optString("role").trim(),
                sortOrder = o.optInt("sort_order", 0),
            )
        }
    }

    fun parseFileMetaList(body: JSONObject): List<RemoteFileMeta> {
        val data = body.optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).mapNotNull { i ->
            val o = data.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optLong("id", 0L)
            // Only a positive id is required. Every other field falls back to a default below.
            if (id <= 0L) return@mapNotNull null
            RemoteFileMeta(
                fileId = id,
                familyId = o.optLong("family_id", 0L),
                sha256 = if (o.isNull("sha256_hash")) null else o.optString("sha256_hash").trim().ifEmpty { null }
                    ?.takeIf { it != "null" },
                mimeType = o.optString("mime_type").trim().ifEmpty { "application/octet-stream" },
                originalName = o.optString("original_name").trim().ifEmpty { "file-$id" },
                fileType = o.optString("file_type").trim().ifEmpty { "other" },
                sizeBytes = o.optLong("size_bytes", 0L).coerceAtLeast(0L),
            )
        }
    }

    /** Фото сортируются по приоритету роли, затем по sort_order. */
    fun compactPhotos(
        links: List<EntityFileLinkEntity>,
        filesById: Map<Long, CachedFileEntity>,
    ): List<JSONObject> {
        // Links whose file is not in filesById, or which are not photos, are dropped. Sorting is
        // stable, so equal priority and sortOrder keep their input order. For example,
        // primary_photo with sort 5 comes before gallery_photo with sort 0.
        return links
            .mapNotNull { link ->
                val file = filesById[link.fileId] ?: return@mapNotNull null
                if (!isPhoto(link.role, file.fileType)) return@mapNotNull null
                val priority = PHOTO_ROLE_PRIORITY[link.role] ?: 9
                priority to (link.sortOrder to photoJson(link, file))
            }
            .sortedWith(compareBy({ it.first }, { it.second.first }))
            .map { it.second.second }
    }

    /**
     * Every link is kept even if its file is not cached. In that case name, type and MIME type are
     * JSON null and cached is false. cached is true only when localPath is non-blank.
     */
    fun filesJson(links: List<EntityFileLinkEntity>, filesById: Map<Long, CachedFileEntity>): List<JSONObject> =
        links.map { link ->
            val file = filesById[link.fileId]
            JSONObject()
                .put("file_id", link.fileId)
                .put("role", link.role)
                .put("sort_order", link.sortOrder)
                .put("original_name", file?.originalName ?: JSONObject.NULL)
                .put("file_type", file?.fileType ?: JSONObject.NULL)
                .put("mime_type", file?.mimeType ?: JSONObject.NULL)
                .put("cached", !file?.localPath.isNullOrBlank())
        }

    /**
     * Mutates and returns the json passed in, overwriting any existing "photos" and "files" keys.
     * Photo links appear in both arrays.
     */
    fun attachToJson(json: JSONObject, links: List<EntityFileLinkEntity>, filesById: Map<Long, CachedFileEntity>): JSONObject {
        val photos = JSONArray()
        compactPhotos(links, filesById).forEach { photos.put(it) }
        val files = JSONArray()
        filesJson(links, filesById).forEach { files.put(it) }
        return json.put("photos", photos).put("files", files)
    }

    /**
     * The URLs are relative paths built only from the file id.
     */
    private fun photoJson(link: EntityFileLinkEntity, file: CachedFileEntity): JSONObject =
        JSONObject()
            .put("file_id", link.fileId)
            .put("role", link.role)
            .put("sort_order", link.sortOrder)
            .put("preview_url", "/api/v1/files/${link.fileId}/preview")
            .put("download_url", "/api/v1/files/${link.fileId}/download")
            .put("cached", !file.localPath.isNullOrBlank())

    /**
     * primary_photo and storage_photo rank ahead of gallery_photo and label_photo.
     */
    private val PHOTO_ROLE_PRIORITY = mapOf(
        "primary_photo" to 0,
        "storage_photo" to 0,
        "gallery_photo" to 1,
        "label_photo" to 1,
    )
}
