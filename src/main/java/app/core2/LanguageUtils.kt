/*
 * Stores the app's chosen language code in ConfigStore behind an in-memory cache, and reads the
 * system's preferred locale through LocaleListCompat on every API level.
 */
package app.core2

import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import androidx.core.os.LocaleListCompat
import codec.AppContext
import config.AppConfig
import codec.Logger
import java.util.Locale

object LanguageUtils {

    val languageKey = AppConfig.keyPrefix + "applang"
    var cachedLanguage = ""

    fun getAppLanguage(): String {
        // When the cache is empty the stored value is read with a default of "en", so a first
        // launch reports English until setAppLanguage runs.
        if (TextUtils.isEmpty(cachedLanguage)) {
            val lang = ConfigStore.getInstance(AppContext.getContext()).getString(languageKey, "en")
            cachedLanguage = lang!!
        }
        return cachedLanguage
    }

    fun getSystemLocale(): Locale {
        // Index 0 is the top preferred locale; below API 24 the list holds only
        // Locale.getDefault().
        val result: Locale = getSystemLocaleList()[0]
        Logger.log("LanguageUtils", "System Locale=" + result.country + " " + result.language)
        return result
    }

    fun getSystemLocaleList(): LocaleListCompat {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleListCompat.wrap(LocaleList.getDefault())
        } else {
            return LocaleListCompat.create(Locale.getDefault())
        }
    }


    /**
     * 设置语言
     * @param language
     */
    fun setAppLanguage(language: String) {
        // The cache is updated first, so getAppLanguage returns the new value without rereading
        // the store.
        cachedLanguage = language
        ConfigStore.getInstance(AppContext.getContext()).putString(languageKey, language)
    }

    fun getSystemLanguage(): String {
        return getSystemLocale().language
    }

    const val TAG = "LanguageUtils"
}
