/*
 * Static helpers used by the SDK: JSON put and get that catch JSONException, a preferences read,
 * left padding, a network check, and runApiCommand. runApiCommand POSTs the parameters as JSON to
 * API_URL plus the command, through one shared OkHttp client. It turns a failure status, a body
 * that is not JSON or an IOException into an error object with result -1 instead of throwing.
 * API_URL must be set before the first command, which Transfer's constructor does.
 */
package kg.mobilnik.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Until it is set, command URLs start with "/" and have no host.
     */
    public static String API_URL = "";
    /**
     * Shared by all calls, with a 5 second connect timeout and a 30 second read timeout; calls
     * block, so callers run off the main thread.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    public static final String TAG = "mobilnik.kg";

    public static String GetPreference(Context context, String key, String defValue) {
        try {
            // Reads from the private preferences file "mobilnik", and returns defValue on any
            // exception.
            SharedPreferences prefs = context.getSharedPreferences("mobilnik", Context.MODE_PRIVATE);
            return prefs.getString(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Utils", e);
            return defValue;
        }
    }

    public static void safePut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JSONObject.get throws JSONException for a missing key, so a missing key gives defValue.
     */
    public static Object safeGet(JSONObject json, String key, Object defValue) {
        try {
            return json.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defValue;
        }
    }

    /**
     * Returns null for text that is not valid JSON, which runApiCommand checks.
     */
    public static JSONObject safeCreateJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String padLeft(String s, char pad, int n) {
        if (s == null)
            return null;
        // Example: padLeft("7", '0', 3) formats to "  7" and then becomes "007"; every space
        // becomes pad, including spaces already in s, and an s of n or more characters is not
        // padded.
        return String.format("%1$" + n + "s", s).replace(' ', pad);
    }

    public static JSONObject runApiCommand(String command, JSONObject params) {

        String url = String.format("%s/%s", API_URL, command);
        // Changes the caller's object, so parameters passed in, including the job reply sent for
        // job checks, carry "client" afterward.
        Utils.safePut(params, "client", "3");
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            // Blocks until the server answers or a timeout throws IOException.
            Response response = okHttpClient.newCall(request).execute();
            JSONObject json = Utils.safeCreateJson(response.body().string());
            // An error status or a body that is not JSON gives an error object, as a lost connection does.
            if (json == null || !response.isSuccessful())
                return Utils.safeCreateJson(String.format("{result=-1,message='%s'}", "Ошибка при получении данных"));
            return json;
        } catch (IOException e) {
            e.printStackTrace();
            // Catches connection failures and timeouts alike and returns them as a result of -1.
            return Utils.safeCreateJson(String.format("{result=-1,message='%s'}", "Нет соединения с сервером, пожалуйста проверьте настройки подключения"));
        }
    }

    public static boolean isNetworkConnected(Context c) {
        final ConnectivityManager conManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = conManager.getActiveNetworkInfo();
        // With no active network, the result is false.
        return ni != null && ni.isConnected();
    }

}
