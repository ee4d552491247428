package io.lorrerel.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import github.nisrulz.easydeviceinfo.ads.EasyAdsMod;

/**
 * The device and app facts sent to the server after sign-in, and the advertising id.
 */
public class LorreRelDeviceInfo {
    private final Context context;

    public LorreRelDeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * The active network's type name, for example "WIFI" or "MOBILE", or "NONE" when offline.
     */
    public String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return networkInfo.getTypeName();
            }
        } catch (Exception e) {
            LorreRelLog.e("getNetworkType error", e);
        }
        return "NONE";
    }

    public String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The version name of the app, "" when the package cannot be read.
     */
    public String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The version code of the app as text, "" when the package cannot be read.
     */
    public String getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    public void getAdid(EasyAdsMod.AdIdentifierCallback callback) {
        new EasyAdsMod(context).getAndroidAdId(callback);
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LorreRelLog.e("package info error", e);
            return null;
        }
    }
}
