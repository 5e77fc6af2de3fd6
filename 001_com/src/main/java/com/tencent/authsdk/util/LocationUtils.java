/*
 * Keeps one process-wide location helper that picks the network provider, else GPS, and hands
 * positions to a LocationCallback. getInstanceWithCallback stores the callback and reruns provider
 * selection. Selection reports the last known location at once or, when none is cached, subscribes
 * the listener for updates. Each update is recorded as lastLocation and forwarded to the current
 * callback. stop, when a location permission is held, clears the static instance and unsubscribes
 * the listener.
 */
package com.tencent.authsdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.List;

/**
 * 定位相关操作
 */

public class LocationUtils {

    /**
     * Created by whichever factory runs first; stop clears it, so the next factory call builds a
     * new one.
     */
    private static LocationUtils instance;
    private LocationManager locationManager;
    private Context context;
    private String provider;
    private Location lastLocation;
    /**
     * An instance made by getInstance has no callback until getInstanceWithCallback sets one.
     */
    public LocationCallback callback;

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            location.getAccuracy();
            updateLocation(location);
            // Reads the callback at delivery time, so a later getInstanceWithCallback redirects
            // the updates that follow.
            callback.onLocation(location);
        }
    };



    public interface LocationCallback {
        void onLocation(Location location);
    }

    private LocationUtils(Context context) {
        this.context = context;
    }

    private LocationUtils(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 获取单例
     *
     * @param context 上下文
     * @return 单例对象
     */
    public static LocationUtils getInstance(Context context) {
        // An existing instance is returned unchanged, so a context passed later is ignored.
        if (instance == null) {
            instance = new LocationUtils(context);
        }
        return instance;
    }

    /**
     * The callback is stored on every call, also on an instance that getInstance or an earlier
     * call created. Provider selection reruns on every call.
     */
    public static LocationUtils getInstanceWithCallback(Context context, LocationCallback callback) {
        if (instance == null) {
            instance = new LocationUtils(context, callback);
        }
        instance.callback = callback;
        instance.selectProvider();
        return instance;
    }

    /**
     * Network is preferred over GPS among enabled providers. With neither enabled, nothing is
     * requested and the callback is not called.
     */
    private void selectProvider() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //如果是网络定位
            Log.d("LocationUtils", "网络定位");
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //如果是GPS定位
            Log.d("LocationUtils", "GPS定位");
            provider = LocationManager.GPS_PROVIDER;
        } else {
            Log.d("LocationUtils", "没有可用的位置提供器");
            return;
        }


        //获取GPS权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        //监视地理位置变化
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A cached fix is delivered synchronously inside this call. Otherwise updates are
        // requested with 0 ms and 0 m thresholds, so every change is reported until stop. The
        // overload without a Looper uses the calling thread's Looper.
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            //不为空，显示地理位置经纬度
            updateLocation(location);
            callback.onLocation(location);
        } else {
            locationManager.requestLocationUpdates(provider, 0L, 0.0F, locationListener);
        }
    }


    /**
     * 更新位置信息
     *
     * @param location 新的位置
     */
    private void updateLocation(Location location) {
        lastLocation = location;
        Log.d("LocationUtils", "纬度：" + location.getLatitude() + "经度：" + location.getLongitude());
    }

    public void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Clearing the static field before removing updates still works, because the listener
        // belongs to this object.
        if (instance != null) {
            instance = null;
        }

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

    }


}
