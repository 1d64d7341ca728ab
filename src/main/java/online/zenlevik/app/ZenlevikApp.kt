/*
 * Builds, once at process start, the shared objects that activities reach through application. One
 * OkHttpClient with 20-second connect and read timeouts backs both API clients, which use the same
 * base address. All local stores share one database. Every store except fileCatalog is given
 * requestSync as a change callback, so their writes end in a sync request. The single io executor
 * runs network calls from the screens and sync bookkeeping one task at a time, in the order they
 * were submitted.
 */
package online.zenlevik.app

import android.app.Application
import android.content.Context
import android.webkit.WebView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import online.zenlevik.app.auth.ApiClient
import online.zenlevik.app.auth.AuthApi
import online.zenlevik.app.auth.EncryptedTokenStore
import online.zenlevik.app.auth.TokenStore
import online.zenlevik.app.data.AttachmentQueueStore
import online.zenlevik.app.data.ChatQueueStore
import online.zenlevik.app.data.FileCatalogStore
import online.zenlevik.app.data.ZenlevikDatabase
import online.zenlevik.app.data.LocalCatalogStore
import online.zenlevik.app.sync.SyncScheduler

/**
 * Application object that owns the shared stores, HTTP clients and the single io executor;
 * activities reach them by casting application to ZenlevikApp.
 */
class ZenlevikApp : Application() {

    lateinit var tokenStore: TokenStore
    lateinit var authApi: AuthApi
    lateinit var apiClient: ApiClient
    lateinit var catalogStore: LocalCatalogStore
    lateinit var chatQueue: ChatQueueStore
    lateinit var fileCatalog: FileCatalogStore
    lateinit var attachmentQueue: AttachmentQueueStore
    /**
     * Because there is only one thread, a slow login request delays any sync marks queued behind
     * it, and tasks never overlap.
     */
    val io: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()

        // WebView içeriği debugger'dan devralınamasın
        WebView.setWebContentsDebuggingEnabled(false)

        tokenStore = EncryptedTokenStore(this)
        val http = OkHttpClient.Builder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .build()
        authApi = AuthApi(http, "https://api.notes.example/api/v1")
        apiClient = ApiClient(http, "https://api.notes.example/api/v1")

        // Yerel eşitleme ambarı + ek kasası; her değişiklik bir eşitleme ister.
        val db = ZenlevikDatabase.get(this)
        // This must be created before catalogStore, which takes it as a constructor argument.
        fileCatalog = FileCatalogStore(db, filesDir.resolve("catalog-files"), this)
        catalogStore = LocalCatalogStore(db, { requestSync() }, fileCatalog)
        chatQueue = ChatQueueStore(db) { requestSync() }
        attachmentQueue = AttachmentQueueStore(db, filesDir.resolve("attachments")) { requestSync() }
    }

    /**
     * The replace flag is passed straight to SyncScheduler.enqueue; the store callbacks always use
     * the default of false.
     */
    fun requestSync(replace: Boolean = false) {
        // Eşitleme işi io iş parçacığında işaretlenip kuyruğa alınır.
        io.execute {
            // This reads the lateinit catalogStore, so it must only run after onCreate has
            // assigned it.
            catalogStore.markSyncEnqueued()
            SyncScheduler.enqueue(this, replace)
        }
    }
}
