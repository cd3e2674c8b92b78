/*
 * Checks device connectivity through the system ConnectivityManager: a static check for any
 * connected active network, and an instance check for a mobile-data link while Wi-Fi is absent or
 * idle.
 */
package ru.zallalin.androidmobile.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

public class NetworkUtil {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // offline; a network that is still connecting also counts as offline here.
        return netInfo != null && netInfo.isConnected();
    }

    // True when connected through mobile data and not through Wi-Fi
    public boolean isMobileInetWorking(Context context) {
        boolean mobileInetWorking = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo netInfoMob = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Unlike isOnline, connecting states count as working, for Wi-Fi and mobile alike.
            mobileInetWorking = (netInfoWifi == null || !netInfoWifi.isConnectedOrConnecting()) &&
                    netInfoMob != null && netInfoMob.isConnectedOrConnecting();
        } catch (Exception ex) {
            // Any failure is reported to Crashlytics and the method falls through to return false.
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        return mobileInetWorking;
    }

}
