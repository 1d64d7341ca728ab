package online.zenlevik.app

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import online.zenlevik.app.auth.ApiClient
import online.zenlevik.app.auth.AuthApi
import online.zenlevik.app.data.ZenlevikDatabase
import online.zenlevik.stubs.AndroidKeyStoreStandIn
import online.zenlevik.stubs.BackendStandIn
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as it starts on a device, pointed at the backend stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected lateinit var backend: BackendStandIn
    protected lateinit var app: ZenlevikApp

    @Before
    fun startApp() {
        // Each test gets a fresh backend, so accounts and files never carry over between tests.
        backend = BackendStandIn().start()
        app = RuntimeEnvironment.getApplication() as ZenlevikApp
        // Both clients share this one client, so either call gives up after 20 seconds of silence
        // from the backend.
        val http = OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).build()
        app.authApi = AuthApi(http, backend.baseUrl)
        app.apiClient = ApiClient(http, backend.baseUrl)
        // WorkManager, which the manifest's initializer starts on a device; its static instance
        // outlives one test's Application, so each test gets its own, running work synchronously.
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    @After
    fun stopApp() {
        // Queued work is drained first, so it runs against a live backend and an open database.
        settle()
        WorkManagerImpl.setDelegate(null)
        backend.close()
        // Singletons that would outlive this test's Application (and its data folder) in the sandbox.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val instance = ZenlevikDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as ZenlevikDatabase?)?.close()
        // Cleared so the next test opens a database for its own Application.
        instance.set(null, null)
    }

    /** Lets queued io work and main-thread posts run until both are empty. */
    protected fun settle() {
        // Each round lets io work post to the main thread and main-thread posts queue io work; a
        // chain longer than five hops stays queued.
        repeat(5) {
            // Waits up to 30 seconds and throws TimeoutException if io is still busy.
            app.io.submit {}.get(30, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Runs [block] on the app's io thread, as the stores are used in the app. */
    protected fun <T> onIo(block: () -> T): T = app.io.submit(block).get(30, TimeUnit.SECONDS)

    protected fun signIn(email: String = "ada@example.org", password: String = "secret-pass") {
        backend.addAccount(email, password, "Ada")
        // The cast throws if login does not succeed outright, e.g. when the account needs
        // two-factor.
        val result = app.authApi.login(email, password) as online.zenlevik.app.auth.LoginResult.Success
        app.tokenStore.setToken(result.token, result.email, result.name)
    }

    companion object {
        /**
         * Installed once per class, before any test creates keys.
         */
        @BeforeClass
        @JvmStatic
        fun installDeviceStandIns() = AndroidKeyStoreStandIn.install()
    }
}
