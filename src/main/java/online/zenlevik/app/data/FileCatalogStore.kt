/*
 * Mirrors server-side file links and file contents for every family referenced by local things and
 * places, then serves that cache to the rest of the app. hydrate fetches link lists and file
 * metadata per family and aborts on the first auth or transient failure. It then swaps the local
 * link table for the resolved links, downloads or reuses each linked file under filesDir, and
 * removes rows and files for ids that orphanFileIds reports. JSON enrichment, previews and
 * external opening only read the cached rows and files, so they reflect the last successful
 * hydrate.
 */
package online.zenlevik.app.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import online.zenlevik.app.auth.ApiClient
import online.zenlevik.app.media.JpegBase64Encoder
import org.json.JSONObject

/**
 * Local cache for synced file metadata + files.
 *
 * The local file on disk also serves as the cache for opening files in
 * external apps.
 */
class FileCatalogStore(
    private val db: ZenlevikDatabase,
    private val filesDir: File,
    private val appContext: Context,
) {

    /**
     * Default means finished. Every auth failure sets both flags, so the caller can
     * re-authenticate and run hydrate again.
     */
    data class HydrationOutcome(
        val authRequired: Boolean = false,
        val retry: Boolean = false,
    )

    /**
     * Carries either parsed rows or one failure flag: auth on HTTP 401, retry on I/O errors,
     * non-2xx status or unparseable JSON.
     */
    private data class FetchLinks(
        val rows: List<FileHydrationRules.RemoteFileLink> = emptyList(),
        val auth: Boolean = false,
        val retry: Boolean = false,
    )

    private data class FetchFiles(
        val rows: List<FileHydrationRules.RemoteFileMeta> = emptyList(),
        val auth: Boolean = false,
        val retry: Boolean = false,
    )

    private enum class DownloadOutcome { OK, AUTH, RETRY }

    /** Fetch links + files metadata, sync links, download missing files. */
    fun hydrate(api: ApiClient, token: String?): HydrationOutcome {
        // Missing token reports auth plus retry before any database or network work.
        if (token.isNullOrBlank()) return HydrationOutcome(authRequired = true, retry = true)
        // Ids come from both local tables, deduplicated, with non-positive ids dropped; for
        // example [3, 3, 0, 5] becomes [3, 5].
        val familyIds =
            (db.thingDao().familyIds() + db.placeDao().familyIds())
                .distinct()
                .filter { it > 0L }
        // With no families known locally, the cache tables are left untouched.
        if (familyIds.isEmpty()) return HydrationOutcome()

        val allLinks = mutableListOf<FileHydrationRules.RemoteFileLink>()
        val remoteByFileId = mutableMapOf<Long, FileHydrationRules.RemoteFileMeta>()
        // Any failure for any family returns before anything is written, so the link table is only
        // replaced from a complete fetch.
        for (fid in familyIds) {
            val thingLinks = fetchLinks(api, token, fid, "thing")
            if (thingLinks.auth) return HydrationOutcome(authRequired = true, retry = true)
            if (thingLinks.retry) return HydrationOutcome(retry = true)
            val placeLinks = fetchLinks(api, token, fid, "place")
            if (placeLinks.auth) return HydrationOutcome(authRequired = true, retry = true)
            if (placeLinks.retry) return HydrationOutcome(retry = true)
            val files = fetchFiles(api, token, fid)
            if (files.auth) return HydrationOutcome(authRequired = true, retry = true)
            if (files.retry) return HydrationOutcome(retry = true)

            allLinks.addAll(thingLinks.rows)
            allLinks.addAll(placeLinks.rows)
            // A fileId seen under a later family replaces the earlier entry.
            remoteByFileId.putAll(files.rows.associateBy { it.fileId })
        }

        // Links whose entity is not known locally are dropped.
        val resolvedLinks = allLinks.mapNotNull { link ->
            val uuid = when (link.entityType) {
                "thing" -> db.thingDao().findById(link.entityId)?.uuid
                "place" -> db.placeDao().findById(link.entityId)?.uuid
                else -> null
            }
            uuid?.let {
                EntityFileLinkEntity(
                    linkId = link.linkId,
                    entityType = link.entityType,
                    entityId = link.entityId,
                    entityUuid = it,
                    fileId = link.fileId,
                    role = link.role,
                    sortOrder = link.sortOrder,
                )
            }
        }

        filesDir.mkdirs()
        // Taken before downloads upsert new rows, so orphan detection compares the pre-run cache
        // against the new link set.
        val previousFileIds = db.cachedFileDao().allFileIds().toSet()
        val currentFileIds = resolvedLinks.map { it.fileId }.toSet()

        // Delete and re-insert run in one transaction so the replacement of all links is atomic.
        db.runInTransaction {
            db.entityFileLinkDao().deleteAll()
            if (resolvedLinks.isNotEmpty()) db.entityFileLinkDao().upsertAll(resolvedLinks)
        }

        var retry = false
        // Ids with no remote metadata are skipped. A 401 stops remaining downloads and orphan
        // cleanup, while retry outcomes let the loop continue.
        for (fileId in currentFileIds) {
            val remote = remoteByFileId[fileId] ?: continue
            when (downloadOne(api, token, remote)) {
                DownloadOutcome.AUTH -> return HydrationOutcome(authRequired = true, retry = true)
                DownloadOutcome.RETRY -> retry = true
                DownloadOutcome.OK -> {}
            }
        }

        // Removes the on-disk copy first, then the row, so no file is left without a row pointing
        // at it.
        for (orphanId in FileHydrationRules.orphanFileIds(previousFileIds, currentFileIds)) {
            val row = db.cachedFileDao().findById(orphanId)
            if (row?.localPath != null) File(filesDir, row.localPath).delete()
            db.cachedFileDao().deleteById(orphanId)
        }
        return HydrationOutcome(retry = retry)
    }

    /** Enrich any local entity JSON with locally cached file metadata. */
    fun attachToJson(
        json: JSONObject,
        entityType: String,
        entityId: Long,
        entityUuid: String,
    ): JSONObject {
        val links = db.entityFileLinkDao().listForEntity(entityType, entityId, entityUuid)
        val cachedById = mutableMapOf<Long, CachedFileEntity>()
        // Links whose file has no cached row are left out of the map.
        for (link in links) {
            val cached = db.cachedFileDao().findById(link.fileId) ?: continue
            cachedById[link.fileId] = cached
        }
        return FileHydrationRules.attachToJson(json, links, cachedById)
    }

    /** Small preview payload for image files (`mime`, `data`, `too_large`). */
    fun cachedPreview(fileId: Long): JSONObject? {
        // Returns null when there is no row, no local path, or the file is gone from disk.
        val row = db.cachedFileDao().findById(fileId) ?: return null
        val path = row.localPath ?: return null
        val file = File(filesDir, path)
        if (!file.isFile) return null
        val mime = row.mimeType.ifBlank { "application/octet-stream" }
        // Non-image files carry no data; too_large only signals that no preview bytes are
        // included.
        if (!isImagePreview(row.fileType, mime)) {
            return JSONObject().put("too_large", true).put("mime", mime)
        }
        // Within the 131072-byte budget, common formats are sent as raw bytes. For example, a
        // 100,000-byte PNG is embedded as is, while a 200,000-byte PNG falls through to JPEG
        // re-encoding.
        if (file.length() <= 131072L && isDirectPreviewMime(mime)) {
            val b64 = Base64.getEncoder().encodeToString(file.readBytes())
            return JSONObject()
                .put("mime", mime)
                .put("data", b64)
                .put("too_large", false)
        }
        // A file that cannot be decoded as a bitmap is reported like an oversized one.
        val bitmap = JpegBase64Encoder.decodeFile(file.absolutePath)
            ?: return JSONObject().put("too_large", true).put("mime", mime)
        try {
            // Re-encodes to fit the same 131072-byte budget; null means it could not fit.
            val jpeg = JpegBase64Encoder.encodeFitting(
                bitmap,
                131072,
            ) ?: return JSONObject().put("too_large", true).put("mime", mime)
            return JSONObject()
                .put("mime", jpeg.optString("mimeType", "image/jpeg"))
                .put("data", jpeg.getString("base64"))
                .put("too_large", false)
        } finally {
            // Runs on every exit path, including exceptions, so bitmap memory is always released.
            bitmap.recycle()
        }
    }

    private fun isImagePreview(fileType: String?, mime: String): Boolean =
        (fileType?.equals("image", ignoreCase = true) == true) || mime.startsWith("image/")

    private fun isDirectPreviewMime(mime: String): Boolean =
        mime.lowercase(Locale.ROOT) in setOf("image/jpeg", "image/jpg", "image/png", "image/webp")

    /** Open a cached file in an external app via FileProvider; false if not cached. */
    fun openCached(fileId: Long): Boolean {
        val row = db.cachedFileDao().findById(fileId) ?: return false
        val path = row.localPath ?: return false
        val file = File(filesDir, path)
        if (!file.isFile) return false
        // getUriForFile throws if no provider with this authority covers the file. This call sits
        // outside the try below.
        val uri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, if (row.mimeType.isBlank()) "*/*" else row.mimeType)
            // The read grant lets the receiving app open the content URI. NEW_TASK is required
            // when starting an activity from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Any launch failure, such as no app handling the intent, yields false instead of
        // throwing.
        return try {
            appContext.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun downloadOne(
        api: ApiClient,
        token: String,
        remote: FileHydrationRules.RemoteFileMeta,
    ): DownloadOutcome {
        val existing = db.cachedFileDao().findById(remote.fileId)
        val ext = FileHydrationRules.extensionFor(remote.originalName, remote.mimeType)
        // For example, fileId 42 with extension pdf is stored as 42.pdf.
        val localName = "${remote.fileId}.$ext"
        val localFile = File(filesDir, localName)
        val localExists = localFile.isFile

        // Any decision other than the two skips falls through to a download.
        when (
            FileHydrationRules.decideDownload(
                localSha = existing?.sha256,
                localFileExists = localExists,
                remoteSha = remote.sha256,
                sizeBytes = remote.sizeBytes,
            )
        ) {
            // Too large to cache: metadata is kept with no local path, and any earlier copy is
            // removed.
            FileHydrationRules.DownloadDecision.SKIP_OVERSIZED -> {
                upsertMeta(remote, localPath = null)
                localFile.delete()
                return DownloadOutcome.OK
            }
            // Hash matches and the file exists, so the copy is reused and only the metadata is
            // refreshed.
            FileHydrationRules.DownloadDecision.SKIP_SAME_HASH -> {
                upsertMeta(remote, localPath = localName)
                return DownloadOutcome.OK
            }
            else -> {}
        }

        // The download is capped at MAX_DOWNLOAD_BYTES. An I/O error deletes the partial file and
        // asks for a retry.
        val result = try {
            api.downloadToFile(
                "/files/${remote.fileId}/download",
                token,
                localFile,
                FileHydrationRules.MAX_DOWNLOAD_BYTES,
            )
        } catch (_: IOException) {
            localFile.delete()
            return DownloadOutcome.RETRY
        }
        if (result.status == 401) {
            localFile.delete()
            return DownloadOutcome.AUTH
        }
        // Truncated or 413 is treated as permanent: metadata without a local path, and OK so the
        // run does not retry.
        if (result.truncated || result.status == 413) {
            localFile.delete()
            upsertMeta(remote, localPath = null)
            return DownloadOutcome.OK
        }
        // Missing or forbidden files are also recorded without a local copy instead of being
        // retried.
        if (result.status == 404 || result.status == 403) {
            localFile.delete()
            upsertMeta(remote, localPath = null)
            return DownloadOutcome.OK
        }
        // Other non-2xx statuses, or a success with no file written, delete the partial file and
        // request a retry.
        if (result.status !in 200..299 || !localFile.isFile) {
            localFile.delete()
            return DownloadOutcome.RETRY
        }
        // The server hash is preferred; otherwise the local hash is stored so later runs can
        // compare hashes.
        val computedSha = remote.sha256 ?: sha256File(localFile)
        upsertMeta(remote.copy(sha256 = computedSha), localPath = localName)
        return DownloadOutcome.OK
    }

    private fun upsertMeta(remote: FileHydrationRules.RemoteFileMeta, localPath: String?) {
        db.cachedFileDao().upsert(
            CachedFileEntity(
                fileId = remote.fileId,
                familyId = remote.familyId,
                sha256 = remote.sha256,
                mimeType = remote.mimeType,
                originalName = remote.originalName,
                fileType = remote.fileType,
                sizeBytes = remote.sizeBytes,
                localPath = localPath,
            ),
        )
    }

    private fun fetchLinks(
        api: ApiClient,
        token: String,
        familyId: Long,
        entityType: String,
    ): FetchLinks {
        val resp = try {
            // entityType comes from hydrate as either thing or place; both values are placed
            // directly into the query string.
            api.request("GET", "/file-links?family_id=$familyId&entity_type=$entityType", null, token)
        } catch (_: IOException) {
            return FetchLinks(retry = true)
        }
        if (resp.status == 401) return FetchLinks(auth = true)
        if (resp.status !in 200..299) return FetchLinks(retry = true)
        val root = try {
            // A blank body parses as an empty object, and malformed JSON counts as a transient
            // failure.
            JSONObject(resp.body.ifBlank { "{}" })
        } catch (_: Exception) {
            return FetchLinks(retry = true)
        }
        return FetchLinks(rows = FileHydrationRules.parseFileLinkList(root))
    }

    private fun fetchFiles(
        api: ApiClient,
        token: String,
        familyId: Long,
    ): FetchFiles {
        val resp = try {
            api.request("GET", "/files?family_id=$familyId", null, token)
        } catch (_: IOException) {
            return FetchFiles(retry = true)
        }
        if (resp.status == 401) return FetchFiles(auth = true)
        if (resp.status !in 200..299) return FetchFiles(retry = true)
        val root = try {
            JSONObject(resp.body.ifBlank { "{}" })
        } catch (_: Exception) {
            return FetchFiles(retry = true)
        }
        return FetchFiles(rows = FileHydrationRules.parseFileMetaList(root))
    }

    /**
     * Streams the file in 16 KiB chunks and returns 64 lower-case hex characters.
     */
    private fun sha256File(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; a zero count also ends the loop.
                if (read <= 0) break
                md.update(buffer, 0, read)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
