/*
 * Checks whether a package is installed by asking PackageManager for its info; only
 * NameNotFoundException maps to false.
 */
package app.core2

import android.content.Context
import android.content.pm.PackageManager

object PackageUtil {

    @JvmStatic
    fun isInstalled(context: Context, pkg: String): Boolean = try {
        context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
