/*
 * Holds the app's hook modules in two lazily built sets and fans lifecycle events out to them.
 * initAll runs onAppCreate on the modules once. Activity results go either to LoginManager and
 * then all modules, or to the primary set alone.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.login.LoginManager
import androidx.annotation.Nullable
import java.util.concurrent.atomic.AtomicBoolean

object ModuleRegistry {
    private val initialized = AtomicBoolean(false)

    val primaryModules: Set<AppHook> by lazy {
        setOf(
            FileChooser.getInstance(),
            ActivityResultHandler
        )
    }

    val secondaryModules: Set<AppHook> by lazy {
        setOf(
            FileChooser.getInstance(),
            ActivityResultHandler
        )
    }

    fun getAllModules(): Set<AppHook> {
        // The LinkedHashSet keeps primary entries first and collapses entries that are equal
        // across both sets, so a module listed in both receives each call once.
        val combined = LinkedHashSet<AppHook>()
        combined.addAll(primaryModules)
        combined.addAll(secondaryModules)
        return combined
    }

    // Runs each module's onAppCreate only once
    fun initAll(context: Context) {

        if (initialized.get()) return
        // The flag is set before any module runs, so if one throws, later calls will not retry the
        // remaining modules.
        initialized.set(true)

        for (module in getAllModules()) {
            module.onAppCreate(context)
        }
    }

    fun onActivityResultAll(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        @Nullable data: Intent?
    ) {
        // forward to LoginManager first
        LoginManager.onActivityResult(requestCode, resultCode, data)
        // then let other modules handle
        for (module in getAllModules()) {
            module.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    fun onActivityResultPrimary(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        @Nullable data: Intent?
    ) {

        for (module in primaryModules) {
            module.onActivityResult(activity, requestCode, resultCode, data)
        }
    }
}
