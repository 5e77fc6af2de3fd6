/*
 * Sends event statistics over HTTPS along with device details. reportStat builds a GET URL from
 * the SDK's current auth config, its biz token and an install identifier from getAndroidId. It
 * sends a user agent from getUserAgent, which joins the telephony device id, the Wi-Fi MAC, the
 * network class, the model, the OS release and the app version. Each identifier getter caches its
 * value in a field only once the value is non-empty. An empty result is therefore looked up again
 * on the next call. The single instance keeps only the application context.
 */
package com.tencent.authsdk.camera;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.PermissionUtils;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class StatsReporter {
    private Context context;
    private String androidId = null;
    private String macAddress = null;
    private String userAgent = null;
    private String networkType = null;
    private String imei = null;
    private String appVersion = null;
    private static StatsReporter instance;

    private StatsReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Lazily creates the instance, and only the context from the first call is kept.
     */
    public static StatsReporter getInstance(Context context){
        if (instance == null){
            instance = new StatsReporter(context);
        }
        return instance;
    }

    public void reportStat(final String eventId, final int eventType) {
        // Each event gets a new thread, keeping network I/O off the caller's thread, and nothing
        // reports back whether the send worked.
        new Thread() {
            @Override
            public void run() {
                HttpsURLConnection conn = null;
                try {
                    // The secondary flag goes into the URL as 1 or 0.
                    int secondary = SdkState.getAuthConfig().secondary ? 1 : 0;
                    // Fills the template's six positional slots in this order: event id, event
                    // type, app id, install id, biz token and secondary flag.
                    String statUrl = String.format(getReportUrl(SdkState.getAuthConfig().serverUrl),
                            eventId,
                            eventType,
                            SdkState.getAuthConfig().appid,
                            getAndroidId(),
                            SdkState.getBizToken(),
                            secondary);
                    URL url = new URL(statUrl);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("user-agent", getUserAgent());
                    conn.connect();
                    // Asking for the response code makes the request complete, and the body is
                    // never read.
                    conn.getResponseCode();
                    conn.getResponseMessage();
                } catch (IOException e) {
                    // A network failure is only printed, and the event is dropped.
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        // Disconnects on every path, so a failed request does not leave the
                        // connection open.
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the platform's secure Android ID. If that is empty, it uses a random UUID kept in a
     * private preferences file, so the value stays the same across launches.
     */
    public String getAndroidId() {
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.equals("")) {
            SharedPreferences settings = context.getSharedPreferences("QQface", Context.MODE_PRIVATE);
            androidId = settings.getString("android_id", null);
            // The UUID is made only once, and commit writes it synchronously before the value is
            // returned.
            if (androidId == null) {
                androidId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("android_id", androidId);
                editor.commit();
            }
        }
        return androidId;
    }

    public String getMacAddress() {
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }
        try {
            PermissionUtils permissionUtils = new PermissionUtils(context);
            // The MAC is read only when the Wi-Fi state permission is granted, and otherwise, or
            // on any error, it is the empty string.
            if (!permissionUtils.anyDenied(Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                macAddress = wifiManager.getConnectionInfo().getMacAddress();
            } else {
                macAddress = "";
            }
        } catch (Throwable e) {
            // Catching Throwable means any failure, including a security error, leaves an empty
            // value instead of ending the report.
            macAddress = "";
            e.printStackTrace();
        }
        return macAddress;
    }

    public String getUserAgent() {
        // Rebuilt on every call. With no permissions and on Wi-Fi, the IMEI and MAC are empty and
        // a double slash follows the IMEI, so the agent begins "///WIFI/".
        userAgent = getImei() + "//" + getMacAddress() + "/" + getNetworkType() + "/" + Build.MODEL + "/" +
                Build.VERSION.RELEASE + "/" + getAppVersion();
        return userAgent;
    }

    private String getAppVersion() {
        if (!TextUtils.isEmpty(appVersion)) {
            return appVersion;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Stays null if the package lookup fails, and the agent then contains the text "null".
            appVersion = "android v" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    private String getImei() {
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }
        try {
            PermissionUtils permissionUtils = new PermissionUtils(context);
            // The device id is read only with the phone-state permission, and otherwise, or on any
            // error, it is empty.
            if (!permissionUtils.anyDenied(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
            } else {
                imei = "";
            }
        } catch (Throwable e) {
            imei = "";
            e.printStackTrace();
        }
        return imei;
    }

    private String getNetworkType() {
        if (!TextUtils.isEmpty(networkType)) {
            return networkType;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ConnectivityManager connectionManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without either system service the method returns "//" uncached, which adds two
            // slashes to the agent.
            if (null == telephonyManager || null == connectionManager) {
                return "//";
            }
            // Set to empty first, so with no available network the empty string is returned and
            // recomputed on the next call.
            networkType = "";
            String netType = "";
            NetworkInfo netInfo = connectionManager.getActiveNetworkInfo();
            if (null != netInfo && netInfo.isAvailable()) {
                int nType = netInfo.getType();
                // Mobile types are mapped to 2G, 3G or 4G from the telephony network type. Wi-Fi
                // and WiMAX report WIFI, and Ethernet reports cable.
                switch (nType) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        int networkClass = telephonyManager.getNetworkType();
                        switch (networkClass) {
                            // An unknown or unlisted mobile network type is reported as 2G.
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                networkType = "2G";
                                netType = "unknown";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                networkType = "2G";
                                netType = "EDGE";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                networkType = "3G";
                                netType = "EVDO_0";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                networkType = "3G";
                                netType = "EVDO_A";
                                break;
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                networkType = "2G";
                                netType = "GPRS";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                                networkType = "3G";
                                netType = "SDPA";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                networkType = "3G";
                                netType = "HSPA";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                networkType = "3G";
                                netType = "HSUPA";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                networkType = "3G";
                                netType = "UMTS";
                                break;
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                networkType = "2G";
                                netType = "CDMA";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                networkType = "3G";
                                netType = "EVDO_B";
                                break;
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                networkType = "2G";
                                netType = "IDEN";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                networkType = "4G";
                                netType = "LTE";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                networkType = "3G";
                                netType = "EHRPD";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                networkType = "3G";
                                netType = "HSPAP";
                                break;
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                networkType = "2G";
                                netType = "1xRTT";
                                break;
                            default:
                                networkType = "2G";
                                netType = "unknown";
                                break;
                        }
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                        networkType = "WIFI";
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        networkType = "cable";
                        break;
                    default:
                        netType = "unknown";
                        networkType = "unknown";
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On an error "unknown" is returned without being cached.
            return "unknown";
        }
        return networkType;
    }

    private static String getReportUrl(String serverUrl){
        // The template is chosen by a marker in the configured server URL, and each template has
        // six positional slots that reportStat fills.
        if (serverUrl.contains("iauth-test")) {
            return "https://stats-test.example/stat?ei=%1$s&et=%2$s&ai=%3$s&ui=%4$s&o=%5$s&t=%6$s";
        } else if(serverUrl.contains("iauth-dev")){
            return "https://stats-dev.example/stat?ei=%1$s&et=%2$s&ai=%3$s&ui=%4$s&o=%5$s&t=%6$s";
        }else if(serverUrl.contains("iauth.wecity")){
            return "https://stats.example/stat?ei=%1$s&et=%2$s&ai=%3$s&ui=%4$s&o=%5$s&t=%6$s";
        }
        // A server URL with no known marker gets the same template as the first branch.
        return "https://stats-test.example/stat?ei=%1$s&et=%2$s&ai=%3$s&ui=%4$s&o=%5$s&t=%6$s";

    }
}
