/**
 * The start (README): runs the app in Robolectric, its host here. Starts the backend stand-in,
 * points the app at it, installs the manifest's providers as Android does at start, launches the
 * manifest's launcher activity and prints the text its screen shows.
 */
package online.zenlevik.stubs

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import kotlin.system.exitProcess
import okhttp3.OkHttpClient
import online.zenlevik.app.ZenlevikApp
import online.zenlevik.app.auth.ApiClient
import online.zenlevik.app.auth.AuthApi
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ZenlevikLauncher {

    @Test
    fun start() {
        BackendStandIn().start().use { backend ->
            val app = RuntimeEnvironment.getApplication() as ZenlevikApp
            val http = OkHttpClient()
            app.authApi = AuthApi(http, backend.baseUrl)
            app.apiClient = ApiClient(http, backend.baseUrl)
            val manifest = app.packageManager.getPackageInfo(
                app.packageName,
                PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA,
            )
            // Unlike Android, which creates providers before Application.onCreate, these start
            // after it.
            for (provider in manifest.providers.orEmpty()) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
            }

            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("The manifest names no launcher activity")
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(launch.component!!.className) as Class<android.app.Activity>
            val controller: ActivityController<android.app.Activity> =
                Robolectric.buildActivity(activityClass, launch).setup()
            val activity = controller.get()
            println("== ${activity.title} (${activityClass.simpleName})")
            printTexts(activity.window.decorView)
            controller.pause().stop().destroy()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty()
            when {
                view is EditText -> println("[${view.hint ?: ""}] $text")
                text.isNotBlank() -> println(text)
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun installDeviceStandIns() = AndroidKeyStoreStandIn.install()

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(ZenlevikLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
