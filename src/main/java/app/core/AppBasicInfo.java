/*
 * Builds one flat JSON object describing the app build, install attribution and the device,
 * through the static create() call. create() fills a new instance key by key through put(), which
 * writes into the params object, and callers read the result with getParams() or toString().
 * Values come from app singletons, Build fields, system services and AppContext. Optional
 * identifiers are added only when non-empty. Three groups of system lookups sit in try blocks, so
 * a failure there drops only that group's remaining keys.
 */
package app.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.teenpattipkgames.android.R;

import java.util.Locale;
import java.util.TimeZone;

import app.channel.ChannelUtils;
import codec.AppContext;
import codec.Logger;
import app.core2.DeviceIdManager;
import app.core2.HardwareInfo;
import app.core2.LanguageUtils;
import app.core2.NetworkInfo;
import app.core2.ScreenSize;
import app.core2.StorageInfo;
import app.install.AdIdFetcher;
import app.install.AdjustReporter;
import app.install.InstallDataManager;
import app.share.ShareConstants;
import config.AppConfig;
import config.CountryInfo;
import config.ProductInfo;
import report.AppReporter;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBasicInfo {


    public static final String TAG = "AppBasicInfo";
    /**
     * The one JSON object that every put writes into; getParams returns this same instance, so a
     * caller's later edits also show up in toString.
     */
    @NonNull
    public final JSONObject params = new JSONObject();

    /**
     * Each call makes a new instance and queries every source again, so the values reflect the
     * moment of the call. Keys are written in order, and when a key is written twice the last
     * value is the one kept.
     */
    @NotNull
    public static AppBasicInfo create() {

        final AppBasicInfo info = new AppBasicInfo();
        info.put("Product-Id", getProductId());
        info.put("Device-Id", DeviceIdManager.getUniquePseudoId());
        info.put("Device-Id-Hubble",DeviceIdManager.getDeviceId());
        info.put("Device-Id-TP", DeviceIdManager.getUniquePseudoId());
        info.put("Channel", getChannel());
        final String subChannel = getSubChannel();
        // TextUtils.isEmpty is true for both null and "". getSubChannel returns "", so this branch
        // does not run and SubChannel is absent from the output.
        if (!TextUtils.isEmpty(subChannel)) {
            info.put("SubChannel", subChannel);
        }
        info.put("Version-Code", getVersionCode());
        info.put("Version-Name", getVersionName());
        info.put("Device-Language", LanguageUtils.INSTANCE.getAppLanguage());

        // The default passed is "", so invite_code is always present, even when no invite code is
        // stored.
        info.put("invite_code", ChannelUtils.getChannelValue(ShareConstants.INVITE_CODE_KEY, ""));

        info.put("app_name", AppContext.getAppContext().getResources().getString(R.string.app_name));
        info.put("phone_brand", Build.BRAND);
        info.put("country_code", CountryInfo.INSTANCE.getCountryCode());

        info.put("Package-Name", AppContext.getContext().getPackageName());
        info.put("App-Type", "android");
        info.put("Account-Id", String.valueOf(ProductInfo.INSTANCE.getAccountAppId()));
        info.put("Mobile-Type", "android");
        info.put("Platform-Version", Build.VERSION.RELEASE);
        info.put("Phone-Model", Build.MODEL);
        info.put("Client-Ip", NetworkInfo.getClientIp(AppContext.getContext()));

        Context context = AppContext.getAppContext();

        // imei
        info.put("IMEI", HardwareInfo.getImei(context));

        AdjustReporter adjustReporter = AdjustReporter.INSTANCE;
        String adjustId = adjustReporter.getAdid();
        // Adjust-Id and Adjust-GoogleAdId are added only when they hold text, so a missing id
        // leaves the key out rather than sending an empty value.
        if (!TextUtils.isEmpty(adjustId)){
            info.put("Adjust-Id", adjustId);
        }
        String adjustGoogleAdId = adjustReporter.getGoogleAdId();
        if (!TextUtils.isEmpty(adjustGoogleAdId)) {
            info.put("Adjust-GoogleAdId", adjustGoogleAdId);
        }
        InstallDataManager installDataManager = InstallDataManager.INSTANCE;
        String utmSource = installDataManager.getInstallReferrer();
        // Only null is filtered here, so an empty referrer string is still stored under
        // install_referrer.
        if (utmSource != null) {
            info.put("install_referrer", utmSource);
        }
        JSONObject installData = installDataManager.getInstallData();
        if (installData != null) {
            // The install data is nested as a JSON object, not flattened into string keys.
            info.put("adjust_install_data", installData);
        }
        info.put("Model-Type", 0);
        AppReporter appReporter = AppReporter.INSTANCE;
        info.put("startup_type", appReporter.getState());
        info.put("upi_deep_link", 1);
        String sdcardPath = StorageInfo.StorageVolume.getPath();
        String dataPath = StorageInfo.getDataPath();

        // Sizes are taken for two locations, the StorageVolume path and the data path. They are
        // stored as longs under the sd_ keys and the rom keys respectively.
        long sd_total_size = StorageInfo.getTotalSpace(sdcardPath);
        long sd_can_use_size = StorageInfo.getAvailableSpace(sdcardPath);
        long rom_total_size = StorageInfo.getTotalSpace(dataPath);
        long rom_can_use_size = StorageInfo.getAvailableSpace(dataPath);


        // startup_type was already written above. Because put replaces the existing key, the value
        // read here is the one that ends up in the output.
        info.put("startup_type", appReporter.getState());
        info.put("cpu", HardwareInfo.getCpu());
        info.put("ram", HardwareInfo.getRam(context));
        info.put("residual_ram", HardwareInfo.getResidualRam(context));
        info.put("rom", rom_total_size);
        info.put("residual_rom", rom_can_use_size);
        info.put("sd_memory_space", sd_total_size);
        info.put("sd_residual_memory_space", sd_can_use_size);
        info.put("language",LanguageUtils.INSTANCE.getSystemLanguage());
        info.put("android_version", Build.VERSION.RELEASE);
        info.put("phone_model", Build.MODEL);
        info.put("phone_brand", Build.BRAND);
        info.put("phone_board", Build.BOARD);
        info.put("phone_cpu_abi", Build.CPU_ABI);
        info.put("phone_device", Build.DEVICE);
        info.put("phone_manufacturer", Build.MANUFACTURER);
        info.put("phone_product", Build.PRODUCT);
        info.put("mac", HardwareInfo.getMac(context));
        info.put("imei", HardwareInfo.getImei(context));
        info.put("width", ScreenSize.getWidth(context));
        info.put("height", ScreenSize.getHeight(context));
        // Density is the display-metrics scale factor, a float, not a dpi count.
        info.put("density", context.getResources().getDisplayMetrics().density);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // getMemoryClass is the per-app heap limit in megabytes, as defined by the Android API.
        info.put("process_memory",activityManager.getMemoryClass());
        info.put("is_low_ram_device", activityManager.isLowRamDevice());
        // One catch covers both calls, so if getSerial throws, android_id is skipped as well; only
        // the exception message is logged.
        try {
            info.put("phone_serial", DeviceIdManager.getSerial());
            info.put("android_id", DeviceIdManager.getAndroidId(context));
        }catch (Exception e) {
            Logger.error("AppBasicInfo",e.getMessage());
        }
        String adId = AdIdFetcher.INSTANCE.getAdId();
        if (!TextUtils.isEmpty(adId))   {
            info.put("advertising_id", adId);
        }

        try {
            // getSystemService can return null. The resulting NullPointerException is caught, and
            // both region_*_country_iso keys are then left out.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            info.put("region_sim_country_iso", telephonyManager.getSimCountryIso());
            info.put("region_net_country_iso", telephonyManager.getNetworkCountryIso());
        }catch (Exception e) {
            Logger.error("AppBasicInfo", e.getMessage());
        }
        try {
            TimeZone timeZone = TimeZone.getDefault();
            info.put("region_time_zone_id", timeZone.getID());
            // The display name is forced into US English, so it does not follow the device
            // language. The zone id and the locale country still come from the device.
            info.put("region_time_zone_name", timeZone.getDisplayName(new Locale("en", "US")));
            info.put("region_locale_country", Locale.getDefault().getCountry());
        }catch (Exception e) {
            Logger.error("AppBasicInfo", e.getMessage());
        }

        // AppsFlyer ID
        String appsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        // The AppsFlyer id follows the same rule as the other optional ids: it is added only when
        // non-empty.
        if (!TextUtils.isEmpty(appsflyerId)) {
            info.put("Appsflyer-Id",appsflyerId);
        }
        return info;
    }

    /**
     * A JSONException, which org.json raises for a null key or a non-finite number such as a NaN
     * density, is printed and that key is skipped. Passing a null value removes the key instead of
     * storing it.
     */
    public void put(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getChannel() {
        return AppConfig.getInstance().getChannel();
    }

    public static String getProductId() {
        return ProductInfo.INSTANCE.getProductId();
    }

    /**
     * Returns a constant empty string, which is why create never adds SubChannel.
     */
    public static String getSubChannel() {
        return "";
    }

    /**
     * Version code and name are fixed constants here; they are not read from the installed
     * package.
     */
    public static int getVersionCode() {
        return 4580000;
    }

    public static String getVersionName() {
        return "4.58.0";
    }

    /**
     * Returns the live object, not a copy.
     */
    public JSONObject getParams() {
        return params;
    }

    @Override
    @NonNull
    public String toString() {
        return params.toString();
    }

}
