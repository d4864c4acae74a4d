package config

import android.content.Context
import android.telephony.TelephonyManager
import codec.AppContext
import java.util.Locale

object CountryInfo {

    /**
     * The SIM's country, else the network's, else the locale's, in upper case.
     */
    fun getCountryCode(): String {
        val tm = AppContext.getAppContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val code = tm?.simCountryIso.takeUnless { it.isNullOrEmpty() }
            ?: tm?.networkCountryIso.takeUnless { it.isNullOrEmpty() }
            ?: Locale.getDefault().country
        return code.uppercase(Locale.ENGLISH)
    }
}
