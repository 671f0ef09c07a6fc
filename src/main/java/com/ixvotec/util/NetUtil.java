/*
 * Sorts the active connection into the class's own network type codes, checks whether a network or
 * WiFi is up, resolves host names and the SIM country prefix, and sets an Apache HttpClient proxy
 * route. setHttpProxy calls getNetworkState and then applyHttpProxy. The proxy step branches by
 * SDK level: below 17 it reads the preferred APN row through getPreferApnValues, otherwise it
 * matches the active network's extra-info name. Clearing writes JVM-wide system properties, and
 * getServerIP depends on GameApp.mContext being set.
 */
package com.ixvotec.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixvotec.tile2.GameApp;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.AbstractHttpClient;

public class NetUtil {

    /**
     * These codes are the class's own scale, not TelephonyManager values; 4G is 5 because 4
     * already means no network, matching the table in the getNetworkState comment.
     */
    public static final int NETWORK_TYPE_UNKNOWN = 0;
    public static final int NETWORK_TYPE_2G = 1;
    public static final int NETWORK_TYPE_3G = 2;
    public static final int NETWORK_TYPE_WIFI = 3;
    public static final int NETWORK_TYPE_NONE = 4;
    public static final int NETWORK_TYPE_4G = 5;

    /**
     * Content URI for the preferred APN row, read only by getPreferApnValues.
     */
    private static Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");

    @SuppressWarnings("deprecation")
    private static synchronized ContentValues getPreferApnValues(Context context) {
        ContentValues values = new ContentValues();

        Cursor cr = null;
        try {
            cr = context.getContentResolver().query(preferApnUri,
                    null, null, null, null);
            if (cr != null) {
                int nSize = cr.getColumnCount();
                if (cr.moveToFirst()) {
                    for (int i = 0; i < nSize; i++) {
                        values.put(cr.getColumnName(i), cr.getString(i));
                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even if reading a column throws.
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }

        return values;
    }

    /**
     * clear system proxy info
     */
    @SuppressWarnings("deprecation")
    private static void clearSystemProxy() {
        // Remove obsolete http proxy
        System.clearProperty("proxySet");
        // System properties are shared by the whole JVM, so clearing them here affects every
        // reader of these keys in the process, not only the given client.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * judge the network type of 2G
     */
    private static boolean is2GNetworkType(int networkType) {
        // Maps TelephonyManager subtypes to 2G; the trailing numbers are the platform constant
        // values.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:// 1
            case TelephonyManager.NETWORK_TYPE_EDGE:// 2
            case TelephonyManager.NETWORK_TYPE_CDMA:// 4
            case TelephonyManager.NETWORK_TYPE_1xRTT:// 7
            case TelephonyManager.NETWORK_TYPE_IDEN:// 11

                return true;
            default:
                return false;
        }
    }

    /**
     * judge the network type of 3G
     */
    private static boolean is3GNetworkType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5
            case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6
            case TelephonyManager.NETWORK_TYPE_UMTS:  // 3
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12
            case TelephonyManager.NETWORK_TYPE_EHRPD: // 14
            case TelephonyManager.NETWORK_TYPE_HSPAP: // 15
            case TelephonyManager.NETWORK_TYPE_HSPA: // 8
            case TelephonyManager.NETWORK_TYPE_HSDPA: // 9
            case TelephonyManager.NETWORK_TYPE_HSUPA: // 10
                return true;
            default:
                return false;
        }
    }

    /**
     * Only LTE counts as 4G; any other subtype matches none of the three checks and ends as NONE
     * in getNetworkState.
     */
    private static boolean is4GNetworkType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyHttpProxy(Context context, boolean IsPreferProxy,
                                       HttpClient httpClient) {
        // When no proxy is preferred (the WiFi case from setHttpProxy), the else branch clears the
        // system properties, credentials and default route.
        if (IsPreferProxy) {
            // Below SDK 17 the proxy comes from the preferred APN row; from 17 on it comes from
            // the active network's extra-info name.
            if (getPhoneSDKByInt() < 17) {
                String proxyHost = null;

                ContentValues values = getPreferApnValues(context);
                if (values != null && values.get("proxy") != null) {
                    proxyHost = (String) values.get("proxy");
                }

                if (proxyHost != null) {
                    // A proxy made only of whitespace counts as no proxy and falls through to the
                    // clearing at the end of this branch.
                    if (!"".equals(proxyHost.trim())) {
                        // A missing user or password becomes an empty string, so the credentials
                        // object is always built with non-null fields.
                        String username = values.get("user") == null ? "" : (String) values
                                .get("user");
                        String password = values.get("password") == null ? "" : (String) values
                                .get("password");
                        // getAsInteger yields null when the port column is absent or does not
                        // parse, and then 80 is used; for example "8080" gives 8080 and a missing
                        // port gives 80.
                        Integer proxyPort = values.getAsInteger("port");
                        if (proxyPort == null) {
                            proxyPort = 80;
                        }
                        ((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(
                                new AuthScope(proxyHost, proxyPort),
                                new UsernamePasswordCredentials(username, password));
                        // Credentials are scoped to the same host and port as the route, and the
                        // return skips the clearing below.
                        HttpHost httpHost = new HttpHost(proxyHost, proxyPort);
                        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                                httpHost);
                        return;
                    }
                }
                // Reached when the APN row has no usable proxy; clears the properties, the
                // credentials and the route so no earlier setting lingers.
                clearSystemProxy();
                ((AbstractHttpClient) httpClient).getCredentialsProvider().clear();
                httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            } else {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    // The extra-info name is compared case-insensitively against fixed names, each
                    // group mapping to a fixed host on port 80; unlike the pre-17 branch, the
                    // credentials provider is left untouched here.
                    String netType = ni.getExtraInfo();
                    if (netType != null) {
                        if (netType.equalsIgnoreCase("cmwap")
                                || netType.equalsIgnoreCase("3gwap")
                                || netType.equalsIgnoreCase("uniwap")) {
                            HttpHost proxy = new HttpHost("10.0.0.172", 80);
                            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                                    proxy);
                        } else if (netType.equalsIgnoreCase("ctwap")) {
                            HttpHost proxy = new HttpHost("10.0.0.200", 80);
                            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                                    proxy);
                        } else {
                            clearSystemProxy();
                            httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
                        }
                    } else {
                        clearSystemProxy();
                        httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
                    }
                } else {
                    clearSystemProxy();
                    httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
                }
            }
        } else {
            clearSystemProxy();
            ((AbstractHttpClient) httpClient).getCredentialsProvider().clear();
            httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }

    }

    public static String getHostNameByUrl(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return null;
        }
        String ret = null;
        try {
            URL url = new URL(urlString);
            ret = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Takes the first three characters of the SIM operator string, so "123456" gives "123"; a
     * shorter or null operator gives null.
     */
    public static String getMCC(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telManager.getSimOperator();
        if (operator != null && operator.length() >= 3) {
            return operator.substring(0, 3);
        }
        return null;
    }

    /*
     * return networkType(int) 0:NETWORK_TYPE_UNKNOWN 1:NETWORK_TYPE_2G
     * 2:NETWORK_TYPE_3G 3:NETWORK_TYPE_WIFI 4:NETWORK_TYPE_NONE 5:NETWORK_TYPE_4G
     */
    public static int getNetworkState(Context context) {
        if (context == null) {
            return NETWORK_TYPE_UNKNOWN;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNet = cm.getActiveNetworkInfo();
            if (activeNet != null && activeNet.isConnected()) {
                if (activeNet.getType() == ConnectivityManager.TYPE_WIFI) {
                    // WiFi is re-checked through isWiFiActive, which reads the active network
                    // again; if that check fails the method falls through to NONE.
                    if (isWiFiActive(context)) {
                        return NETWORK_TYPE_WIFI;
                    }
                } else {
                    int networkType = activeNet.getSubtype();
                    if (is2GNetworkType(networkType)) {
                        return NETWORK_TYPE_2G;
                    } else if (is3GNetworkType(networkType)) {
                        return NETWORK_TYPE_3G;
                    } else if (is4GNetworkType(networkType)) {
                        return NETWORK_TYPE_4G;
                    }
                }
            } else {
                return NETWORK_TYPE_NONE;
            }
        } catch (Exception e) {
            return NETWORK_TYPE_UNKNOWN;
        }
        // Any connected non-WiFi network whose subtype is in none of the three lists, including
        // subtype 0, is reported as NONE.
        return NETWORK_TYPE_NONE;
    }

    /**
     * Returns 0 if reading the SDK level throws, which callers like applyHttpProxy treat as below
     * 17.
     */
    public static int getPhoneSDKByInt() {
        int sdk = 0;
        try {
            sdk = Build.VERSION.SDK_INT;
        } catch (Exception e) {
        }
        return sdk;
    }

    /**
     * Uses GameApp.mContext rather than a passed context; InetAddress.getByName may block on a DNS
     * lookup, so this belongs off the UI thread. Returns null for empty input, no network, or a
     * failed lookup.
     */
    public static String getServerIP(String hostName) {
        if (TextUtils.isEmpty(hostName)) {
            return null;
        }
        String ret = null;
        if (isNetworkAvailable(GameApp.mContext)) {
            try {
                InetAddress address = InetAddress.getByName(hostName);
                if (address != null) {
                    ret = address.getHostAddress();
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 检测网络是否可用
     *
     * @param context 上下文环境
     * @return true 网络可用
     */
    public static boolean isNetworkAvailable(Context context) {
        if ((null == context)) {
            return false;
        }
        try {
            ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isAvailable() && info.isConnected()) {
                    CMLog.info("NetUtil", "isNetworkAvailable");
                    return true;
                }
                CMLog.info("NetUtil", "isNetworkAvailable fail");
                return false;
            }
        } catch (Exception e) {
            CMLog.printStackTrace("NetUtil", e);
        }
        return false;
    }

    /**
     * 判断WIFI网络是否可用
     *
     * @param context 上下文环境
     * @return true 可用的
     */
    public static boolean isWiFiActive(Context context) {
        if (context == null) {
            return false;
        }
        boolean isWifiConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected() &&
                    activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifiConnected = true;
            }
        } catch (Exception e) {
            CMLog.printStackTrace("NetUtil", e);
        }

        return isWifiConnected;
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiNetworkUp(Context context) {
        boolean ret = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] infoList = cm.getAllNetworkInfo();
        for (NetworkInfo info : infoList) {
            if (info.getTypeName().equalsIgnoreCase("WIFI")) {
                if (info.isConnected()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Only WiFi skips the proxy; every other state, including NONE and UNKNOWN, takes the
     * preferred-proxy path.
     */
    public static void setHttpProxy(Context context, HttpClient httpClient) {
        if (NETWORK_TYPE_WIFI == getNetworkState(context)) {
            applyHttpProxy(context, false, httpClient);
        } else {
            applyHttpProxy(context, true, httpClient);
        }
    }
}
