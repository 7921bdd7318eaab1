/*
 * Static helpers for locale, device and app details, HTTP requests and a shared storage path.
 * Lookups that need a context go through the activity stored by setMainActivity and return empty
 * strings while it is null, so it must be set first. sendHttpRequest configures an
 * HttpURLConnection, tags each request with a counter number shared under _mutex, reads the body
 * through readConnectionData and readStreamData, and wraps status, headers and body in an
 * HttpResponse.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class Util {
    /**
     * Source of context for getAppId, getDeviceId, getAppVersion and Platform.getAdId; null until
     * setMainActivity is called.
     */
    static private Activity _mainActivity = null;
    /**
     * Read and incremented only while holding _mutex; the number tags every log line of one
     * request so they can be matched.
     */
    static private long _count = 0;
    static private final Object _mutex = new Object();

    static public void setMainActivity(Activity activity) {
        _mainActivity = activity;
    }

    static public Activity getMainActivity() {
        return _mainActivity;
    }

    static public String getCurrentLanguageCode() {
        return Locale.getDefault().getLanguage().toLowerCase();
    }

    static public String getCurrentCountryCode() {
        return Locale.getDefault().getCountry().toLowerCase();
    }

    static public String getCurrentCurrency() {
        // Currency.getInstance throws if the default locale's country has no currency, for example
        // a locale with no country at all.
        return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    }

    static public String getPlatform() {
        return Platform.getPlatform();
    }

    static public String getAppId() {
        String appId = "";

        if (_mainActivity != null) {
            Context context = _mainActivity.getApplicationContext();
            appId = context.getPackageName();
        }

        return appId;
    }

    static public String getAdId() {
        return Platform.getAdId();
    }

    static public String getDeviceId() {
        String deviceId = "";

        if (_mainActivity != null) {
            ContentResolver contentResolver = _mainActivity.getContentResolver();
            // ANDROID_ID from the secure settings, read through the activity's content resolver.
            deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    static public String getDeviceModel() {
        return Build.MODEL;
    }

    static public String getDeviceBrand() {
        return Build.BRAND;
    }

    static public String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    /**
     * Returns the integer versionCode as text, for example 42 becomes "42"; the result is empty
     * when there is no activity or the package lookup fails.
     */
    static public String getAppVersion() {
        String versionCode = "";

        try {
            if (_mainActivity != null) {
                Context context = _mainActivity.getApplicationContext();
                PackageManager pm = context.getPackageManager();
                PackageInfo pInfo = pm.getPackageInfo(_mainActivity.getApplicationContext().getPackageName(), 0);

                if (pInfo != null) {
                    versionCode = String.valueOf(pInfo.versionCode);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    static public String getBradeRoSdkVersion() {
        String versionName = "3.1.2.12";
        return versionName.substring(0, versionName.lastIndexOf("."));
    }

    static public String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is);
        // "\A" matches only at the start of input, so next() returns the whole stream as one
        // token; an empty stream gives "". Closing the Scanner also closes the stream.
        s.useDelimiter("\\A");
        String text = s.hasNext() ? s.next() : "";

        s.close();
        return text;
    }

    /**
     * headers is a JSON object string of name to value pairs, and timeout is in milliseconds. On
     * any exception the result holds the status reached so far (0 if no response arrived) with
     * null headers and body.
     */
    public static HttpResponse sendHttpRequest(String urlAddr, String data, int method, String headers, long timeout) {
        int statusCode = 0;
        String logText;
        URL url;
        HttpURLConnection connection;
        long count;
        Types.HttpMethod httpMethod = Types.HttpMethod.fromInt(method);

        switch (httpMethod) {
            case kHttpPost:
                logText = "HTTP POST request";
                break;
            case kHttpGet:
                logText = "HTTP GET request";
                break;
            case kHttpHead:
                logText = "HTTP HEAD request";
                break;
            // An unknown method returns null before the counter is touched.
            default:
                return null;
        }

        synchronized (_mutex) {
            // Post-increment, so the first request is logged as (0).
            count = _count++;
        }

        try {
            url = new URL(urlAddr);
            connection = (HttpURLConnection) url.openConnection();

            // A negative timeout keeps the connection's defaults; other values are cast to int
            // milliseconds and bound both the connect and each read.
            if (timeout >= 0) {
                connection.setConnectTimeout((int) timeout);
                connection.setReadTimeout((int) timeout);
            }

            // These are set before the custom headers, and setRequestProperty replaces earlier
            // values, so a header of the same name in headers overrides them.
            if (httpMethod == Types.HttpMethod.kHttpPost) {
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
            }

            // An empty string skips custom headers; malformed JSON is logged and the request
            // continues without them.
            if (!"".equals(headers)) {
                try {
                    JSONObject headersObj = new JSONObject(headers);
                    Iterator<String> iter = headersObj.keys();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        connection.setRequestProperty(key, headersObj.getString(key));
                    }
                }
                catch (JSONException e) {
                    Logger.error("http-request", e);
                }
            }

            // GET is the connection's default method, so nothing else is set; the request goes out
            // at getResponseCode.
            if (httpMethod == Types.HttpMethod.kHttpGet) {
                Logger.info("http-request", String.format("%s (%d): %s", logText, count, urlAddr));
            } else if (httpMethod == Types.HttpMethod.kHttpPost) {
                Logger.info("http-request", String.format("%s (%d): url=%s, data=%s", logText, count, urlAddr, data));
                // Output and method must be set before connect(); the body is then written as
                // UTF-8 bytes.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.connect();
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                dos.write(data.getBytes("UTF-8"));
                dos.flush();
                dos.close();
            } else {
                connection.setRequestMethod("HEAD");
            }

            // Sends the request if it is not yet sent and blocks until the status line arrives.
            statusCode = connection.getResponseCode();
            String msg = String.format("%s (%d) sent correctly (status=%d, response=", logText, count, statusCode);

            byte[] responseData = readConnectionData(connection);

            if (responseData != null) {
                String contentType = connection.getContentType();

                // A type containing "text" or "json", such as "application/json; charset=UTF-8",
                // is logged as UTF-8 text; any other type is logged as a hex dump.
                if (contentType != null && (contentType.indexOf("text") != -1 || contentType.indexOf("json") != -1)) {
                    Logger.debug("http-request", msg + new String(responseData, "UTF-8") + ")");
                } else {
                    Logger.debug("http-request", msg + Logger.binaryToString(responseData) + ")");
                }
            } else {
                Logger.debug("http-request", msg + ")");
            }

            return new HttpResponse(statusCode, connection.getHeaderFields(), responseData);
        } catch (Exception e) {
            Logger.error("http-request", String.format("%s error (%d): %s", logText, count, e.getMessage()));
        }

        return new HttpResponse(statusCode, null, null);
    }

    /**
     * Copies the stream in 16 KiB chunks until read returns -1 and always closes the stream. Any
     * read failure discards partial data and returns null; a null stream also yields null, because
     * both the read and close exceptions are swallowed.
     */
    public static byte[] readStreamData(InputStream inp) {
        byte[] responseData = null;

        try {
            int nRead;
            byte[] data = new byte[16384];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            while ((nRead = inp.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();

            responseData = buffer.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                inp.close();
            } catch (Exception e) {
            }
        }

        return responseData;
    }

    /**
     * HttpURLConnection's getInputStream throws for error statuses such as 404, so the body is
     * then read from getErrorStream. When that stream is null, the result is null.
     */
    public static byte[] readConnectionData(HttpURLConnection connection) {
        byte[] responseData = null;

        try {
            responseData = readStreamData(connection.getInputStream());
        } catch (Exception e) {
            try {
                responseData = readStreamData(connection.getErrorStream());
            } catch (Exception e1) {

            }
        }

        return responseData;
    }

    /**
     * Gives <external storage>/Android/data/<package>, creating it with mkdirs, whose result is
     * ignored. It is null when storage is not mounted or an exception occurs; with no activity,
     * the package part is empty.
     */
    static public String getApplicationSharedDataPath() {
        String path = null;

        try {
            if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                File dataDir = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/" + getAppId());
                dataDir.mkdirs();

                path = dataDir.getAbsolutePath();
            }
        } catch (Exception e) {

        }

        return path;
    }
}
